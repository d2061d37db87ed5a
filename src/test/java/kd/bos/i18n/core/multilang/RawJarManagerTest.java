/*
 * Covers managers that read source JARs from a temporary folder, plus the two string pools.
 * MultiLanguageResourceManager rereads a rewritten JAR and, with eviction on, drops least recently
 * used JARs once the estimated total passes the limit. MultiLanguageResourcePoolManager shares
 * equal values across JARs as one String instance. The pools are static, so each is reset before
 * its checks.
 */
package kd.bos.i18n.core.multilang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.i18n.core.multilang.binarysearch.BinarySearchStringPools;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RawJarManagerTest {
    /**
     * JUnit gives each test method a new empty folder.
     */
    @TempDir
    Path dir;

    @Test
    void managerReadsJarsAndRereadsRewrittenOne() throws Exception {
        TestFiles.fiJar(dir, "物料");
        MultiLanguageResourceManager manager = new MultiLanguageResourceManager(dir.toString(), false, 0);
        assertEquals("物料", manager.getTranslation("fi", "zh_CN", "bd_material.name"));
        assertEquals("供应商", manager.getTranslation("fi", "zh_CN", "name"));
        assertNull(manager.getTranslation("fi", "zh_CN", "missing"));
        assertNull(manager.getTranslation("crm", "zh_CN", "name"));

        Thread.sleep(50);
        TestFiles.fiJar(dir, "新的物料名称");
        // Read again with no explicit reload; the 50 ms pause keeps the second write's file time
        // apart.
        assertEquals("新的物料名称", manager.getTranslation("fi", "zh_CN", "bd_material.name"));
        // With the second argument true, a limit of 0 is refused, while false with 0 was accepted
        // above.
        assertThrows(IllegalArgumentException.class, () -> new MultiLanguageResourceManager(dir.toString(), true, 0));
    }

    @Test
    void evictionDropsLeastRecentlyUsedPastThreshold() throws Exception {
        // Each JAR is estimated at about 190 KB, so five fit under 1 MB and a sixth does not.
        String values = "k%d=" + "x".repeat(1000) + "\n";
        StringBuilder props = new StringBuilder();
        // Ninety lines of about 1 KB make every JAR alike apart from its name, so each gets the
        // same estimate.
        for (int i = 0; i < 90; i++) {
            props.append(String.format(values, i));
        }
        for (int app = 1; app <= 6; app++) {
            TestFiles.jar(dir.resolve("a" + app + "-meta-resource-zh_CN.jar"),
                    "resources/a" + app + "_zh_CN.properties", props.toString());
        }
        MultiLanguageResourceManager manager = new MultiLanguageResourceManager(dir.toString(), true, 1);
        for (int app = 1; app <= 5; app++) {
            manager.getTranslation("a" + app, "zh_CN", "k0");
            // The pauses give each load a distinct access time, ordering a1 oldest to a5 newest.
            Thread.sleep(5);
        }
        long five = manager.getCurrentMemoryUsageBytes();
        // Touching a1 leaves a2 the least recently used.
        manager.getTranslation("a1", "zh_CN", "k1");
        Thread.sleep(5);

        // Loading a6 passes the limit and eviction starts from the least recently used, a2,
        // leaving 3 JARs; with equal estimates usage is three fifths of five.
        manager.getTranslation("a6", "zh_CN", "k0");
        assertEquals(3, manager.getCacheSize());
        assertEquals(five / 5 * 3, manager.getCurrentMemoryUsageBytes());
        // a1 is still cached, so the size stays 3.
        manager.getTranslation("a1", "zh_CN", "k0");
        assertEquals(3, manager.getCacheSize());
        // a2 was evicted, so it loads again and the count rises to 4.
        manager.getTranslation("a2", "zh_CN", "k0");
        assertEquals(4, manager.getCacheSize());
        assertEquals(five / 5 * 4, manager.getCurrentMemoryUsageBytes());
    }

    @Test
    void poolManagerSharesEqualValuesAcrossJars() throws Exception {
        // A material name of Supplier makes bd_material.name equal to the title values of
        // bd_supplier and crm_lead.
        TestFiles.fiJar(dir, "Supplier");
        TestFiles.crmJar(dir);
        MultiLanguageResourcePoolManager manager = new MultiLanguageResourcePoolManager(dir.toString(), false, 0);
        String fromFi = manager.getTranslation("fi", "zh_CN", "bd_material.name");
        String fromCrm = manager.getTranslation("crm", "zh_CN", "title");
        assertEquals("Supplier", fromFi);
        // assertSame proves one shared instance, not just equal text.
        assertSame(fromFi, fromCrm);
        assertSame(fromFi, manager.getTranslation("fi", "zh_CN", "title"));
        assertEquals("线索", manager.getTranslation("crm", "zh_CN", "name"));
        assertNull(manager.getTranslation("crm", "zh_CN", "missing"));

        // Strings only the dropped crm map held leave the shared pool.
        int pooled = manager.getStringPoolSize();
        // After the JAR is deleted the crm lookup gives null, and 线索, held only by crm, may leave
        // the pool.
        Files.delete(dir.resolve("crm-meta-resource-zh_CN.jar"));
        assertNull(manager.getTranslation("crm", "zh_CN", "name"));
        // Collection timing is not fixed, so System.gc is called up to 20 times, 10 ms apart,
        // until the pool shrinks.
        for (int i = 0; i < 20 && manager.getStringPoolSize() >= pooled; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertTrue(manager.getStringPoolSize() < pooled);
    }

    @Test
    void stringPoolsHandBackPooledInstances() {
        // new String gives two distinct objects with equal text.
        String first = new String("供应商");
        String second = new String("供应商");
        assertNotSame(first, second);

        StringPools.reset();
        assertSame(first, StringPools.intern(first));
        // The key pool returns the first instance it saw for equal text.
        assertSame(first, StringPools.intern(second));
        // Values have a separate pool, so second is new there and kept.
        assertSame(second, StringPools.internValue(second));
        assertSame(second, StringPools.internValue(new String("供应商")));
        // Each pool saw one miss and one hit: 50%.
        assertEquals(50.0, StringPools.getKeyHitRate());
        assertEquals(50.0, StringPools.getValueHitRate());
        assertEquals("", StringPools.internValue(""));
        assertNull(StringPools.intern(null));

        BinarySearchStringPools.reset();
        assertSame(second, BinarySearchStringPools.intern(second));
        // After a reset, whichever equal string arrives first becomes the pooled one.
        assertSame(second, BinarySearchStringPools.intern(first));
        assertSame(first, BinarySearchStringPools.internValue(first));
        assertSame(first, BinarySearchStringPools.internValue(second));
        assertEquals(50.0, BinarySearchStringPools.getValueHitRate());
        assertEquals(1, BinarySearchStringPools.getKeyPoolSize());
        // The first " | " segment of the stats gives key pool size over 3,000,000 and hit rate,
        // with digit grouping and one decimal.
        assertEquals(String.format("Key Pool: %,d/%,d (Hit Rate: %.1f%%)", 1, 3_000_000, 50.0),
                BinarySearchStringPools.getPoolStats().split(" \\| ")[0]);
    }
}
