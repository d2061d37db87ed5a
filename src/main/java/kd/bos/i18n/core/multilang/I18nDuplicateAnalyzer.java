package kd.bos.i18n.core.multilang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class I18nDuplicateAnalyzer {
    
    /**
     * Fixed root directory that analyzeDuplicateRate checks first; if it is absent the run fails
     * with IllegalStateException instead of producing an empty result.
     */
    private static final String JAR_BASE_PATH = "C:\\Users\\devuser\\Pictures\\lang (2)\\lang\\jar_embedded_form_output";
    
    /**
     * Snapshot of one analysis run: the four maps are kept exactly as passed, while the rates and
     * averages are computed once in the constructor from the counts and length histograms.
     */
    public static class AnalysisResult {
        public final int totalForms;
        public final int totalEntries;
        public final int uniqueKeys;
        public final int uniqueValues;
        public final Map<String, Integer> keyFrequency;
        public final Map<String, Integer> valueFrequency;
        /**
         * Maps a byte length to how many entries had a key of that length; the constructor weights
         * these buckets to get avgKeyLength.
         */
        public final Map<Integer, Integer> keyLengthDistribution;
        public final Map<Integer, Integer> valueLengthDistribution;
        public final double keyDuplicateRate;
        public final double valueDuplicateRate;
        public final double avgKeyLength;
        public final double avgValueLength;
        
        public AnalysisResult(int totalForms, int totalEntries, int uniqueKeys, int uniqueValues,
                             Map<String, Integer> keyFrequency, Map<String, Integer> valueFrequency,
                             Map<Integer, Integer> keyLengthDistribution, Map<Integer, Integer> valueLengthDistribution) {
            this.totalForms = totalForms;
            this.totalEntries = totalEntries;
            this.uniqueKeys = uniqueKeys;
            this.uniqueValues = uniqueValues;
            this.keyFrequency = keyFrequency;
            this.valueFrequency = valueFrequency;
            this.keyLengthDistribution = keyLengthDistribution;
            this.valueLengthDistribution = valueLengthDistribution;
            // Duplicate rate is the share of entries that repeat an earlier string: 100 entries
            // with 80 distinct keys give 1 - 80/100 = 0.2. Zero entries yield 0.0 instead of
            // dividing by zero.
            this.keyDuplicateRate = totalEntries > 0 ? (1.0 - (double) uniqueKeys / totalEntries) : 0.0;
            this.valueDuplicateRate = totalEntries > 0 ? (1.0 - (double) uniqueValues / totalEntries) : 0.0;
            // The average comes from the histogram, not the strings: buckets {3→2, 5→1} over 3
            // entries give (3*2 + 5*1)/3 ≈ 3.67, which holds only if the bucket counts sum to
            // totalEntries.
            this.avgKeyLength = totalEntries > 0
                    ? keyLengthDistribution.entrySet().stream().mapToDouble(e -> e.getKey() * e.getValue()).sum() / totalEntries
                    : 0.0;
            this.avgValueLength = totalEntries > 0
                    ? valueLengthDistribution.entrySet().stream().mapToDouble(e -> e.getKey() * e.getValue()).sum() / totalEntries
                    : 0.0;
        }
    }
    
    /**
     * Only the analysis is timed; the report and suggestions run after endTime is taken.
     */
    public static void main(String[] args) throws Exception {
        long startTime = System.currentTimeMillis();
        
        AnalysisResult result = analyzeDuplicateRate();
        
        long endTime = System.currentTimeMillis();
        
        printAnalysisReport(result, endTime - startTime);
        generateOptimizationSuggestions(result);
    }
    
    /**
     * Creates the thread-safe accumulators and returns an AnalysisResult built from HashMap copies
     * of them, so the result holds no reference to the concurrent maps.
     */
    public static AnalysisResult analyzeDuplicateRate() throws Exception {
        Path baseDir = Paths.get(JAR_BASE_PATH);
        if (!Files.exists(baseDir)) {
            throw new IllegalStateException("jar base path is not exist: " + JAR_BASE_PATH);
        }
        
        ConcurrentHashMap<String, Integer> globalKeyFreq = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, Integer> globalValueFreq = new ConcurrentHashMap<>();
        ConcurrentHashMap<Integer, Integer> keyLengthDist = new ConcurrentHashMap<>();
        ConcurrentHashMap<Integer, Integer> valueLengthDist = new ConcurrentHashMap<>();
        
        AtomicInteger totalForms = new AtomicInteger(0);
        AtomicInteger totalEntries = new AtomicInteger(0);
        
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(baseDir, "*.jar")) {
            for (Path jarPath : jars) {
                analyzeJarFile(jarPath, globalKeyFreq, globalValueFreq, keyLengthDist, valueLengthDist,
                        totalForms, totalEntries);
            }
        }
        
        return new AnalysisResult(totalForms.get(), totalEntries.get(), 
                                globalKeyFreq.size(), globalValueFreq.size(),
                                new HashMap<>(globalKeyFreq), new HashMap<>(globalValueFreq),
                                new HashMap<>(keyLengthDist), new HashMap<>(valueLengthDist));
    }
    
    private static void analyzeJarFile(Path jarPath, 
                                     ConcurrentHashMap<String, Integer> globalKeyFreq,
                                     ConcurrentHashMap<String, Integer> globalValueFreq,
                                     ConcurrentHashMap<Integer, Integer> keyLengthDist,
                                     ConcurrentHashMap<Integer, Integer> valueLengthDist,
                                     AtomicInteger totalForms, AtomicInteger totalEntries) throws IOException {
        String jarName = jarPath.getFileName().toString();
        
        // Only names of the form <app>-meta-resource-<language>.jar pass:
        // app1-meta-resource-en_US.jar gives app "app1" and language "en_US", with the last four
        // characters taken as the .jar suffix. A name lacking the marker, or starting with it
        // (index 0), returns silently.
        int metaIdx = jarName.indexOf("-meta-resource-");
        if (metaIdx <= 0) return;
        
        String appName = jarName.substring(0, metaIdx);
        String language = jarName.substring(metaIdx + "-meta-resource-".length(), jarName.length() - 4);
        
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            jar.stream()
                .filter(jarEntry -> jarEntry.getName().startsWith("resources/") && jarEntry.getName().endsWith(".bin"))
                .forEach(entry -> {
                    try {
                        String formId = entry.getName().substring("resources/".length(), 
                                                              entry.getName().length() - 4);
                        
                        totalForms.incrementAndGet();
                        
                        byte[] binData = readJarEntry(jar, entry);
                        // 16 bytes is the fixed header read by analyzeBinaryData (four 4-byte
                        // ints); shorter data cannot hold it.
                        if (binData != null && binData.length >= 16) {
                            analyzeBinaryData(binData, globalKeyFreq, globalValueFreq, 
                                            keyLengthDist, valueLengthDist, totalEntries);
                        }
                        
                    } catch (Exception e) {
                        System.err.println("Error reading " + entry.getName() + ": " + e.getMessage());
                    }
                });
        }
    }
    
    /**
     * Reads the whole entry into memory in 4 KB chunks until read returns -1; an empty entry
     * yields a zero-length array.
     */
    private static byte[] readJarEntry(JarFile jar, JarEntry entry) throws IOException {
        try (InputStream is = jar.getInputStream(entry);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            
            return baos.toByteArray();
        }
    }
    
    private static void analyzeBinaryData(byte[] binData,
                                        ConcurrentHashMap<String, Integer> globalKeyFreq,
                                        ConcurrentHashMap<String, Integer> globalValueFreq,
                                        ConcurrentHashMap<Integer, Integer> keyLengthDist,
                                        ConcurrentHashMap<Integer, Integer> valueLengthDist,
                                        AtomicInteger totalEntries) {
        try {
            // Header and index ints are little-endian. The absolute getInt calls read at fixed
            // offsets without moving the position, which readStringFromBuffer sets itself.
            ByteBuffer buffer = ByteBuffer.wrap(binData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            
            // Header: magic, entry count, index offset, data offset
            int magic = buffer.getInt(0);
            // Data that does not begin with the expected magic value is ignored without counting
            // any entries.
            if (magic != BinaryFormatUtils.MAGIC_NUMBER) return;
            
            int entryCount = buffer.getInt(4);
            int indexOffset = buffer.getInt(8);
            int dataOffset = buffer.getInt(12);
            
            // Record i starts at indexOffset + i*16, with key and value offsets relative to
            // dataOffset. With indexOffset 16 and dataOffset 200, record 2 sits at byte 48, and a
            // key offset of 10 reads from byte 210. A bad offset throws, and the catch ends this
            // file's loop while keeping entries already merged.
            for (int i = 0; i < entryCount; i++) {
                int pos = indexOffset + i * 16;
                
                int keyOffset = buffer.getInt(pos);
                int keyLength = buffer.getInt(pos + 4);
                int valOffset = buffer.getInt(pos + 8);
                int valLength = buffer.getInt(pos + 12);
                
                String key = readStringFromBuffer(buffer, dataOffset + keyOffset, keyLength);
                String value = readStringFromBuffer(buffer, dataOffset + valOffset, valLength);
                
                // merge with Integer::sum stores 1 for a new string and adds 1 otherwise; on
                // ConcurrentHashMap each merge is atomic, so concurrent callers sharing the maps
                // do not lose counts.
                globalKeyFreq.merge(key, 1, Integer::sum);
                globalValueFreq.merge(value, 1, Integer::sum);
                
                // Histograms use the stored byte lengths, so multi-byte UTF-8 text counts longer
                // than its character count.
                keyLengthDist.merge(keyLength, 1, Integer::sum);
                valueLengthDist.merge(valLength, 1, Integer::sum);
                
                totalEntries.incrementAndGet();
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Moves the shared buffer position, which is why the caller reads the header and index with
     * absolute gets. A negative length or a range past the data throws, and analyzeBinaryData
     * catches it.
     */
    private static String readStringFromBuffer(ByteBuffer buffer, int offset, int length) {
        byte[] bytes = new byte[length];
        buffer.position(offset);
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
    
    /**
     * Passes a top-ten limit and each frequency and length map to the printing helpers.
     */
    private static void printAnalysisReport(AnalysisResult result, long duration) {
        System.out.println("Forms: " + result.totalForms);
        System.out.println("Entries: " + result.totalEntries);
        System.out.println("Unique keys: " + result.uniqueKeys);
        System.out.println("Unique values: " + result.uniqueValues);
        System.out.println(String.format("Key duplicate rate: %.2f%%", result.keyDuplicateRate * 100));
        System.out.println(String.format("Value duplicate rate: %.2f%%", result.valueDuplicateRate * 100));
        System.out.println(String.format("Average key length: %.2f", result.avgKeyLength));
        System.out.println(String.format("Average value length: %.2f", result.avgValueLength));
        System.out.println("Analysis time: " + duration + " ms");

        printTopFrequentItems("Top keys:", result.keyFrequency, 10);
        printTopFrequentItems("Top values:", result.valueFrequency, 10);
        
        printLengthDistribution("Key:", result.keyLengthDistribution);
        printLengthDistribution("Value:", result.valueLengthDistribution);
    }
    
    private static void printTopFrequentItems(String title, Map<String, Integer> frequency, int topN) {
        System.out.println(title);
        frequency.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(topN)
                .forEach(e -> System.out.println("  " + abbreviate(e.getKey(), 50) + " : " + e.getValue()));
    }
    
    private static void printLengthDistribution(String title, Map<Integer, Integer> distribution) {
        System.out.println(title);
        new TreeMap<>(distribution).forEach((length, count) -> System.out.println("  " + length + " : " + count));
    }
    
    /**
     * The cut length includes the three-dot suffix: "abcdefghij" with maxLength 6 gives "abc...".
     * A maxLength below 3 makes substring throw.
     */
    private static String abbreviate(String str, int maxLength) {
        if (str.length() <= maxLength) return str;
        return str.substring(0, maxLength - 3) + "...";
    }
    
    private static void generateOptimizationSuggestions(AnalysisResult result) {
        
        // Entries × average length × duplicate rate × 2: 1000 entries, average 20 and rate 0.25
        // give 1000*20*0.25*2 = 10000, truncated to a long.
        long estimatedKeySavings = (long) (result.totalEntries * result.avgKeyLength * result.keyDuplicateRate * 2);
        long estimatedValueSavings = (long) (result.totalEntries * result.avgValueLength * result.valueDuplicateRate * 2);
        System.out.println("Estimated key savings: " + formatMemory(estimatedKeySavings));
        System.out.println("Estimated value savings: " + formatMemory(estimatedValueSavings));
    }
    
    /**
     * The unit is chosen by threshold: 512 gives "512 B", 1536 gives "1.5 KB", and 3145728 gives
     * "3.0 MB". String.format uses the default locale's decimal separator.
     */
    private static String formatMemory(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
