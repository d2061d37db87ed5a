/*
 * Turns every message-resource JAR found in one directory into a flat binary file, written as one
 * output file per JAR. main creates the output directory and lists the matching JARs through
 * collectJars. It then calls processJarToFlatBin on each JAR on its own, so a failure is only
 * logged and counted. Inside a JAR, every .properties entry is merged into one Properties object.
 * Meta files keep their keys, which already start with a form id, while other files have the form
 * id from their file name put in front of each key. Because everything lands in one map, a later
 * entry replaces an earlier one with the same key.
 */
package kd.bos.i18n.core.multilang.binarysearch;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinarySearchMMapFormBinaryI18nBuilder {

    private static final Logger log = LoggerFactory.getLogger(BinarySearchMMapFormBinaryI18nBuilder.class);
    private static final boolean ENABLE_LOGS = true;
    private static final String JAR_BASE_PATH = "D:\\cy\\lang";
    private static final String OUTPUT_BASE_DIR = "D:\\cy\\lang\\bin_output";

    public static void main(String[] args) throws IOException {
        long start = System.currentTimeMillis();
        // The directory is created first because Files.write does not create missing parent
        // directories.
        Path outBase = Paths.get(OUTPUT_BASE_DIR);

        if (!Files.exists(outBase)) {
            Files.createDirectories(outBase);
        }

        List<Path> jarFiles = collectJars();
        
        log.info("Found {} JAR files.", jarFiles.size());

        int success = 0, errors = 0;
        for (Path jarPath : jarFiles) {
            // Catching per JAR lets the loop go on after a bad archive and feeds the failure count
            // in the summary.
            try {
                processJarToFlatBin(jarPath, OUTPUT_BASE_DIR);
                success++;
            } catch (Exception e) {
                log.error("Failed to process JAR: {} - {}", jarPath.getFileName(), e.getMessage(), e);
                errors++;
            }
        }

        log.info("\nProcessing complete! Success: {}, Failures: {}, Time taken: {} ms",
                success, errors, System.currentTimeMillis() - start);
    }

    private static List<Path> collectJars() throws IOException {
        Path dirPath = Paths.get(JAR_BASE_PATH);
        // A missing directory gives an empty list, so main logs zero JARs and ends normally.
        if (!Files.exists(dirPath)) {
            log.error("Path does not exist: {}", JAR_BASE_PATH, new IOException("File path is not exist"));
            return Collections.emptyList();
        }
        // Only the top level is listed, not subdirectories, and the order is whatever the
        // directory stream yields.
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dirPath)) {
            List<Path> jarList = new ArrayList<>();
            for (Path path : paths) {
                if (path.toString().endsWith(".jar") && path.getFileName().toString().contains("-meta-resource-")) {
                    jarList.add(path);
                }
            }
            return jarList;
        }
    }

    private static void processJarToFlatBin(Path jarPath, String outputBaseDir) throws IOException {
        String jarName = jarPath.getFileName().toString();
        
        // 从 JAR 文件名提取 appName 和 locale
        int metaIdx = jarName.indexOf("-meta-resource-");
        // Here -1 means the marker is missing and 0 would leave an empty appName, so such a JAR is
        // skipped quietly. main still counts it as a success.
        if (metaIdx <= 0) {
            return;
        }
        
        String appName = jarName.substring(0, metaIdx);
        // For "app-meta-resource-en_US.jar" this gives appName "app" and locale "en_US". The last
        // four characters dropped are ".jar", which the collectJars filter guarantees.
        String locale = jarName.substring(metaIdx + "-meta-resource-".length(), jarName.length() - 4); // .jar
        
        // 用于合并所有条目的 Properties（扁平结构）
        Properties allProps = new Properties();

        // 遍历 JAR 中所有 .properties 文件，提取包含 formid 的条目
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            // The stream is consumed inside the try-with-resources block, so the JarFile stays
            // open while each entry is read.
            jar.stream()
                    .filter(jarEntry -> !jarEntry.isDirectory() && jarEntry.getName().endsWith(".properties"))
                    .forEach(entry -> {
                        // Catching per entry means one unreadable file is logged and the other
                        // entries are still merged.
                        try {
                            String fileName = entry.getName();
                            
                            // 判断是否为 meta-resource 文件
                            boolean isMetaFile = BinarySearchBinaryFormatUtils.isMetaResourceFile(fileName, appName, locale);
                            
                            Properties props = new Properties();
                            // Passing a UTF-8 reader avoids the ISO-8859-1 decoding that
                            // Properties.load uses for a raw InputStream.
                            props.load(new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8));
                            
                            if (isMetaFile) {
                                // meta 文件：直接合并（key 已包含 formid）
                                for (String k : props.stringPropertyNames()) {
                                    String v = props.getProperty(k);
                                    String formId = BinarySearchBinaryFormatUtils.extractFormIdFromKey(k);
                                    // Keys from which no form id can be extracted (an empty
                                    // result) are dropped.
                                    if (!formId.isEmpty()) {
                                        // Properties rejects null values, so a null value is
                                        // stored as an empty string.
                                        allProps.setProperty(k, v != null ? v : "");
                                    }
                                }
                            } else {
                                // 业务文件：从文件名提取 formid，为所有 key 加前缀
                                String formId = BinarySearchBinaryFormatUtils.extractFormIdFromFileName(fileName);
                                // A non-meta file whose name yields no form id adds nothing.
                                if (!formId.isEmpty()) {
                                    String prefix = formId + ".";
                                    for (String k : props.stringPropertyNames()) {
                                        String v = props.getProperty(k);
                                        // For form id "f1" and key "title", the merged key is
                                        // "f1.title".
                                        String newKey = prefix + k;
                                        allProps.setProperty(newKey, v != null ? v : "");
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            log.error("Failed to read properties from {}/{} - {}", 
                                jarPath.getFileName(), entry.getName(), ex.getMessage(), ex);
                        }
                    });
        }

        // No .bin file is written when nothing was collected.
        if (allProps.isEmpty()) {
            log.info("{} has no valid entries.", jarName);
            return;
        }

        // 生成扁平结构的二进制文件
        String newBinFileName = jarName.replace(".jar", ".bin");
        byte[] binData = BinarySearchBinaryFormatUtils.buildFlatBinary(allProps);
        
        Path binFile = Paths.get(outputBaseDir, newBinFileName);
        // An existing file is truncated and overwritten, so rerunning replaces earlier output.
        Files.write(binFile, binData);

        // 从第一个 key 提取示例 formId
        String sampleFormId = allProps.isEmpty() ? "N/A"
                : BinarySearchBinaryFormatUtils.extractFormIdFromKey((String) allProps.keySet().iterator().next());
        log.info("{} processed to {} ({} entries, starting with form {} and others)",
                jarName, binFile.getFileName(), allProps.size(), sampleFormId);
    }

}
