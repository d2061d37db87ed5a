/*
 * Exercises BinarySearchMMapFormBinaryI18nBuilder, which turns each source JAR into one .bin named
 * after it in OUT, and the manager, reader and two tools that read those files. Keys carry their
 * form prefix, so name from bd_supplier's file is looked up as bd_supplier.name. The manager falls
 * back to the JAR in LANG when the bin is absent.
 */
package kd.bos.i18n.core.multilang.binarysearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import kd.bos.i18n.core.multilang.TestFiles;

import org.junit.jupiter.api.Test;

class BinarySearchI18nTest {
    private static final String LANG = "D:\\cy\\lang";
    private static final String OUT = LANG + "\\bin_output";
    private static final String BIN = OUT + "/fi-meta-resource-zh_CN.bin";

    private static Path build(String materialName) throws Exception {
        Path lang = TestFiles.fresh(LANG);
        TestFiles.fiJar(lang, materialName);
        // The crm form uses a non-ASCII key, looked up below as crm_lead.名称.
        TestFiles.jar(lang.resolve("crm-meta-resource-zh_CN.jar"), "resources/crm_lead.properties", "名称=线索\n");
        BinarySearchMMapFormBinaryI18nBuilder.main(new String[0]);
        return lang;
    }

    /**
     * Shutdown sits in finally so a failed assertion still releases the manager.
     */
    private static void assertServed(BinarySearchMMapFormBinaryI18nManager manager) {
        try {
            assertEquals("物料", manager.getTranslation("fi", "bd_material", "zh_CN", "bd_material.name"));
            assertEquals("客户", manager.getTranslation("fi", "bd_customer", "zh_CN", "bd_customer.name"));
            assertEquals("供应商", manager.getTranslation("fi", "bd_supplier", "zh_CN", "bd_supplier.name"));
            assertEquals("线索", manager.getTranslation("crm", "crm_lead", "zh_CN", "crm_lead.名称"));
            assertNull(manager.getTranslation("fi", "bd_supplier", "zh_CN", "bd_supplier.missing"));
            // Only the prefixed key finds the value.
            assertNull(manager.getTranslation("fi", "bd_supplier", "zh_CN", "name"));
        } finally {
            manager.shutdown();
        }
    }

    @Test
    void managerReadsBinAndFallsBackToJar() throws Exception {
        TestFiles.fresh(OUT);
        build("物料");
        assertServed(new BinarySearchMMapFormBinaryI18nManager(OUT, LANG));

        // With the fi bin gone, a new manager must serve fi from the source JAR with identical
        // answers.
        Files.delete(Paths.get(BIN));
        assertServed(new BinarySearchMMapFormBinaryI18nManager(OUT, LANG));
    }

    @Test
    void readerReloadsRebuiltFile() throws Exception {
        TestFiles.fresh(OUT);
        build("物料");
        BinarySearchMMapFormBinaryI18nReader reader = BinarySearchMMapFormBinaryI18nReader.create(
                BIN, LANG + "/fi-meta-resource-zh_CN.jar", "fi", "zh_CN");
        assertTrue(reader.isBinaryMode());
        // No change since creation, so false.
        assertFalse(reader.reloadIfModified());

        Thread.sleep(50);
        // build resets LANG, which holds OUT, and writes a new bin; the pause keeps its file time
        // apart.
        build("新的物料名称");
        assertTrue(reader.reloadIfModified());
        assertEquals("新的物料名称", reader.getValue("bd_material.name"));
    }

    @Test
    void keyFileBuilderListsEveryKey() throws Exception {
        TestFiles.fresh(OUT);
        build("物料");
        // Input folder for the key-file tool: a copy of the fi bin and a 32-byte all-zero bad.bin.
        Path input = TestFiles.fresh("D:\\temp_lang_download2");
        Files.copy(Paths.get(BIN), input.resolve("fi-meta-resource-zh_CN.bin"));
        Files.write(input.resolve("bad.bin"), new byte[32]);
        Path output = Paths.get("D:\\temp_lang_download2\\combined_extracted_keys.txt");
        // Deleting old output first means the lines read back come only from this run.
        Files.deleteIfExists(output);
        BinarySearchKeyFileTestBuilder.main(new String[0]);

        List<String> lines = Files.readAllLines(output, StandardCharsets.UTF_8);
        // Sorting removes dependence on write order; each key appears as app,locale,key and
        // bad.bin yields one error line.
        assertEquals(List.of("bad.bin::Processing error: file format error：Magic Number not compare。",
                "fi,zh_CN,bd_customer.name", "fi,zh_CN,bd_material.code", "fi,zh_CN,bd_material.name",
                "fi,zh_CN,bd_supplier.name", "fi,zh_CN,bd_supplier.title"), lines.stream().sorted().toList());
    }

    @Test
    void readerTestFindsItsKey() throws Exception {
        TestFiles.fresh(OUT);
        Path lang = TestFiles.fresh(LANG);
        // Keys carry the prefix fi-aef-formplugin_zh_TW, not the JAR's app aef.
        TestFiles.jar(lang.resolve("aef-meta-resource-zh_TW.jar"), "resources/aef_zh_TW.properties",
                "fi-aef-formplugin_zh_TW.ArchivePoolListQuery_0=歸檔池\nfi-aef-formplugin_zh_TW.title=標題\n");
        BinarySearchMMapFormBinaryI18nBuilder.main(new String[0]);
        // The reader tool opens this fixed path, so the new bin replaces any earlier copy.
        Files.copy(Paths.get(OUT + "/aef-meta-resource-zh_TW.bin"),
                Paths.get("C:\\Users\\testuser\\Pictures\\lang (2)\\lang\\jar_no_bin_output\\aef-meta-resource-zh_TW.bin"),
                StandardCopyOption.REPLACE_EXISTING);

        // The tool reports on System.err, so that stream is captured.
        String log = TestFiles.capture(true, () -> BinarySearchBinaryReaderTest.main(new String[0]));
        assertTrue(log.contains("Search successful! Value: 歸檔池"), log);
        assertTrue(log.contains("All entries passed validation!"), log);
    }
}
