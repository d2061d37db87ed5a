/*
 * Looks up translations on demand, the same way as the hot-reload manager but without watching
 * files. The JAR path is built from appName and locale, the reader for that path is loaded once
 * and cached, and found values are interned in a static pool shared by all instances. A cached
 * reader is never replaced, so later changes to the JAR file are not seen.
 */
package kd.bos.i18n.core.multilang;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于 JAR 嵌入式二进制文件的 i18n 管理器
 */
public class JarEmbeddedBinaryI18nManager {

    private static final Logger log = LoggerFactory.getLogger(JarEmbeddedBinaryI18nManager.class);

    private final String jarBasePath;
    private final ConcurrentHashMap<String, JarEmbeddedBinaryI18nReader> readerCache = new ConcurrentHashMap<>();

    // 字符串驻留池
    private static final ConcurrentHashMap<String, String> STRING_POOL = new ConcurrentHashMap<>();

    public JarEmbeddedBinaryI18nManager(String jarBasePath) {
        this.jarBasePath = jarBasePath;

        // 验证目录存在
        Path dir = Paths.get(jarBasePath);
        if (!Files.exists(dir) || !Files.isDirectory(dir)) {
            throw new IllegalArgumentException("JAR base path not found: " + jarBasePath);
        }
    }

    /**
     * 获取翻译
     */
    public String getTranslation(String appName, String locale, String key) {
        if (appName == null || locale == null || key == null) {
            return null;
        }

        String jarFileName = appName + "-meta-resource-" + locale + ".jar";
        String jarPath = jarBasePath + "/" + jarFileName;

        // A missing file or a failed load stores no mapping, so the next call with the same path
        // tries the load again.
        JarEmbeddedBinaryI18nReader reader = readerCache.computeIfAbsent(jarPath, k -> {
            if (!Files.exists(Paths.get(k))) {
                return null;
            }
            try {
                return new JarEmbeddedBinaryI18nReader(k);
            } catch (Exception e) {
                log.error("Failed to load JAR: " + k + " - " + e.getMessage());
                return null;
            }
        });

        if (reader == null) {
            return null;
        }

        // Null when the key is not in that JAR's table.
        String value = reader.getValue(key);
        // 字符串驻留
        return value != null ? STRING_POOL.computeIfAbsent(value, k -> k) : null;
    }

    /**
     * 获取统计信息
     */
    public int getTotalFiles() {
        return readerCache.size();
    }

    public int getStringPoolSize() {
        return STRING_POOL.size();
    }
}
