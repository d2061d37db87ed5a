/*
 * Covers FormBinaryI18nReader in two modes: over a JAR written by FormBinaryI18nBuilder it reads
 * binary per-form data, and over the raw source JAR it falls back while giving the same answers.
 * Each reader is bound to one JAR, form, app and locale, so it serves only that form's keys.
 */
package kd.bos.i18n.core.multilang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FormBinaryI18nTest {
    /**
     * Package-visible so AnalyzerTest builds into and reads from the same folder.
     */
    static final String OUT = TestFiles.LANG + "\\jar_embedded_form_output";

    @Test
    void builderJarIsReadInBinaryMode() throws Exception {
        Path lang = TestFiles.fresh(TestFiles.LANG);
        TestFiles.fresh(OUT);
        TestFiles.fiJar(lang, "物料");
        String log = TestFiles.capture(false, () -> FormBinaryI18nBuilder.main(new String[0]));
        // 3 forms (bd_material, bd_customer, bd_supplier) and 5 items (three prefixed keys plus
        // name and title).
        assertTrue(log.contains("fi-meta-resource-zh_CN.jar (3 form, 5 items)"), log);
        assertTrue(log.contains("complete! success: 1, fail: 0"), log);

        String jar = OUT + "/fi-meta-resource-zh_CN.jar";
        // Bound to bd_material, so bd_customer.name from the same properties file is not among its
        // keys.
        FormBinaryI18nReader material = new FormBinaryI18nReader(jar, "bd_material", "fi", "zh_CN");
        assertTrue(material.isBinaryMode());
        assertEquals("物料", material.getValue("bd_material.name"));
        assertEquals(Set.of("bd_material.name", "bd_material.code"), material.getKeySet());
        assertNull(material.getValue("bd_customer.name"));
        String dump = TestFiles.capture(false, material::debugBinStructure);
        // Worked layout: 16 header bytes put the index at 16, and two 16-byte index records end at
        // 48, where data begins. Record offsets are relative to the data: both 16-byte keys first
        // (0, 16), then both 6-byte UTF-8 values (32, 38).
        assertTrue(dump.contains("entryCount=2, indexOffset=16, dataOffset=48"), dump);
        assertTrue(dump.contains("entry 1: keyOffset=16, keyLength=16, valueOffset=38, valueLength=6"), dump);

        // A form with its own properties file keeps bare keys such as name and title.
        FormBinaryI18nReader supplier = new FormBinaryI18nReader(jar, "bd_supplier", "fi", "zh_CN");
        assertEquals("供应商", supplier.getValue("name"));
        assertEquals("Supplier", supplier.getValue("title"));
    }

    @Test
    void rawJarIsReadInFallbackMode() throws Exception {
        // The reader gets the source JAR itself, which holds only properties files.
        String jar = TestFiles.fiJar(TestFiles.fresh(TestFiles.LANG), "物料").toString();

        FormBinaryI18nReader supplier = new FormBinaryI18nReader(jar, "bd_supplier", "fi", "zh_CN");
        assertFalse(supplier.isBinaryMode());
        assertEquals("供应商", supplier.getValue("name"));

        FormBinaryI18nReader material = new FormBinaryI18nReader(jar, "bd_material", "fi", "zh_CN");
        assertFalse(material.isBinaryMode());
        assertEquals("物料", material.getValue("bd_material.name"));
        assertEquals(Set.of("bd_material.name", "bd_material.code"), material.getKeySet());
    }
}
