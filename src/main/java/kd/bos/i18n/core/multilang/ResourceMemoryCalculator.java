/*
 * Scans a directory tree for jar files, copies the text of resource-like entries from each into
 * one static map, and estimates the heap those strings occupy. main reads used heap before and
 * after loading, and only calls analyzeMemoryUsage when something was loaded. findAndLoadJars
 * feeds each jar path to loadResourcesFromJar, which uses shouldLoadResource to pick entries and
 * readInputStreamToString to decode them. All methods share resourceMap, so loading must finish
 * before the analysis runs.
 */
package kd.bos.i18n.core.multilang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

public class ResourceMemoryCalculator {
    /**
     * Keyed by the entry path inside its jar only, so an entry at the same path in a later jar
     * replaces the earlier jar's content.
     */
    private static Map<String, String> resourceMap = new HashMap<>();
    private static List<String> processedJars = new ArrayList<>();
    
    public static void main(String[] args) {
        long startTime = System.currentTimeMillis();
        
        Path resourceDir = Paths.get("C:\\Users\\sampleuser\\Pictures\\lang (2)\\lang");
        // A missing path, or one that is a plain file, ends the run silently.
        if (!Files.exists(resourceDir) || !Files.isDirectory(resourceDir)) {
            return;
        }
        
        try {
            // getUsedMemory forces a GC request and a short pause before each reading, so the two
            // readings bracket the load as closely as the JVM allows.
            long initialMemory = getUsedMemory();
            findAndLoadJars(resourceDir);
            long finalMemory = getUsedMemory();
            long memoryUsed = finalMemory - initialMemory;
            System.out.println("Loaded resources: " + resourceMap.size());
            System.out.println("Heap used by loading: " + formatBytes(memoryUsed));
            if (resourceMap.size()>0) {
                analyzeMemoryUsage();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Files.walk recurses into subdirectories, and the jar test ignores case, so "A.JAR" also
     * matches. A jar that fails to open or read is skipped and the walk goes on to the next one.
     */
    private static void findAndLoadJars(Path directory) throws IOException {
        try (Stream<Path> paths = Files.walk(directory)) {
            paths.filter(Files::isRegularFile)
                 .filter(path -> path.toString().toLowerCase().endsWith(".jar"))
                 .forEach(jarPath -> {
                     try {
                         loadResourcesFromJar(jarPath.toString());
                     } catch (Exception e) {

                     }
                 });
        }
    }
    
    private static void loadResourcesFromJar(String jarPath) throws IOException {
        // try-with-resources closes the jar even when reading an entry throws, and that exception
        // then propagates out of this method.
        try (JarFile jarFile = new JarFile(jarPath)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            int fileCount = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                if (shouldLoadResource(entry.getName())) {
                    try (InputStream is = jarFile.getInputStream(entry)) {
                        String content = readInputStreamToString(is);
                        resourceMap.put(entry.getName(), content);
                        fileCount++;
                    }
                }
            }
        }
    }
    
    /**
     * Exclusions are checked before the allowed extensions, so "META-INF/app.properties" is
     * rejected. A name with none of the extensions passes only if it sits under a listed
     * directory: "com/x/i18n/Labels" matches "/i18n/", but "i18n/Labels" at the jar root does not,
     * because a leading slash is required.
     */
    private static boolean shouldLoadResource(String fileName) {
        String[] allowedExtensions = {
            ".properties", ".xml", ".json", ".yml", ".yaml",
            ".txt", ".ini", ".conf", ".cfg",
            ".strings", ".po", ".mo"
        };
        
        String lowerFileName = fileName.toLowerCase();
        
        if (lowerFileName.endsWith(".class") ||
            lowerFileName.endsWith(".jar") ||
            lowerFileName.endsWith(".zip") ||
            lowerFileName.startsWith("meta-inf/") ||
            lowerFileName.startsWith("meta-inf\\")) {
            return false;
        }

        for (String ext : allowedExtensions) {
            if (lowerFileName.endsWith(ext)) {
                return true;
            }
        }

        String[] resourceDirectories = {
            "i18n", "messages", "locales", "resources", 
            "lang", "l10n"
        };
        
        for (String dir : resourceDirectories) {
            if (lowerFileName.contains("/" + dir + "/") || 
                lowerFileName.contains("\\" + dir + "\\")) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Bytes are gathered in 1 KB chunks until read returns -1 and decoded as UTF-8 only once at
     * the end, so a multibyte character split across two chunks still decodes correctly.
     */
    private static String readInputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        
        return result.toString("UTF-8");
    }

    private static long getUsedMemory() {
        // System.gc is only a request; the 100 ms sleep gives the collector time, and an interrupt
        // is re-flagged rather than dropped.
        System.gc();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }
    
    /**
     * Reads current heap use from the MemoryMXBean without requesting a collection first.
     */
    private static long getUsedMemoryPrecise() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        return heapUsage.getUsed();
    }

    /**
     * Sums the estimated sizes of every key and value plus the map itself, then orders entries by
     * content length, longest first, and visits the ten largest.
     */
    private static void analyzeMemoryUsage() {
        
        long mapOverhead = estimateMapOverhead(resourceMap);
        long keysSize = 0;
        long valuesSize = 0;
        long totalContentLength = 0;

        for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
            keysSize += getStringMemorySize(entry.getKey());
            valuesSize += getStringMemorySize(entry.getValue());
            totalContentLength += entry.getValue().length();
        }
        System.out.println("Map overhead: " + formatBytes(mapOverhead));
        System.out.println("Keys size: " + formatBytes(keysSize));
        System.out.println("Values size: " + formatBytes(valuesSize));
        System.out.println("Total content length: " + totalContentLength + " chars");

        if (resourceMap.size() > 0) {
            System.out.println("Largest entries:");
            resourceMap.entrySet().stream()
                .sorted(Map.Entry.comparingByValue((s1, s2) -> Integer.compare(s2.length(), s1.length())))
                .limit(10)
                .forEach(entry -> {
                    String jarAndFile = entry.getKey();
                    // Keeps the text after the first '!'; with no '!', indexOf gives -1, so the
                    // whole key is kept.
                    String fileName = jarAndFile.substring(jarAndFile.indexOf('!') + 1);
                    System.out.println("  " + fileName + " : " + entry.getValue().length() + " chars");
                });
        }
    }
    
    /**
     * Adds 48 bytes for the map, 32 per entry, and a table of 4-byte slots plus a 16-byte header.
     * The table size is the smallest power of two, at least 16, that reaches size/0.75. For 100
     * entries: ceil(133.3) = 134, so capacity 256, giving 48 + 3200 + 1040 = 4288.
     */
    private static long estimateMapOverhead(Map<String, String> map) {
        long hashMapOverhead = 48;
        long entryOverhead = map.size() * 32L;
        
        long arrayOverhead;
        if (map.size() > 0) {
            int capacity = 16;
            int requiredCapacity = (int) Math.ceil(map.size() / 0.75);
            while (capacity < requiredCapacity) {
                capacity *= 2;
            }
            arrayOverhead = capacity * 4L + 16;
        } else {
            arrayOverhead = 16 * 4 + 16;
        }
        
        return hashMapOverhead + entryOverhead + arrayOverhead;
    }
    
    /**
     * 24 bytes for the String object, 16 for the array header and 2 per char, so "hello" counts as
     * 50; null counts as 0.
     */
    private static long getStringMemorySize(String str) {
        if (str == null) return 0;
        
        long stringObjectOverhead = 24;
        long arrayOverhead = 16;
        long arrayData = str.length() * 2L;
        
        return stringObjectOverhead + arrayOverhead + arrayData;
    }
    
    /**
     * Uses 1024-based units, for example 1536 becomes "1.50 KB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.2f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.2f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
