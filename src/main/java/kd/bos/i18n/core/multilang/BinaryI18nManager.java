/*
 * Serves translations by app, locale and key from .bin files in one directory. At most one
 * BinaryI18nReader is opened per app_locale file, and it stays cached for the life of the manager.
 * Found values pass through a process-wide map, so equal translation strings come back as one
 * shared instance.
 */
package kd.bos.i18n.core.multilang;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryI18nManager {
    private static final Logger log = LoggerFactory.getLogger(BinaryI18nManager.class);
    private final String dataDir;
    private final ConcurrentHashMap<String, BinaryI18nReader> readerCache = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> STRING_POOL = new ConcurrentHashMap<>();

    public BinaryI18nManager(String dataDir) {
        this.dataDir = dataDir;
        Path dir = Paths.get(dataDir);
        // Fails at construction, so later lookups only build paths under a directory that existed
        // when the manager was created.
        if (!Files.exists(dir) || !Files.isDirectory(dir)) {
            throw new IllegalArgumentException("Data dir not found: " + dataDir);
        }
    }

    // 获取翻译
    public String getTranslation(String appName, String locale, String key) {
        if (appName == null || locale == null || key == null) {
            return null;
        }

        String cacheKey = appName + "_" + locale;
        // When the mapping function returns null, computeIfAbsent stores nothing. A missing or
        // unreadable file is therefore checked again on every call instead of being cached as
        // absent.
        BinaryI18nReader reader = readerCache.computeIfAbsent(cacheKey, k -> {
            String filePath = dataDir + "/" + k + ".bin";
            if (!Files.exists(Paths.get(filePath))) {
                return null;
            }
            try {
                return new BinaryI18nReader(filePath);
            } catch (Exception e) {
                log.error("Failed to open " + filePath, e);
                return null;
            }
        });

        if (reader == null) {
            return null;
        }

        String value = reader.getValue(key);
        if (value != null) {
            // The static map returns the first instance seen for each distinct value. It is shared
            // by all managers and never cleared here.
            return STRING_POOL.computeIfAbsent(value, k -> k);
        }

        return null;
    }

    // 获取统计信息
    public int getTotalFiles() {
        // Counts only files that were opened successfully.
        return readerCache.size();
    }

    public int getStringPoolSize() {
        return STRING_POOL.size();
    }
}
