/*
 * Converts the properties files of per-language resource JARs into one binary data file per
 * application. collectJarsByApp groups JARs by the app part of their name, and main runs
 * processApp for each app on a bounded pool and waits on a latch. processApp appends every JAR's
 * entries for that app, locale-prefixed, to a single file through processJar. Each app's file is
 * written by one task, so a RandomAccessFile is never shared between threads.
 */
package kd.bos.i18n.core.multilang;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarFile;

public class I18nIndexBuilder {
    
    private static final String JAR_BASE_PATH = "C:\\Users\\devuser\\Pictures\\lang (2)\\lang";
    private static final String OUTPUT_DIR = JAR_BASE_PATH + "\\i18n_output";
    
    public static void main(String[] args) throws IOException, InterruptedException {
        Path outDir = Paths.get(OUTPUT_DIR);
        if (!Files.exists(outDir)) {
            Files.createDirectories(outDir);
        }
        
        Map<String, List<JarInfo>> appToJars = collectJarsByApp();
        
        int parallelism = Math.min(16, Runtime.getRuntime().availableProcessors());
        ExecutorService executor = Executors.newFixedThreadPool(parallelism);
        // The pool is the CPU count capped at 16. The latch is sized to the number of apps and
        // counted down in finally, so await returns even when an app throws.
        CountDownLatch latch = new CountDownLatch(appToJars.size());
        
        AtomicInteger successCount = new AtomicInteger(0);
        AtomicInteger errorCount = new AtomicInteger(0);
        AtomicLong entryCount = new AtomicLong(0);
        
        for (Map.Entry<String, List<JarInfo>> entry : appToJars.entrySet()) {
            String app = entry.getKey();
            List<JarInfo> jars = entry.getValue();
            
            executor.submit(() -> {
                try {
                    entryCount.addAndGet(processApp(app, jars, OUTPUT_DIR));
                    successCount.incrementAndGet();
                } catch (Exception e) {
                    errorCount.incrementAndGet();
                } finally {
                    latch.countDown();
                }
            });
        }
        
        // Waiting on the latch ensures every submitted task has finished before shutdown releases
        // the pool threads.
        latch.await();
        executor.shutdown();
        System.out.println("complete! success: " + successCount.get() + ", fail: " + errorCount.get()
                + ", entries: " + entryCount.get());
    }
    
    /**
     * Scans only the top level of the base directory. app1-meta-resource-zh_CN.jar yields app
     * "app1" and locale "zh_CN", with the last four characters taken as the .jar suffix. Names
     * without the marker, or starting with it, are skipped.
     */
    private static Map<String, List<JarInfo>> collectJarsByApp() throws IOException {
        Map<String, List<JarInfo>> appToJars = new ConcurrentHashMap<>();
        
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(Paths.get(JAR_BASE_PATH))) {
            for (Path jarPath : paths) {
                if (!jarPath.toString().endsWith(".jar")) continue;
                
                String name = jarPath.getFileName().toString();
                int metaIdx = name.indexOf("-meta-resource-");
                if (metaIdx <= 0) continue;
                
                String app = name.substring(0, metaIdx);
                String locale = name.substring(metaIdx + "-meta-resource-".length(), name.length() - 4);
                
                // Several locales of the same app land in one list, so processApp writes them all
                // to the same file.
                appToJars.computeIfAbsent(app, k -> new ArrayList<>())
                        .add(new JarInfo(jarPath, locale));
            }
        }
        
        return appToJars;
    }
    
    private static long processApp(String appName, List<JarInfo> jars, String outputDir) throws IOException {
        String outputPath = outputDir + "/" + appName + "_i18n_data.bin";
        Path indexPath = Paths.get(outputDir, appName + "_i18n_index.txt");
        
        long totalEntries = 0;
        // "rw" mode creates the file if missing, and it is emptied so writing starts at offset 0
        // with nothing of an earlier build left behind. The index beside it gets one line per
        // record, in the form MultiLanguageResourceIndexManager reads.
        try (RandomAccessFile raf = new RandomAccessFile(outputPath, "rw");
             BufferedWriter index = Files.newBufferedWriter(indexPath, StandardCharsets.UTF_8)) {
            raf.setLength(0);
            for (JarInfo jarInfo : jars) {
                // JARs are appended in list order, so the file concatenates records from all
                // locales of the app.
                totalEntries += processJar(jarInfo.jarPath, appName, jarInfo.locale, raf, index);
            }
        }
        return totalEntries;
    }
    
    /**
     * Writes one record per property whose key and value are non-null and returns how many were
     * written. If an entry fails midway, its records already written stay in the file and the next
     * entry is processed.
     */
    private static long processJar(Path jarPath, String appName, String locale, RandomAccessFile raf,
                                   BufferedWriter index) throws IOException {
        AtomicLong count = new AtomicLong();
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            jar.stream().filter(e -> !e.isDirectory() && e.getName().endsWith(".properties"))
                    .forEach(entry -> {
                        try {
                            Properties props = new Properties();
                            props.load(new InputStreamReader(jar.getInputStream(entry), "UTF-8"));
                            
                            for (String key : props.stringPropertyNames()) {
                                String value = props.getProperty(key);
                                if (key != null && value != null) {
                                    // Prefixing the locale keeps keys distinct in the shared file:
                                    // locale zh_CN and key title give "zh_CN#i18n#title".
                                    String namespacedKey = locale + "#i18n#" + key;
                                    
                                    // The lengths written below are UTF-8 byte counts, and
                                    // writeInt stores each as four big-endian bytes. A 5-byte key
                                    // with a 3-byte value therefore takes 4+5+4+3 = 16 bytes.
                                    byte[] keyBytes = namespacedKey.getBytes("UTF-8");
                                    byte[] valBytes = value.getBytes("UTF-8");
                                    
                                    // The index line holds the offset at which this record starts.
                                    index.write(appName + "{i18n1}" + locale + "{i18n1}" + key
                                            + "{i18n2}" + raf.getFilePointer());
                                    index.newLine();
                                    // Record layout: key length, key bytes, value length, value bytes
                                    raf.writeInt(keyBytes.length);
                                    raf.write(keyBytes);
                                    raf.writeInt(valBytes.length);
                                    raf.write(valBytes);
                                    
                                    count.getAndIncrement();
                                }
                            }
                        } catch (Exception e) {
                            System.err.println("Error in " + jarPath + "/" + entry.getName() + ": " + e.getMessage());
                        }
                    });
        }
        
        return count.get();
    }
    
    /**
     * Pairs a JAR path with the locale parsed from its name, so processJar can prefix keys without
     * parsing the name again.
     */
    private static class JarInfo {
        final Path jarPath;
        final String locale;
        
        JarInfo(Path jarPath, String locale) {
            this.jarPath = jarPath;
            this.locale = locale;
        }
    }
}
