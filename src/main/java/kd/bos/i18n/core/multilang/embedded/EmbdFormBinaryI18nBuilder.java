/*
 * Batch tool that turns translation JARs into copies carrying one binary resource. main scans a
 * fixed input directory for *.jar files whose names contain "-meta-resource-". For each one,
 * processJarAndEmbedBin merges all .properties entries into a single Properties map and builds the
 * binary with EmbdBinaryFormatUtils.buildFlatBinary. It then writes a new JAR with the same name
 * into the output directory, holding the original entries plus that binary at
 * resources/MetaResource.bin. A JAR with no usable keys, or one that throws, is counted and
 * skipped without stopping the batch.
 */
package kd.bos.i18n.core.multilang.embedded;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * 嵌入式平铺二进制国际化构建器
 * 核心功能：
 * 1. 解析 JAR 中的 properties 文件（元数据 + 表单），合并为统一二进制格式；
 * 2. 使用 EmbdBinaryFormatUtils 的格式（小端序、Hash排序索引）；
 * 3. 将二进制文件嵌入新生成的 JAR 包。
 */
public class EmbdFormBinaryI18nBuilder {

    // ==================== 常量配置 ====================
    /** JAR路径基础目录（可根据实际环境修改） */
    private static final String INPUT_JAR_BASE_PATH = "C:\\Users\\user\\Pictures\\lang (2)\\lang";
    /** 输出到 embedded_output2 文件夹 */
    private static final String OUTPUT_JAR_BASE_DIR = INPUT_JAR_BASE_PATH + "\\" + "embedded_output2";
    /** 二进制文件在JAR中的固定路径 */
    private static final String BIN_ENTRY_PATH = "resources/MetaResource.bin";
    /** 调试日志开关 */
    private static final boolean ENABLE_LOGS = true;

    public static void main(String[] args) throws IOException {
        // 1. 初始化输出目录（自动创建不存在的路径）
        Path outBase = Paths.get(OUTPUT_JAR_BASE_DIR);
        // The directory must exist before any JAR is written, since FileOutputStream does not
        // create parent directories.
        if (!Files.exists(outBase)) {
            Files.createDirectories(outBase); // 创建多级目录（如embedded_output2）
        }

        // 2. 收集输入JAR文件（过滤出元数据资源包）
        List<Path> jarFiles = collectJars();

        // 3. 遍历处理每个JAR包，统计成功/失败数量
        int success = 0;
        int errors = 0;
        for (Path jarPath : jarFiles) {
            try {
                // Null means the JAR was skipped (no app-name prefix or no usable keys), which is
                // counted as an error here. An exception in one JAR is printed, and the loop moves
                // on to the next.
                Path newJarPath = processJarAndEmbedBin(jarPath, OUTPUT_JAR_BASE_DIR);
                if (newJarPath != null) {
                    success++;
                } else {
                    errors++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errors++;
            }
        }
        System.out.println("complete! success: " + success + ", fail: " + errors);
    }

    /**
     * 收集输入目录下所有元数据资源JAR文件（仅过滤包含关键字的JAR）
     */
    private static List<Path> collectJars() throws IOException {
        Path dirPath = Paths.get(INPUT_JAR_BASE_PATH);
        if (!Files.exists(dirPath)) {
            // A missing input directory means there is nothing to process, not an error.
            return Collections.emptyList();
        }

        List<Path> jarList = new ArrayList<>();
        // The glob keeps only names ending in .jar, which processJarAndEmbedBin relies on when it
        // cuts four characters off the end of the name.
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dirPath, "*.jar")) {
            for (Path path : paths) {
                // 过滤条件：文件名包含"-meta-resource-"（元数据资源包标识）
                if (path.getFileName().toString().contains("-meta-resource-")) {
                    jarList.add(path);
                }
            }
        }
        return jarList;
    }

    /**
     * 处理单个JAR包：解析properties文件 -> 构建二进制 -> 嵌入JAR生成新包
     *
     * @param sourceJarPath 源JAR路径
     * @param outputBaseDir 输出基础目录（embedded_output2）
     * @return 新JAR路径（成功）/null（跳过）
     */
    private static Path processJarAndEmbedBin(Path sourceJarPath, String outputBaseDir) throws IOException {
        // 1. 解析JAR名称，拆分应用名和locale（示例：demo-meta-resource-zh-CN.jar -> 应用名=demo，locale=zh-CN）
        String jarName = sourceJarPath.getFileName().toString();
        int metaIdx = jarName.indexOf("-meta-resource-");
        // A marker at index 0 would leave an empty app name, so such names are skipped along with
        // names that lack the marker.
        if (metaIdx <= 0) {
            return null;
        }
        String appName = jarName.substring(0, metaIdx); // 提取应用名
        // For demo-meta-resource-zh-CN.jar the marker is at index 4, so the locale runs from
        // 4+15=19 up to length-4, giving zh-CN.
        String locale = jarName.substring(metaIdx + "-meta-resource-".length(), jarName.length() - 4); // 提取locale（去掉.jar后缀）

        // 2. 解析JAR内的properties文件，合并为统一的Properties对象
        Properties allProps = new Properties();
        try (JarFile jar = new JarFile(sourceJarPath.toFile())) {
            // 过滤出所有.properties文件
            jar.stream()
                    .filter(entry -> !entry.isDirectory() && entry.getName().endsWith(".properties"))
                    .forEach(entry -> {
                        try {
                            String fileName = entry.getName();
                            // 判断是否为元数据文件（文件名包含"metaresource"关键字）
                            boolean isMetaFile = EmbdBinaryFormatUtils.isMetaResourceFile(fileName, appName, locale);
                            Properties props = new Properties();
                            // 读取文件内容（UTF-8编码，避免中文乱码）
                            try (InputStreamReader reader = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
                                props.load(reader);
                            }

                            // Keys from both kinds of file go into one map, and setProperty
                            // overwrites, so when two entries yield the same full key, the one
                            // read later in stream order wins.
                            if (isMetaFile) {
                                // 元数据文件：直接合并所有键值对（过滤无效表单ID的键）
                                props.stringPropertyNames().forEach(k -> {
                                    // Metadata keys must already carry a form prefix; keys with no
                                    // dot after some leading text are dropped.
                                    if (!EmbdBinaryFormatUtils.extractFormIdFromKey(k).isEmpty()) {
                                        allProps.setProperty(k, props.getProperty(k));
                                    }
                                });
                            } else {
                                // 表单文件：提取表单ID，为每个键添加表单前缀
                                String formId = EmbdBinaryFormatUtils.extractFormIdFromFileName(fileName);
                                if (!formId.isEmpty()) {
                                    // Form files contribute keys named after the file: key "title"
                                    // in form1.properties becomes "form1.title", the same shape
                                    // that extractFormIdFromKey later splits.
                                    String prefix = formId + '.';
                                    props.stringPropertyNames().forEach(k ->
                                            allProps.setProperty(prefix + k, props.getProperty(k))
                                    );
                                }
                            }
                        } catch (Exception e) {
                            // 忽略解析失败的文件
                            System.err.println("Error reading " + entry.getName() + ": " + e.getMessage());
                        }
                    });
        }

        // 3. 跳过空Properties（无有效翻译数据）
        if (allProps.isEmpty()) {
            // Returning here means no copy is written for a JAR without translation data.
            return null;
        }

        // 4. 构建二进制文件
        byte[] binData = EmbdBinaryFormatUtils.buildFlatBinary(allProps);

        // 5. 生成新JAR（复制原JAR条目，追加二进制文件）
        Path targetJarPath = Paths.get(outputBaseDir, jarName);

        // The source is opened a second time for copying. The target keeps the source's file name
        // inside the output directory, and FileOutputStream replaces any earlier output of that
        // name.
        try (JarFile sourceJar = new JarFile(sourceJarPath.toFile());
             FileOutputStream fos = new FileOutputStream(targetJarPath.toFile());
             JarOutputStream jos = new JarOutputStream(fos)) {

            // 步骤1：复制原JAR的所有条目（排除resources/下已存在的.bin文件，避免冲突）
            Enumeration<JarEntry> entries = sourceJar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // 跳过旧二进制文件，避免新旧冲突
                if (entry.getName().equals(BIN_ENTRY_PATH) || entry.getName().startsWith("resources/") && entry.getName().endsWith(".bin")) {
                    continue;
                }
                // Only the name is carried over; no other fields of the source entry are copied to
                // the new one.
                ZipEntry zipEntry = new ZipEntry(entry.getName());
                jos.putNextEntry(zipEntry);

                // 复制条目内容
                try (InputStream is = sourceJar.getInputStream(entry)) {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) > 0) {
                        jos.write(buffer, 0, len);
                    }
                }
                jos.closeEntry();
            }

            // 步骤2：添加二进制文件到固定路径
            ZipEntry binEntry = new ZipEntry(BIN_ENTRY_PATH);
            jos.putNextEntry(binEntry);
            jos.write(binData);
            jos.closeEntry();
        }
        return targetJarPath;
    }

}
