/*
 * Exercises per-form binaries from MMapFormBinaryI18nBuilder, laid out as OUT/app/locale/form.bin.
 * The manager takes both OUT and the source folder, so a form whose bin file is absent is read
 * from its JAR. The reader case checks that reloadIfModified reports a rebuilt file and then
 * serves its new value.
 */
package kd.bos.i18n.core.multilang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MMapFormBinaryI18nTest {
    private static final String OUT = TestFiles.LANG + "\\flat_bin_output";

    private static Path build(String materialName) throws Exception {
        Path lang = TestFiles.fresh(TestFiles.LANG);
        TestFiles.fiJar(lang, materialName);
        TestFiles.crmJar(lang);
        MMapFormBinaryI18nBuilder.main(new String[0]);
        return lang;
    }

    @Test
    void managerReadsBinFormsAndFallsBackToJar() throws Exception {
        TestFiles.fresh(OUT);
        build("物料");
        // bd_supplier's own properties file becomes bd_supplier.bin under fi/zh_CN.
        assertTrue(Files.exists(Paths.get(OUT, "fi", "zh_CN", "bd_supplier.bin")));
        // Without crm_lead.bin, the crm lookup below must come from the JAR in TestFiles.LANG.
        Files.delete(Paths.get(OUT, "crm", "zh_CN", "crm_lead.bin"));

        MMapFormBinaryI18nManager manager = new MMapFormBinaryI18nManager(OUT, TestFiles.LANG);
        try {
            assertEquals("物料", manager.getTranslation("fi", "bd_material", "zh_CN", "bd_material.name"));
            assertEquals("编码", manager.getTranslation("fi", "bd_material", "zh_CN", "bd_material.code"));
            assertEquals("线索", manager.getTranslation("crm", "crm_lead", "zh_CN", "name"));
            // Three lookups: the first bd_material one misses and loads the form, bd_material.code
            // hits it, and crm_lead misses, so 1 hit and 2 misses.
            assertEquals(1, manager.getCacheHitCount());
            assertEquals(2, manager.getCacheMissCount());
            // No hr bin or JAR exists, so null.
            assertNull(manager.getTranslation("hr", "hr_form", "zh_CN", "name"));
        } finally {
            // Shut down in finally, whatever the assertions do.
            manager.shutdown();
        }
    }

    @Test
    void readerReloadsRebuiltFile() throws Exception {
        TestFiles.fresh(OUT);
        build("物料");
        MMapFormBinaryI18nReader reader = new MMapFormBinaryI18nReader(OUT + "/fi/zh_CN/bd_material.bin",
                TestFiles.LANG + "/fi-meta-resource-zh_CN.jar", "fi", "bd_material", "zh_CN");
        assertTrue(reader.isBinaryMode());
        assertEquals("物料", reader.getValue("bd_material.name"));
        // Nothing changed since loading, so false.
        assertFalse(reader.reloadIfModified());

        // Spaces the rebuild's file time from the first build's.
        Thread.sleep(50);
        TestFiles.fresh(OUT);
        build("新的物料名称");
        assertTrue(reader.reloadIfModified());
        assertEquals("新的物料名称", reader.getValue("bd_material.name"));
        // A new reader on the rebuilt file agrees.
        assertEquals("新的物料名称", new MMapFormBinaryI18nReader(OUT + "/fi/zh_CN/bd_material.bin",
                TestFiles.LANG + "/fi-meta-resource-zh_CN.jar", "fi", "bd_material", "zh_CN")
                .getValue("bd_material.name"));
    }
}
