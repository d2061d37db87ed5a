/*
 * Batch tool that groups meta-resource JARs in a fixed directory by application and locale, merges
 * every .properties entry inside each group, and writes one .bin file per group in the
 * BinaryI18nFormat layout. main runs one task per group on a bounded thread pool and waits on a
 * latch, so each group succeeds or fails on its own and is counted. Each task runs
 * processAppLocale, then buildConversionData (a deduplicated UTF-8 string pool plus an index),
 * then writeBinaryFile (a memory-mapped write of header, index and pool). The output name
 * app_locale.bin matches the name BinaryI18nManager looks up.
 */
package kd.bos.i18n.core.multilang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryI18nBuilder {
    private static final Logger log = LoggerFactory.getLogger(BinaryI18nBuilder.class);
    private static final String JAR_BASE_PATH = "C:\\Users\\devuser\\Pictures\\lang (2)\\lang";
    private static final String OUTPUT_DIR = "C:\\Users\\devuser\\Pictures\\lang (2)\\lang\\i18n_output";

    public static void main(String[] args) throws IOException, InterruptedException {
        long startTime = System.currentTimeMillis();
        Path outputPath = Paths.get(OUTPUT_DIR);
        if (!Files.exists(outputPath)) {
            Files.createDirectories(outputPath);
        }

        // 收集JAR包
        Map<String, List<Path>> appLocaleToJars = collectJars();
        log.info("发现 " + appLocaleToJars.size() + " 个应用-语种组合");

        // 并行处理
        int parallelism = Math.min(16, Runtime.getRuntime().availableProcessors());
        ExecutorService executor = Executors.newFixedThreadPool(parallelism);
        // Holds one count per group. Every task counts down in finally, so await returns even when
        // a group throws, and with no groups the latch starts at zero and await returns at once.
        CountDownLatch latch = new CountDownLatch(appLocaleToJars.size());
        AtomicInteger success = new AtomicInteger(0);
        AtomicInteger errors = new AtomicInteger(0);

        for (Map.Entry<String, List<Path>> entry : appLocaleToJars.entrySet()) {
            String key = entry.getKey();
            List<Path> jars = entry.getValue();

            executor.submit(() -> {
                try {
                    // Limit 2 splits only at the first colon, so any later colons stay in the
                    // locale part.
                    String[] parts = key.split(":", 2);
                    processAppLocale(parts[0], parts[1], jars, OUTPUT_DIR);
                    success.incrementAndGet();
                } catch (Exception e) {
                    log.error("❌ 失败: " + key + " - " + e.getMessage());
                    e.printStackTrace();
                    errors.incrementAndGet();
                } finally {
                    latch.countDown();
                }
            });
        }

        latch.await();
        // Called only after every task has finished, so shutdown cancels no work; it lets the pool
        // threads end.
        executor.shutdown();
        log.info("\n✅ 完成! 成功: " + success.get() + ", 失败: " + errors.get()+",耗时："+(System.currentTimeMillis()-startTime)+" ms");
    }

    private static Map<String, List<Path>> collectJars() throws IOException {
        Map<String, List<Path>> map = new ConcurrentHashMap<>();
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(Paths.get(JAR_BASE_PATH))) {
            for (Path jarPath : paths) {
                if (!jarPath.toString().endsWith(".jar")) continue;

                String name = jarPath.getFileName().toString();
                int metaIdx = name.indexOf("-meta-resource-");
                // A name like "app-meta-resource-zh_TW.jar" maps to app "app" and locale "zh_TW".
                // A name that lacks the marker, or starts with it (index 0), is skipped.
                if (metaIdx <= 0) continue;

                String app = name.substring(0, metaIdx);
                // Subtracting 4 drops the ".jar" suffix checked above.
                String locale = name.substring(metaIdx + "-meta-resource-".length(), name.length() - 4);
                String key = app + ":" + locale;

                // Several JARs with the same app and locale collect into one list and are merged
                // together later.
                map.computeIfAbsent(key, k -> new ArrayList<>()).add(jarPath);
            }
        }
        return map;
    }

    private static void processAppLocale(String app, String locale, List<Path> jars, String outputDir)
            throws IOException {
        // 合并所有JAR
        Properties merged = new Properties();
        for (Path jarPath : jars) {
            try (JarFile jar = new JarFile(jarPath.toFile())) {
                jar.stream()
                        .filter(entry -> !entry.isDirectory() && entry.getName().endsWith(".properties"))
                        .forEach(entry -> {
                            try {
                                Properties props = new Properties();
                                props.load(new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8));
                                // All files feed one Properties, so when two files or JARs define
                                // the same key, the one read last wins. Read order follows the
                                // list and each JAR's entry order.
                                props.forEach((k, v) -> merged.put(k, v));
                            } catch (Exception ex) {
                                // A file that fails to load is logged and skipped, and the rest of
                                // the group still merges.
                                log.error("Error in " + jarPath + "/" + entry.getName(), ex);
                            }
                        });
            }
        }

        // A group with no keys writes no .bin file but still counts as a success in main.
        if (merged.isEmpty()) {
            log.info(app + "_" + locale + " is null");
            return;
        }

        // 构建二进制数据
        ConversionData data = buildConversionData(merged);

        // 写入文件
        String outputPath = outputDir + "/" + app + "_" + locale + ".bin";
        writeBinaryFile(outputPath, data);

        log.info("✅ " + app + "_" + locale + " (" + merged.size() + " entries)");
    }

    private static ConversionData buildConversionData(Properties props) {
        // 1. 收集唯一字符串
        Set<String> uniqueStrings = new HashSet<>(16);
        // A key and a value with identical text, or one value under several keys, share a single
        // copy in the pool.
        for (Object key : props.keySet()) {
            uniqueStrings.add(key.toString());
            uniqueStrings.add(props.getProperty(key.toString()));
        }

        // 2. 构建字符串池
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        Map<String, Integer> offsets = new HashMap<>(16);
        int offset = 0;

        // HashSet iteration order decides the pool layout, so byte offsets can differ between
        // runs. Readers use only the offsets stored in the index.
        for (String str : uniqueStrings) {
            byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
            offsets.put(str, offset);
            pool.write(bytes, 0, bytes.length);
            offset += bytes.length;
        }

        // 3. 构建索引（长度为UTF-8字节数）
        List<BinaryI18nFormat.IndexEntry> entries = new ArrayList<>();
        for (Object keyObj : props.keySet()) {
            String key = keyObj.toString();
            String value = props.getProperty(key);

            Integer keyOff = offsets.get(key);
            Integer valOff = offsets.get(value);

            if (keyOff != null && valOff != null) {
                // Lengths are UTF-8 byte counts narrowed to short to fit the 2-byte length fields,
                // so for example "é" is stored with length 2, not 1.
                entries.add(new BinaryI18nFormat.IndexEntry(
                        keyOff, (short) key.getBytes(StandardCharsets.UTF_8).length,
                        valOff, (short) value.getBytes(StandardCharsets.UTF_8).length
                ));
            }
        }

        return new ConversionData(entries, pool.toByteArray());
    }

    private static void writeBinaryFile(String path, ConversionData data) throws IOException {
        int headerSize = BinaryI18nFormat.HEADER_SIZE;
        // With 2 entries and a 20-byte pool the file is 18 + 24 + 20 = 62 bytes, with the index at
        // 18 and the data at 42.
        int indexSize = data.entries.size() * BinaryI18nFormat.IndexEntry.SIZE;
        int dataSize = data.stringPool.length;
        int totalSize = headerSize + indexSize + dataSize;

        try (RandomAccessFile raf = new RandomAccessFile(path, "rw");
             FileChannel channel = raf.getChannel()) {

            // Mapping READ_WRITE with totalSize extends the file to that size. The mapped buffer
            // keeps the default big-endian order, which the reader relies on when it maps the
            // file.
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, totalSize);

            int indexOffset = headerSize;
            int dataOffset = indexOffset + indexSize;

            // 写入头部
            BinaryI18nFormat.FileHeader header = new BinaryI18nFormat.FileHeader(
                    BinaryI18nFormat.MAGIC_NUMBER,
                    BinaryI18nFormat.VERSION,
                    data.entries.size(),
                    indexOffset,
                    dataOffset
            );
            buffer.position(0);
            header.writeTo(buffer);

            // 写入索引
            buffer.position(indexOffset);
            for (BinaryI18nFormat.IndexEntry entry : data.entries) {
                entry.writeTo(buffer);
            }

            // 写入数据
            buffer.position(dataOffset);
            buffer.put(data.stringPool);
            // Flushes the mapped pages to the file before the channel closes.
            buffer.force();
        }
    }

    /**
     * Carries the index entries, together with the pool bytes their offsets point into, from
     * buildConversionData to writeBinaryFile.
     */
    private static class ConversionData {
        final List<BinaryI18nFormat.IndexEntry> entries;
        final byte[] stringPool;

        ConversionData(List<BinaryI18nFormat.IndexEntry> entries, byte[] stringPool) {
            this.entries = entries;
            this.stringPool = stringPool;
        }
    }
}
