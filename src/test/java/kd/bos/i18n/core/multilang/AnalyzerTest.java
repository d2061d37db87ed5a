/*
 * Checks three analysis tools and one diagnostic against small inputs written by TestFiles. The
 * duplicate analyzer reads what FormBinaryI18nBuilder wrote into FormBinaryI18nTest.OUT, while the
 * duplication analyzer and the memory calculator read the source JARs directly. Their console
 * reports are captured with TestFiles.capture and searched for exact figures. BinFileDiagnostic is
 * fed a hand-packed binary that diagnose wraps in a JAR.
 */
package kd.bos.i18n.core.multilang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

class AnalyzerTest {

    /**
     * Writes the fi JAR, the crm JAR and a broken.jar that holds plain text; the counts asserted
     * below match the two real JARs alone.
     */
    private static Path langWithTwoApps(String name) throws Exception {
        Path lang = TestFiles.fresh(name);
        TestFiles.fiJar(lang, "物料");
        TestFiles.crmJar(lang);
        Files.writeString(lang.resolve("broken.jar"), "not a jar");
        return lang;
    }

    @Test
    void duplicateAnalyzerReportsFormBinaryOutput() throws Exception {
        langWithTwoApps(TestFiles.LANG);
        TestFiles.fresh(FormBinaryI18nTest.OUT);
        FormBinaryI18nBuilder.main(new String[0]);

        // Expected numbers: 3 entries from fi_zh_CN, 2 from bd_supplier and 2 from crm_lead make 7
        // over 4 forms; name and title each occur twice, leaving 5 distinct keys, and only
        // Supplier repeats among values, leaving 6.
        I18nDuplicateAnalyzer.AnalysisResult result = I18nDuplicateAnalyzer.analyzeDuplicateRate();
        assertEquals(4, result.totalForms);
        assertEquals(7, result.totalEntries);
        assertEquals(5, result.uniqueKeys);
        assertEquals(6, result.uniqueValues);
        assertEquals(2, result.keyFrequency.get("title"));
        assertEquals(2, result.valueFrequency.get("Supplier"));
        assertEquals(1, result.valueFrequency.get("物料"));

        String report = TestFiles.capture(false, () -> I18nDuplicateAnalyzer.main(new String[0]));
        assertTrue(report.contains("Forms: 4\nEntries: 7\nUnique keys: 5\nUnique values: 6\n"), report);
        // Repeated keys over all keys: (7 - 5) / 7 = 28.57%.
        assertTrue(report.contains("Key duplicate rate: 28.57%"), report);
        assertTrue(report.contains("Top values:\n  Supplier : 2\n"), report);
        assertTrue(report.contains("Estimated key savings: "), report);

        // fresh empties the output folder and delete then removes the folder itself, so the
        // analyzer has no input and must throw IllegalStateException.
        TestFiles.fresh(FormBinaryI18nTest.OUT).toFile().delete();
        assertThrows(IllegalStateException.class, I18nDuplicateAnalyzer::analyzeDuplicateRate);
    }

    @Test
    void duplicationAnalyzerPrintsKeyAndValueFigures() throws Exception {
        // No build step here; the JARs are read directly, yet the totals match the builder-based
        // figures.
        langWithTwoApps(TestFiles.LANG);
        String report = TestFiles.capture(false, () -> I18nDuplicationAnalyzer.main(new String[0]));
        assertTrue(report.contains("Keys: total 7, distinct 5, duplication rate 28.57%"), report);
        // (7 - 6) / 7 = 14.29%, and Supplier heads the list as the only value seen twice.
        assertTrue(report.contains("Values: total 7, distinct 6, duplication rate 14.29%\n  Supplier x2\n"), report);
        assertTrue(report.contains("  线索 x1"), report);
    }

    @Test
    void memoryCalculatorPrintsLoadedResources() throws Exception {
        langWithTwoApps("C:\\Users\\sampleuser\\Pictures\\lang (2)\\lang");
        String report = TestFiles.capture(false, () -> ResourceMemoryCalculator.main(new String[0]));
        // Three resources are the three properties files, and lengths count chars, not UTF-8
        // bytes: fi_zh_CN has three lines of 17 + 2 + 1 chars (60), bd_supplier 9 + 15 = 24 and
        // crm_lead 8 + 15 = 23, so 107.
        assertTrue(report.contains("Loaded resources: 3\n"), report);
        assertTrue(report.contains("Total content length: 107 chars\n"), report);
        assertTrue(report.contains("Largest entries:\n  resources/fi_zh_CN.properties : 60 chars\n"), report);
    }

    @Test
    void binFileDiagnosticDumpsHeaderEntriesAndPool() throws Exception {
        // The 39 bytes are a 22-byte header (int, short, then four ints), one 14-byte form entry
        // at offset 22 (the value of the fourth header field) and the 3-byte pool "abc" at offset
        // 36, the value of the last header field.
        ByteBuffer bin = ByteBuffer.allocate(39);
        bin.putInt(1245923662).putShort((short) 1).putInt(1).putInt(22).putInt(3).putInt(36);
        bin.putInt(7).putShort((short) 2).putInt(0).putInt(3).put("abc".getBytes());
        String report = diagnose(bin.array());
        assertTrue(report.contains("magic: 1245923662\nversion: 1\nformCount: 1\nformIndexOffset: 22\n"), report);
        assertTrue(report.contains("entry 0: formId=7, keyCount=2, keysOffset=0, valuesOffset=3"), report);
        // Pool bytes are printed in hex, so "abc" shows as 61 62 63.
        assertTrue(report.contains("pool start: 61 62 63"), report);
        // The diagnostic also writes the extracted entry to this fixed path.
        assertTrue(Files.exists(Paths.get("C:\\temp\\i18n_data.bin")));

        // Twenty-four zero bytes carry no valid magic number, and the report must say so.
        assertTrue(diagnose(new byte[24]).contains("magic number mismatch"));
    }

    /**
     * Packs the bytes as entry i18n_data.bin of integ-meta-resource-zh_TW.jar in
     * FormBinaryI18nTest.OUT, then returns what BinFileDiagnostic printed; each call overwrites
     * that JAR.
     */
    private static String diagnose(byte[] bin) throws Exception {
        Path jar = Paths.get(FormBinaryI18nTest.OUT + "\\integ-meta-resource-zh_TW.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("i18n_data.bin"));
            out.write(bin);
        }
        return TestFiles.capture(false, () -> BinFileDiagnostic.main(new String[0]));
    }
}
