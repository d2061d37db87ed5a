/*
 * Converts every jar in a fixed directory whose name ends in ".jar" and contains "-meta-resource-"
 * into flat binary files, one per form, under OUTPUT_BASE_DIR/app/locale/formId.bin. main collects
 * the jars and processes each one on its own, so a jar that throws is logged and counted as failed
 * while the loop moves on. For each jar, the app name and locale come from its file name. Every
 * .properties entry is read as UTF-8 and its keys are grouped by form id into one map, and each
 * group is then serialized by BinaryFormatUtils.buildFlatBinary.
 */
package kd.bos.i18n.core.multilang;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMapFormBinaryI18nBuilder {
    private static final Logger log = LoggerFactory.getLogger(MMapFormBinaryI18nBuilder.class);
    private static final boolean ENABLE_LOGS = true;

    private static final String JAR_BASE_PATH = "C:\\Users\\devuser\\Pictures\\lang (2)\\lang";
    private static final String OUTPUT_BASE_DIR = JAR_BASE_PATH + "\\flat_bin_output";

    public static void main(String[] args) throws IOException {
        long start = System.currentTimeMillis();
        Path outBase = Paths.get(OUTPUT_BASE_DIR);
        // createDirectories also creates any missing parents, so the output tree may start from
        // nothing.
        if (!Files.exists(outBase)) Files.createDirectories(outBase);

        List<Path> jarFiles = collectJars();
        log.info("发现 " + jarFiles.size() + " 个 JAR 文件");

        int success = 0, errors = 0;
        for (Path jarPath : jarFiles) {
            try {
                processJarToFlatBin(jarPath, OUTPUT_BASE_DIR);
                success++;
            } catch (Exception e) {
                log.error("❌ 失败: " + jarPath.getFileName() + " - " + e.getMessage());
                e.printStackTrace();
                errors++;
            }
        }

        log.info("\n✅ 完成! 成功: " + success + ", 失败: " + errors +
                ", 耗时: " + (System.currentTimeMillis() - start) + " ms");
    }

    private static List<Path> collectJars() throws IOException {
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(Paths.get(JAR_BASE_PATH))) {
            List<Path> jarList = new ArrayList<>();
            for (Path path : paths) {
                // Both checks are case-sensitive, and a name must pass both, so a ".JAR" file or a
                // jar without the marker is never processed.
                if (path.toString().endsWith(".jar") && path.getFileName().toString().contains("-meta-resource-")) {
                    jarList.add(path);
                }
            }
            return jarList;
        }
    }

    private static void processJarToFlatBin(Path jarPath, String outputBaseDir) throws IOException {
        String jarName = jarPath.getFileName().toString();
        int metaIdx = jarName.indexOf("-meta-resource-");
        // A name that starts with the marker would give an empty app name and is rejected along
        // with names that lack it; such a jar returns without output but still counts as a success
        // in main.
        if (metaIdx <= 0) return;

        String appName = jarName.substring(0, metaIdx);
        // For example, "app-meta-resource-en_US.jar" gives appName "app" and locale "en_US", with
        // the last four characters (".jar") dropped.
        String locale = jarName.substring(metaIdx + "-meta-resource-".length(), jarName.length() - 4);

        // Groups are shared by all entries of this jar, so keys for one form from several files
        // are merged, and a later entry overwrites an equal key.
        Map<String, Properties> formGroups = new HashMap<>();

        try (JarFile jar = new JarFile(jarPath.toFile())) {
            // The stream is consumed inside the try because entry contents can only be read while
            // the jar is open; it is sequential, so filling the HashMap from the lambda needs no
            // locking.
            jar.stream()
                    .filter(jarEntry -> !jarEntry.isDirectory() && jarEntry.getName().endsWith(".properties"))
                    .forEach(entry -> {
                        try {
                            String fileName = entry.getName();
                            // The meta flag picks the grouping rule below: by key for meta files,
                            // by file name for all others.
                            boolean isMetaFile = BinaryFormatUtils.isMetaResourceFile(fileName, appName, locale);

                            Properties props = new Properties();
                            // An explicit UTF-8 reader is used because Properties.load on a byte
                            // stream would decode it as ISO-8859-1.
                            props.load(new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8));

                            if (isMetaFile) {
                                // Each key in a meta file may belong to a different form, and keys
                                // whose form id comes back empty are dropped.
                                for (Object k : props.keySet()) {
                                    String key = k.toString();
                                    String formId = BinaryFormatUtils.extractFormIdFromKey(key);
                                    if (!formId.isEmpty()) {
                                        String value = props.getProperty(key);
                                        if (value == null) value = "";
                                        formGroups.computeIfAbsent(formId, f -> new Properties())
                                                .setProperty(key, value);
                                    }
                                }
                            } else {
                                // Every key in a non-meta file goes to the single form named by
                                // the file, and the whole file is skipped when that id is empty.
                                String formId = BinaryFormatUtils.extractFormIdFromFileName(fileName);
                                if (!formId.isEmpty()) {
                                    Properties cleanProps = new Properties();
                                    // stringPropertyNames lists only entries whose key and value
                                    // are both strings, and null values are stored as empty
                                    // strings.
                                    for (String k : props.stringPropertyNames()) {
                                        String v = props.getProperty(k);
                                        cleanProps.setProperty(k, v != null ? v : "");
                                    }
                                    formGroups.computeIfAbsent(formId, f -> new Properties()).putAll(cleanProps);
                                }
                            }
                        } catch (Exception ex) {
                            // A bad entry is only logged, so the rest of the jar is still
                            // converted.
                            log.error("读取失败: " + jarPath + "/" + entry.getName() + " - " + ex.getMessage());
                        }
                    });
        }

        // Returning here means a jar with no forms leaves no app/locale directory behind.
        if (formGroups.isEmpty()) {
            log.info(jarName + " 无有效表单");
            return;
        }

        Path appLocaleDir = Paths.get(outputBaseDir, appName, locale);
        Files.createDirectories(appLocaleDir);

        int totalEntries = 0;
        for (Map.Entry<String, Properties> formEntry : formGroups.entrySet()) {
            String rawFormId = formEntry.getKey();
            if (rawFormId == null || rawFormId.trim().isEmpty()) {
                continue;
            }
            // Characters that Windows does not allow in file names become underscores, for example
            // "a/b:c" becomes "a_b_c.bin".
            String formId = rawFormId.replaceAll("[\\\\/:*?\"<>|]", "_");
            byte[] binData = BinaryFormatUtils.buildFlatBinary(formEntry.getValue());
            Path binFile = appLocaleDir.resolve(formId + ".bin");
            Files.write(binFile, binData);
            // The total counts properties across all forms and is used only in the log line below.
            totalEntries += formEntry.getValue().size();
        }

        log.info("✅ " + jarName + " → " + appLocaleDir + " (" + formGroups.size() + " 表单, " + totalEntries + " 条目)");
    }
}
