/*
 * Converts language meta-resource jars into jars of per-form binary files. main lists the matching
 * jars in one directory and hands each one to processJarToEmbeddedBin. That method reads every
 * .properties entry, groups the key/value pairs by form id, and writes one resources/<formId>.bin
 * per form through BinaryFormatUtils.buildFlatBinary. The output is a jar of the same name in the
 * output directory. Groups live only in a per-jar map, so jars are independent, and a failure in
 * one is counted without stopping the rest. The .bin paths match the entry that
 * FormBinaryI18nReader looks up.
 */
package kd.bos.i18n.core.multilang;

import java.io.FileOutputStream;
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
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

public class FormBinaryI18nBuilder {

    private static final String JAR_BASE_PATH = "C:\\Users\\devuser\\Pictures\\lang (2)\\lang";
    private static final String OUTPUT_DIR = "C:\\Users\\devuser\\Pictures\\lang (2)\\lang\\jar_embedded_form_output";

    private static final boolean ENABLE_LOGS = true;

    private static final boolean INCLUDE_ORIGINAL_PROPERTIES = false;

    public static void main(String[] args) throws IOException, InterruptedException {
        long startTime = System.currentTimeMillis();

        // Created up front because FileOutputStream in processJarToEmbeddedBin does not create
        // missing parent directories, and every jar writes into this one.
        Path outputPath = Paths.get(OUTPUT_DIR);
        if (!Files.exists(outputPath)) {
            Files.createDirectories(outputPath);
        }

        List<Path> jarFiles = collectJars();
        logInfo("found " + jarFiles.size() + "  JAR files");

        AtomicInteger successCount = new AtomicInteger(0);
        AtomicInteger errorCount = new AtomicInteger(0);

        // Jars are processed one at a time, and any exception, including an IOException from
        // opening a jar, is caught here so the loop continues. Success and failure counts
        // therefore add up to the number of jars found.
        for (Path jarPath : jarFiles) {
            try {
                processJarToEmbeddedBin(jarPath, OUTPUT_DIR);
                successCount.incrementAndGet();
            } catch (Exception e) {
                logError("fail: " + jarPath.getFileName() + " - " + e.getMessage());
                e.printStackTrace();
                errorCount.incrementAndGet();
            }
        }

        long endTime = System.currentTimeMillis();
        logInfo("\ncomplete! success: " + successCount.get() +
                ", fail: " + errorCount.get() +
                ", time: " + (endTime - startTime) + " ms");
    }

    /**
     * Scans only the top level of JAR_BASE_PATH, not subdirectories. Keeps files ending in .jar
     * whose file name contains -meta-resource-, in the directory stream's unspecified order.
     */
    private static List<Path> collectJars() throws IOException {
        List<Path> jars = new ArrayList<>();
        Path basePath = Paths.get(JAR_BASE_PATH);

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(basePath)) {
            for (Path path : stream) {
                String fileName = path.toString();
                if (fileName.endsWith(".jar")) {
                    String name = path.getFileName().toString();
                    if (name.contains("-meta-resource-")) {
                        jars.add(path);
                    }
                }
            }
        }

        return jars;
    }

    private static void processJarToEmbeddedBin(Path jarPath, String outputDir) throws IOException {
        String jarName = jarPath.getFileName().toString();

        // A name that starts with the marker (metaPos 0) has no app name, so the method returns
        // normally and main counts the jar as a success with nothing written.
        int metaPos = jarName.indexOf("-meta-resource-");
        if (metaPos <= 0) {
            return;
        }

        String appName = jarName.substring(0, metaPos);
        // The locale is the text between the marker and the trailing .jar. For
        // bos-meta-resource-zh_CN.jar, metaPos is 3, so appName is bos and the locale runs from
        // index 18 to 27 minus 4, giving zh_CN.
        String locale = jarName.substring(
                metaPos + "-meta-resource-".length(),
                jarName.length() - 4
        );

        // Maps each form id to the merged properties for that form across all entries of this jar.
        // When two entries give the same key for a form, the one read later wins.
        Map<String, Properties> formPropertiesMap = new HashMap<>();

        try (JarFile jar = new JarFile(jarPath.toFile())) {
            jar.stream()
                    .filter(e -> !e.isDirectory() && e.getName().endsWith(".properties"))
                    .forEach(entry -> {
                        try {
                            String entryName = entry.getName();

                            // BinaryFormatUtils decides, from the entry name, app name and locale,
                            // which case applies. A shared meta resource has its keys split by
                            // form; a per-form file takes its form id from its name.
                            boolean isMetaResource = BinaryFormatUtils.isMetaResourceFile(entryName, appName, locale);

                            Properties props = new Properties();
                            // Read as UTF-8 through a Reader rather than the ISO-8859-1 that
                            // Properties.load(InputStream) assumes.
                            props.load(new InputStreamReader(
                                    jar.getInputStream(entry),
                                    StandardCharsets.UTF_8
                            ));

                            if (isMetaResource) {
                                Set<String> keys = props.keySet().stream()
                                        .map(Object::toString)
                                        .collect(Collectors.toSet());
                                for (String key : keys) {
                                    String formId = BinaryFormatUtils.extractFormIdFromKey(key);
                                    // Keys from which no form id can be extracted give an empty
                                    // string and are dropped.
                                    if (!formId.isEmpty()) {
                                        String value = props.getProperty(key);
                                        if (value == null) {
                                            value = "";
                                        }

                                        formPropertiesMap
                                                .computeIfAbsent(formId, k -> new Properties())
                                                .setProperty(key, value);
                                    }
                                }
                            } else {
                                String formId = BinaryFormatUtils.extractFormIdFromFileName(entryName);
                                if (!formId.isEmpty()) {
                                    // 过滤null值
                                    Properties filteredProps = new Properties();
                                    for (String key : props.stringPropertyNames()) {
                                        String value = props.getProperty(key);
                                        filteredProps.setProperty(key, value != null ? value : "");
                                    }

                                    // putAll merges the whole file into the form's set, so a form
                                    // can collect keys from both its own file and the meta
                                    // resource.
                                    formPropertiesMap
                                            .computeIfAbsent(formId, k -> new Properties())
                                            .putAll(filteredProps);
                                }
                            }
                        } catch (Exception e) {
                            // A bad entry is logged and skipped, and the rest of the jar still
                            // builds.
                            logError("Error reading entry: " + jarPath + "/" + entry.getName() + " - " + e.getMessage());
                        }
                    });
        }

        // No jar is written when nothing was grouped, so the output directory only gets jars with
        // at least one form.
        if (formPropertiesMap.isEmpty()) {
            logInfo(jarName + " contains no valid entries");
            return;
        }

        // Rebuilt from the parsed parts, so the output name equals the input name. An existing
        // file of that name in the output directory is overwritten.
        String newJarName = appName + "-meta-resource-" + locale + ".jar";
        String newJarPath = outputDir + "/" + newJarName;

        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(newJarPath))) {
            // Level 0 stores each .bin at its full size with no compression.
            jos.setLevel(Deflater.NO_COMPRESSION);

            // 为每个form生成单独的bin文件并写入新jar包
            for (Map.Entry<String, Properties> entry : formPropertiesMap.entrySet()) {
                // Follows HashMap iteration order, so the order of .bin entries inside the jar is
                // unspecified.
                String formId = entry.getKey();
                Properties props = entry.getValue();

                byte[] binData = BinaryFormatUtils.buildFlatBinary(props);

                // 写入新jar包
                JarEntry binEntry = new JarEntry("resources/" + formId + ".bin");
                jos.putNextEntry(binEntry);
                jos.write(binData);
                jos.closeEntry();
            }

        }

        // The item figure sums the key counts of all forms in this jar.
        logInfo(" " + newJarName + " (" + formPropertiesMap.size() + " form, " +
                formPropertiesMap.values().stream().mapToInt(Properties::size).sum() +
                " items)");
    }

    private static void logInfo(String message) {
        if (ENABLE_LOGS) {
            System.out.println(message);
        }
    }

    private static void logError(String message) {
        if (ENABLE_LOGS) {
            System.err.println(message);
        }
    }
}
