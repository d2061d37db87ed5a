/*
 * Looks up translations in per-app, per-locale JAR files through cached EmbdFormBinaryI18nReader
 * instances. The constructor scans the base directory and opens a reader for every JAR named
 * app-meta-resource-locale.jar, stored under the key "app::locale". getTranslation joins formId
 * and pureKey with a dot, the same full-key shape the builder writes, and asks the matching
 * reader. A reader missing from the cache is created on demand, and shutdown closes and drops all
 * of them.
 */
package kd.bos.i18n.core.multilang.embedded;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * 嵌入式平铺二进制格式多语言管理器
 * <p>
 * 管理多个JAR包的国际化翻译数据，提供翻译查询功能。使用缓存机制，
 * 支持预加载所有JAR包，并在运行时动态加载未缓存的资源。
 */
public class EmbdFormBinaryI18nManager {
    // JAR文件所在的基础目录路径
    private final String jarBaseDir;
    // 读取器缓存，使用 "appName::locale" 作为键，存储对应的读取器实例
    private final Map<String, EmbdFormBinaryI18nReader> readerCache;

    /**
     * 构造函数，初始化管理器并预加载JAR包
     *
     * @param jarBaseDir JAR文件所在的基础目录路径
     * @throws IOException 如果预加载过程中发生IO错误
     */
    public EmbdFormBinaryI18nManager(String jarBaseDir) throws IOException {
        this.jarBaseDir = jarBaseDir;
        this.readerCache = new HashMap<>();
        preloadJars();
    }

    /**
     * 预加载基础目录下所有符合条件的JAR包
     * <p>
     * 扫描基础目录，筛选出以".jar"结尾且包含"-meta-resource-"的文件，
     * 解析应用名和语言环境，并创建相应的读取器进行缓存。
     *
     * @throws IOException 如果预加载过程中发生IO错误
     */
    private void preloadJars() throws IOException {
        File file = new File(jarBaseDir);
        // 筛选出符合条件的JAR文件
        File[] files = file.listFiles((dir, name) ->
                name.endsWith(".jar") && name.contains("-meta-resource-")
        );
        // listFiles returns null when the path is not a readable directory, which leaves the cache
        // empty instead of failing.
        if (files != null) {
            for (File jarFile : files) {
                String jarName = jarFile.getName();
                // 移除.jar后缀，获取基础名称
                String keyPart = jarName.replace(".jar", "");
                int metaIdx = keyPart.indexOf("-meta-resource-");
                if (metaIdx > 0) {
                    // 提取应用名和语言环境
                    String appName = keyPart.substring(0, metaIdx);
                    String locale = keyPart.substring(metaIdx + "-meta-resource-".length());
                    // Uses the same key format that getTranslation builds, so preloaded readers
                    // are found there.
                    String cacheKey = appName + "::" + locale;
                    // A JAR whose reader cannot be created is left out of the cache;
                    // getTranslation tries it again when asked.
                    try {
                        // 创建读取器并放入缓存
                        readerCache.put(cacheKey, createReader(appName, locale));
                    } catch (Exception ignored) {
                        // 忽略创建失败的JAR包
                    }
                }
            }
        }
    }

    /**
     * 创建指定应用名和语言环境的读取器
     *
     * @param appName 应用名称
     * @param locale  语言环境
     * @return 创建的读取器实例
     * @throws IOException 如果创建读取器时发生IO错误
     */
    private EmbdFormBinaryI18nReader createReader(String appName, String locale) throws IOException {
        // 构建JAR文件名并获取完整路径
        String jarFileName = appName + "-meta-resource-" + locale + ".jar";
        // The file name is rebuilt from its parts, so it matches the names preloadJars parsed.
        String jarPath = Paths.get(jarBaseDir, jarFileName).toString();

        return EmbdFormBinaryI18nReader.create(jarPath, appName, locale);
    }

    /**
     * 获取翻译文本
     *
     * @param appName 应用名称
     * @param formId  表单ID
     * @param locale  语言环境
     * @param pureKey 纯键名
     * @return 翻译文本，如果未找到则返回null
     */
    public String getTranslation(String appName, String formId, String locale, String pureKey) {
        if (appName == null || formId == null || locale == null || pureKey == null) {
            return null;
        }

        // 构建缓存键和完整的翻译键
        String cacheKey = appName + "::" + locale;
        // For example, formId "form1" and pureKey "title" give "form1.title".
        String fullKey = formId + "." + pureKey;
        EmbdFormBinaryI18nReader reader = readerCache.get(cacheKey);
        // 如果缓存中未找到读取器，尝试动态创建
        if (reader == null) {
            try {
                reader = createReader(appName, locale);
                // A reader that is not in binary mode gives null and is not cached, so the next
                // call for the same pair tries again; a creation failure also gives null.
                if (!reader.isBinaryMode()) return null;
                readerCache.put(cacheKey, reader);
            } catch (Exception e) {
                return null;
            }
        }
        // 从读取器中获取翻译值
        return reader.getValue(fullKey);
    }

    /**
     * 获取当前缓存的读取器总数
     *
     * @return 读取器数量
     */
    public int getTotalReaders() {
        return readerCache.size();
    }

    /**
     * 关闭所有缓存的读取器，释放资源
     */
    public void shutdown() {
        // A failing close is printed and the remaining readers are still closed; the cache is then
        // emptied, so later lookups open fresh readers.
        readerCache.values().forEach(reader -> {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        readerCache.clear();
    }
}
