/*
 * Runs BinaryI18nBuilder over the fi fixture and reads the result back through BinaryI18nManager
 * and VersionedBinaryI18nManager. build resets TestFiles.LANG, writes the fi JAR with the given
 * material name and runs the builder. The versioned case builds twice and waits about half a
 * minute before expecting the second build's value.
 */
package kd.bos.i18n.core.multilang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class BinaryI18nTest {
    /**
     * OUT lies inside TestFiles.LANG, so the fresh call in build also clears earlier output.
     */
    private static final String OUT = TestFiles.LANG + "\\i18n_output";

    private static Path build(String materialName) throws Exception {
        Path lang = TestFiles.fresh(TestFiles.LANG);
        TestFiles.fiJar(lang, materialName);
        BinaryI18nBuilder.main(new String[0]);
        return lang;
    }

    @Test
    void builderOutputIsServedByManager() throws Exception {
        TestFiles.fresh(OUT);
        build("物料");

        BinaryI18nManager manager = new BinaryI18nManager(OUT);
        assertEquals("物料", manager.getTranslation("fi", "zh_CN", "bd_material.name"));
        // A key from a form file such as bd_supplier is looked up bare, without a form prefix.
        assertEquals("供应商", manager.getTranslation("fi", "zh_CN", "name"));
        // An absent key and a locale no JAR provided both give null rather than an exception.
        assertNull(manager.getTranslation("fi", "zh_CN", "missing"));
        assertNull(manager.getTranslation("fi", "en_US", "name"));
        assertThrows(IllegalArgumentException.class, () -> new BinaryI18nManager("no_such_folder"));
    }

    @Test
    void versionedManagerServesRebuiltFile() throws Exception {
        TestFiles.fresh(OUT);
        build("物料");
        VersionedBinaryI18nManager manager = new VersionedBinaryI18nManager(OUT);
        assertEquals("物料", manager.getTranslation("fi", "zh_CN", "bd_material.name"));

        build("新的物料名称");
        // More than 30 s pass before the rebuilt file is expected to be served.
        Thread.sleep(30_500);
        assertEquals("新的物料名称", manager.getTranslation("fi", "zh_CN", "bd_material.name"));
        assertEquals("编码", manager.getTranslation("fi", "zh_CN", "bd_material.code"));
        // A null key yields null.
        assertNull(manager.getTranslation("fi", "zh_CN", null));
    }
}
