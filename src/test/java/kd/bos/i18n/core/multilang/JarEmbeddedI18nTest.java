/*
 * Runs JarEmbeddedI18nAggregator over the fi fixture and serves its output with a plain and a
 * hot-reload manager. aggregate resets LANG, which also clears OUT inside it, writes the fi JAR
 * with the given material name and runs the aggregator. The hot-reload case aggregates again and
 * waits over 30 s before expecting the new value.
 */
package kd.bos.i18n.core.multilang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class JarEmbeddedI18nTest {
    /**
     * Source folder for this aggregator; OUT sits inside it.
     */
    static final String LANG = "C:\\Users\\user\\Pictures\\lang (2)\\lang";
    private static final String OUT = LANG + "\\jar_embedded_output";

    private static void aggregate(String materialName) throws Exception {
        Path lang = TestFiles.fresh(LANG);
        TestFiles.fiJar(lang, materialName);
        JarEmbeddedI18nAggregator.main(new String[0]);
    }

    @Test
    void aggregatedJarIsServedByManager() throws Exception {
        TestFiles.fresh(OUT);
        aggregate("物料");

        JarEmbeddedBinaryI18nManager manager = new JarEmbeddedBinaryI18nManager(OUT);
        assertEquals("物料", manager.getTranslation("fi", "zh_CN", "bd_material.name"));
        assertEquals("供应商", manager.getTranslation("fi", "zh_CN", "name"));
        assertNull(manager.getTranslation("fi", "zh_CN", "missing"));
        // Only the fi JAR was aggregated, so crm has nothing.
        assertNull(manager.getTranslation("crm", "zh_CN", "name"));
        assertThrows(IllegalArgumentException.class, () -> new JarEmbeddedBinaryI18nManager("no_such_folder"));
    }

    @Test
    void hotReloadManagerServesChangedJar() throws Exception {
        TestFiles.fresh(OUT);
        aggregate("物料");
        JarEmbeddedBinaryI18nHotReloadManager manager = new JarEmbeddedBinaryI18nHotReloadManager(OUT, true);
        assertEquals("物料", manager.getTranslation("fi", "zh_CN", "bd_material.name"));

        // Keeps the second aggregation's file times apart from the first's.
        Thread.sleep(50);
        aggregate("新的物料名称");
        // More than 30 s pass before the rebuilt output is expected.
        Thread.sleep(31_000);
        assertEquals("新的物料名称", manager.getTranslation("fi", "zh_CN", "bd_material.name"));
        // No en_US input exists, so null even after the reload.
        assertNull(manager.getTranslation("fi", "en_US", "bd_material.name"));
    }
}
