/*
 * Builds output with I18nIndexBuilder and reads it through two managers that must answer alike.
 * App fi has a zh_CN and an en_US JAR; the builder writes fi_i18n_data.bin and fi_i18n_index.txt,
 * which MultiLanguageResourceIndexManager opens by path and PerAppI18nManager finds from the
 * folder. The last part rebuilds from a smaller input.
 */
package kd.bos.i18n.core.multilang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class IndexBuilderTest {
    private static final String OUT = TestFiles.LANG + "\\i18n_output";

    @Test
    void builderOutputIsServedByIndexAndPerAppManagers() throws Exception {
        Path lang = TestFiles.fresh(TestFiles.LANG);
        TestFiles.fresh(OUT);
        TestFiles.fiJar(lang, "物料");
        // Two more records: the builder reports 5 + 2 = 7 entries, and the index holds 7.
        TestFiles.jar(lang.resolve("fi-meta-resource-en_US.jar"),
                "resources/fi_en_US.properties", "bd_material.name=Material\n",
                "resources/bd_supplier.properties", "name=Supplier\n");
        String log = TestFiles.capture(false, () -> I18nIndexBuilder.main(new String[0]));
        assertTrue(log.contains("complete! success: 1, fail: 0, entries: 7"), log);

        MultiLanguageResourceIndexManager index = new MultiLanguageResourceIndexManager(
                OUT + "/fi_i18n_data.bin", OUT + "/fi_i18n_index.txt");
        PerAppI18nManager perApp = new PerAppI18nManager(OUT);
        // Method references adapt both managers to I18nLookup, so one set of assertions covers
        // each.
        for (I18nLookup get : List.<I18nLookup>of(index::getTranslation, perApp::getTranslation)) {
            assertEquals("物料", get.translate("fi", "zh_CN", "bd_material.name"));
            assertEquals("供应商", get.translate("fi", "zh_CN", "name"));
            assertEquals("Material", get.translate("fi", "en_US", "bd_material.name"));
            assertEquals("Supplier", get.translate("fi", "en_US", "name"));
            // No ja_JP JAR exists, so both give null.
            assertNull(get.translate("fi", "ja_JP", "name"));
        }
        assertEquals(7, index.getIndexSize());
        assertThrows(IllegalArgumentException.class, () -> new PerAppI18nManager("no_such_folder"));

        // A rebuild with fewer records leaves none of the earlier ones behind.
        TestFiles.fiJar(TestFiles.fresh(TestFiles.LANG), "物料");
        I18nIndexBuilder.main(new String[0]);
        // Overwrites the JAR without clearing the output, so the next build runs over the previous
        // build's files; this JAR has no bd_supplier file.
        TestFiles.jar(lang.resolve("fi-meta-resource-zh_CN.jar"), "resources/fi_zh_CN.properties",
                "bd_material.name=物料\nbd_material.code=编码\nbd_customer.name=客户\n");
        I18nIndexBuilder.main(new String[0]);
        perApp = new PerAppI18nManager(OUT);
        assertEquals("物料", perApp.getTranslation("fi", "zh_CN", "bd_material.name"));
        // name came only from bd_supplier, so null shows the earlier record did not survive the
        // rebuild.
        assertNull(perApp.getTranslation("fi", "zh_CN", "name"));
    }

    /**
     * Common shape of both managers' getTranslation: app, locale, key.
     */
    private interface I18nLookup {
        String translate(String app, String locale, String key);
    }
}
