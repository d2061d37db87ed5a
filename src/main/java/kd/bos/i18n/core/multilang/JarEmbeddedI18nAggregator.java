/*
 * Command-line tool that rewrites every .jar in a fixed input directory into a fixed output
 * directory. It copies all file entries and adds an i18n_data.bin entry built from the JAR's
 * .properties files. The blob uses the layout JarEmbeddedBinaryI18nReader expects: an 18-byte
 * little-endian header, one 12-byte index entry per key, then a pool of unique UTF-8 strings that
 * keys and values point into. main calls processJar for each file, which copies the entries and
 * calls generateBinDataFromJar; that merges the properties and hands them to
 * convertPropertiesToBinary.
 */
package kd.bos.i18n.core.multilang;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAR 嵌入式 i18n 聚合器：将 .bin 文件作为二进制数据嵌入 JAR
 * 
 * 特点：
 * - 使用自定义二进制格式
 */
public class JarEmbeddedI18nAggregator {

    private static final Logger log = LoggerFactory.getLogger(JarEmbeddedI18nAggregator.class);

    private static final String JAR_BASE_PATH = "C:\\Users\\user\\Pictures\\lang (2)\\lang";
    private static final String OUTPUT_DIR = "C:\\Users\\user\\Pictures\\lang (2)\\lang\\jar_embedded_output";

    public static void main(String[] args) throws IOException {
        Path outDir = Paths.get(OUTPUT_DIR);
        if (!Files.exists(outDir)) {
            // createDirectories also creates any missing parent directories.
            Files.createDirectories(outDir);
        }

        try (DirectoryStream<Path> paths = Files.newDirectoryStream(Paths.get(JAR_BASE_PATH))) {
            for (Path jarPath : paths) {
                // Only the name suffix is checked; other files are skipped.
                if (!jarPath.toString().endsWith(".jar")) {
                    continue;
                }

                String fileName = jarPath.getFileName().toString();
                log.info("Processing: " + fileName);

                processJar(jarPath, outDir);
            }
        }

        log.info("✅ JAR 嵌入 .bin 完成! 输出目录: " + OUTPUT_DIR);
    }

    /**
     * 处理单个 JAR，添加嵌入的 .bin 文件
     */
    private static void processJar(Path originalJarPath, Path outputDir) throws IOException {
        String fileName = originalJarPath.getFileName().toString();
        // The output keeps the input's file name, so an existing output file of that name is
        // overwritten.
        Path newJarPath = outputDir.resolve(fileName);

        // 读取原有 JAR 内容
        try (JarFile jarFile = new JarFile(originalJarPath.toFile());
                JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(newJarPath.toFile()))) {

            // 复制原有条目
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();

                // Directory entries are dropped, but file entries keep their full names, so paths
                // inside the JAR are kept.
                if (entry.isDirectory()) {
                    continue; // 跳过目录条目
                }

                // A fresh JarEntry carries over only the name and time; the output stream works
                // out sizes and checksum itself.
                JarEntry newEntry = new JarEntry(entry.getName());
                newEntry.setTime(entry.getTime());
                jarOut.putNextEntry(newEntry);

                // 复制文件内容
                try (InputStream is = jarFile.getInputStream(entry)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        jarOut.write(buffer, 0, bytesRead);
                    }
                }

                jarOut.closeEntry();
            }

            // 生成二进制 i18n 数据
            byte[] binData = generateBinDataFromJar(jarFile);
            // When there are no properties, the copied JAR is written without a bin entry.
            if (binData != null && binData.length > 0) {
                // 添加 i18n_data.bin 到 JAR
                JarEntry binEntry = new JarEntry("i18n_data.bin");
                jarOut.putNextEntry(binEntry);
                jarOut.write(binData);
                jarOut.closeEntry();

                log.info("  嵌入 i18n_data.bin (" + binData.length + " bytes)");
            }
        }
    }

    /**
     * 从 JAR 中的 .properties 文件生成二进制数据
     */
    private static byte[] generateBinDataFromJar(JarFile jarFile) throws IOException {
        // 收集所有 properties 文件内容
        Properties mergedProps = new Properties();

        // Files are merged in the JAR's entry order; when two files define the same key, the later
        // file's value overwrites the earlier one.
        jarFile.stream()
                .filter(e -> !e.isDirectory() && e.getName().endsWith(".properties"))
                .forEach(entry -> {
                    try {
                        Properties props = new Properties();
                        try (InputStreamReader reader = new InputStreamReader(jarFile.getInputStream(entry), "UTF-8")) {
                            props.load(reader);
                        }
                        props.forEach((k, v) -> mergedProps.put(k, v));
                    } catch (Exception e) {
                        // A file that fails to load is logged and skipped, and the rest are still
                        // merged.
                        log.error("Error processing " + entry.getName() + ": " + e.getMessage());
                    }
                });

        if (mergedProps.isEmpty()) {
            return null;
        }

        // 转换为二进制格式
        return convertPropertiesToBinary(mergedProps);
    }

    /**
     * 将 Properties 转换为二进制格式
     */
    private static byte[] convertPropertiesToBinary(Properties props) throws IOException {
        // Keys and values go into one set, so a string used as both, or as several values, is
        // stored once in the pool.
        Set<String> uniqueStrings = new HashSet<>(16);
        for (Object key : props.keySet()) {
            uniqueStrings.add(key.toString());
            uniqueStrings.add(props.getProperty(key.toString()));
        }

        // 构建字符串池
        ByteArrayOutputStream stringPool = new ByteArrayOutputStream();
        Map<String, Integer> stringOffsets = new HashMap<>(16);
        Map<String, byte[]> stringBytesCache = new HashMap<>(16);
        // Running byte offset within the pool. For example, strings of 3 and 5 bytes get offsets 0
        // and 3, and the next string starts at 8.
        int offset = 0;

        for (String str : uniqueStrings) {
            // Byte lengths rather than character counts are stored, because the reader reads that
            // many UTF-8 bytes.
            byte[] bytes = str.getBytes("UTF-8");
            stringBytesCache.put(str, bytes);
            stringOffsets.put(str, offset);
            stringPool.write(bytes);
            offset += bytes.length;
        }

        // 构建索引
        List<BinaryI18nFormat.IndexEntry> entries = new ArrayList<>(10);
        for (Object keyObj : props.keySet()) {
            String key = keyObj.toString();
            String value = props.getProperty(key);

            Integer keyOff = stringOffsets.get(key);
            Integer valOff = stringOffsets.get(value);

            // Every key and value was added to the pool above, so both lookups find an offset.
            if (keyOff != null && valOff != null) {
                byte[] keyBytes = stringBytesCache.get(key);
                byte[] valBytes = stringBytesCache.get(value);

                // Offsets are relative to the data area, matching how the reader adds the header's
                // data offset.
                entries.add(new BinaryI18nFormat.IndexEntry(
                        keyOff, (short) keyBytes.length,
                        valOff, (short) valBytes.length));
            }
        }

        // 构建最终二进制数据（头部 18 字节，每个索引条目 12 字节）
        int headerSize = BinaryI18nFormat.HEADER_SIZE;
        int indexSize = entries.size() * BinaryI18nFormat.IndexEntry.SIZE;
        int dataSize = stringPool.size();
        // For example, 2 entries and a 40-byte pool give 18 + 24 + 40 = 82 bytes.
        int totalSize = headerSize + indexSize + dataSize;

        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int indexOffset = headerSize;
        // The index starts right after the header and the data right after the index; in the
        // example above, data begins at 18 + 24 = 42.
        int dataOffset = indexOffset + indexSize;

        // 写入头部
        new BinaryI18nFormat.FileHeader(BinaryI18nFormat.MAGIC_NUMBER, BinaryI18nFormat.VERSION,
                entries.size(), indexOffset, dataOffset).writeTo(buffer);

        // 写入索引
        for (BinaryI18nFormat.IndexEntry entry : entries) {
            entry.writeTo(buffer);
        }

        // 写入数据
        buffer.put(stringPool.toByteArray());

        // flip sets the limit to the bytes written. Since the buffer was sized exactly, result
        // holds all totalSize bytes.
        buffer.flip();
        byte[] result = new byte[buffer.remaining()];
        buffer.get(result);

        return result;
    }
}
