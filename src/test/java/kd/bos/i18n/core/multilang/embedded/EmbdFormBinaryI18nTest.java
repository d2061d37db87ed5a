/*
 * Checks EmbdFormBinaryI18nBuilder and the manager and reader that serve its output. The manager's
 * form id is a properties file's base name, even for crm_lead inside the fi JAR and for fi_zh_CN
 * itself, and it looks keys up as written. The reader works from a resources/MetaResource.bin
 * entry in the JAR, built here with EmbdBinaryFormatUtils.buildFlatBinary.
 */
package kd.bos.i18n.core.multilang.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import kd.bos.i18n.core.multilang.TestFiles;

import org.junit.jupiter.api.Test;

class EmbdFormBinaryI18nTest {
    private static final String LANG = "C:\\Users\\user\\Pictures\\lang (2)\\lang";
    private static final String OUT = LANG + "\\embedded_output2";

    @Test
    void builderOutputIsServedByManager() throws Exception {
        Path lang = TestFiles.fresh(LANG);
        TestFiles.fresh(OUT);
        TestFiles.jar(lang.resolve("fi-meta-resource-zh_CN.jar"),
                "resources/bd_supplier.properties", "name=供应商\ntitle=Supplier\n名称=供应商名称\n",
                "resources/fi_zh_CN.properties", "bd_material.name=物料\nbd_material.code=编码\n"
                        + "bd_customer.name=客户\nbd_customer.title=物料\nnoform=skip\n",
                "resources/crm_lead.properties", "name=线索\n");
        // Its name has an empty app part; as the fi JAR succeeds, this is the one counted as
        // failed.
        TestFiles.jar(lang.resolve("-meta-resource-zh_CN.jar"), "resources/x.properties", "a=b\n");
        String log = TestFiles.capture(false, () -> EmbdFormBinaryI18nBuilder.main(new String[0]));
        assertTrue(log.contains("complete! success: 1, fail: 1"), log);

        EmbdFormBinaryI18nManager manager = new EmbdFormBinaryI18nManager(OUT);
        assertEquals("供应商", manager.getTranslation("fi", "bd_supplier", "zh_CN", "name"));
        assertEquals("Supplier", manager.getTranslation("fi", "bd_supplier", "zh_CN", "title"));
        assertEquals("供应商名称", manager.getTranslation("fi", "bd_supplier", "zh_CN", "名称"));
        // crm_lead is served under app fi, the JAR it came in.
        assertEquals("线索", manager.getTranslation("fi", "crm_lead", "zh_CN", "name"));
        assertEquals("物料", manager.getTranslation("fi", "fi_zh_CN", "zh_CN", "bd_material.name"));
        // The manager keeps noform under form fi_zh_CN, though it has no dot.
        assertEquals("skip", manager.getTranslation("fi", "fi_zh_CN", "zh_CN", "noform"));
        assertNull(manager.getTranslation("fi", "bd_supplier", "zh_CN", "missing"));
        // No properties file is named bd_material, so that form has nothing.
        assertNull(manager.getTranslation("fi", "bd_material", "zh_CN", "name"));
    }

    @Test
    void readerSkipsKeysWithoutFormAndFallsBackWithoutBin() throws Exception {
        Properties props = new Properties();
        props.setProperty("bd_material.name", "物料");
        props.setProperty("noform", "skip");
        Path jar = TestFiles.fresh("embd_reader").resolve("fi-meta-resource-zh_CN.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("resources/MetaResource.bin"));
            // Written as MetaResource.bin under resources, where the reader looks.
            out.write(EmbdBinaryFormatUtils.buildFlatBinary(props));
        }
        EmbdFormBinaryI18nReader reader = EmbdFormBinaryI18nReader.create(jar.toString(), "fi", "zh_CN");
        assertEquals("物料", reader.getValue("bd_material.name"));
        // noform, lacking a form prefix, is left out of the reader's keys.
        assertEquals(Set.of("bd_material.name"), reader.getKeySet());

        // Rewrites the JAR with only a properties file, so no bin entry remains.
        TestFiles.jar(jar, "resources/fi_zh_CN.properties", "bd_material.name=物料\n");
        reader = EmbdFormBinaryI18nReader.create(jar.toString(), "fi", "zh_CN");
        assertFalse(reader.isBinaryMode());
        // Without the bin the reader returns null even though the properties file holds the key.
        assertNull(reader.getValue("bd_material.name"));
    }
}
