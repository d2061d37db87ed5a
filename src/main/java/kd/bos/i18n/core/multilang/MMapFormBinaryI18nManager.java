/*
 * Serves translations by lazily opening one MMapFormBinaryI18nReader per app, locale and form and
 * keeping it in a bounded Caffeine cache. Cache keys have the form "app::locale::form".
 * createReader splits a key back into its parts and builds the path of the form's .bin file and of
 * the app's meta-resource jar. The same cache is handed to a HotReloadService, which the
 * constructor starts and only shutdown stops.
 */
package kd.bos.i18n.core.multilang;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMapFormBinaryI18nManager {
    private static final Logger log = LoggerFactory.getLogger(MMapFormBinaryI18nManager.class);

    private final String binBaseDir;
    private final String jarBasePath;
    private final LoadingCache<String, MMapFormBinaryI18nReader> readerCache;
    private final HotReloadService hotReloadService;

    private static final int MAX_READERS = 200_000;
    private static final int TTL_MINUTES = 30;
    private static final long RELOAD_INTERVAL_SECONDS = 30;

    public MMapFormBinaryI18nManager(String binBaseDir, String jarBasePath) {
        this.binBaseDir = binBaseDir;
        this.jarBasePath = jarBasePath;
        // At most 200,000 readers are kept, and a reader is evicted 30 minutes after its last use.
        this.readerCache = Caffeine.newBuilder()
                .maximumSize(MAX_READERS)
                .expireAfterAccess(TTL_MINUTES, TimeUnit.MINUTES)
                .recordStats()
                .build(this::createReader);

        // The service starts at construction, so every manager instance runs its own reload
        // service until shutdown is called.
        this.hotReloadService = new HotReloadService(readerCache, RELOAD_INTERVAL_SECONDS);
        this.hotReloadService.start();
    }

    /**
     * 创建 MMapFormBinaryI18nReader 实例，资源缺失时抛出异常
     */
    private MMapFormBinaryI18nReader createReader(String cacheKey) {
        // With a limit of 3, any further "::" stays in the form id, so "app::en_US::a::b" gives
        // formId "a::b".
        String[] parts = cacheKey.split("::", 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid cache key: " + cacheKey);
        }
        String appName = parts[0];
        String locale = parts[1];
        String formId = parts[2];

        String binPath = binBaseDir + "/" + appName + "/" + locale + "/" + formId + ".bin";
        String jarPath = jarBasePath + "/" + appName + "-meta-resource-" + locale + ".jar";

        // A reader is built when either the .bin or the jar exists; throwing here leaves nothing
        // cached, so a later lookup of the same key tries again.
        if (!Files.exists(Paths.get(binPath)) && !Files.exists(Paths.get(jarPath))) {
            // 向上抛出，让 Caffeine 认为加载失败
            throw new IllegalStateException("Resource not found for key: " + cacheKey);
        }
        return new MMapFormBinaryI18nReader(binPath, jarPath, appName, formId, locale);
    }

    public String getTranslation(String appName, String formId, String locale, String key) {
        if (appName == null || formId == null || locale == null || key == null) return null;

        // The part order must match the split in createReader: app, then locale, then form.
        String cacheKey = appName + "::" + locale + "::" + formId;
        try {
            // On a miss the loader runs on the calling thread, and an exception from createReader
            // is caught below.
            MMapFormBinaryI18nReader reader = readerCache.get(cacheKey);
            if (reader == null) {
                log.info("❌ 缓存未命中: " + cacheKey);
                readerCache.put(cacheKey, reader);
            }
            if (reader == null) {
                log.error("Translation failed for key: " + cacheKey + " - reader is null");
                return null;
            }
            return reader.getValue(key);
        } catch (Exception e) {
            log.error("Translation failed for key: " + cacheKey + " - " + e.getMessage());
            return null;
        }
    }

    public int getTotalReaders() {
        // The size is an estimate; toIntExact cannot overflow here because the cache holds at most
        // 200,000 entries.
        return Math.toIntExact(readerCache.estimatedSize());
    }

    public long getCacheHitCount() {
        return readerCache.stats().hitCount();
    }

    public long getCacheMissCount() {
        return readerCache.stats().missCount();
    }

    public void shutdown() {
        // Only the reload service is stopped, and readers already in the cache stay there.
        hotReloadService.stop();
    }
}
