/*
 * Keeps one reader per application and locale, cached under "appName::locale" in a concurrent map
 * that is also handed to BinarySearchReloadService. The constructor starts that service and then
 * preloads a reader for every suitably named .bin file in binBaseDir. Any other pair is created
 * the first time getTranslation asks for it. createReader catches every exception and returns a
 * reader from createFallbackReader instead, so lookups do not fail on missing or broken files.
 * shutdown stops the service, closes and drops every cached reader, and releases all mapped
 * resources.
 */
package kd.bos.i18n.core.multilang.binarysearch;

import java.io.File;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinarySearchMMapFormBinaryI18nManager {
    private final BinarySearchReloadService reloadService;
    private static final Logger log = LoggerFactory.getLogger(BinarySearchMMapFormBinaryI18nManager.class);

    private final String binBaseDir;
    private final String jarBasePath;

    /**
     * The reload service holds this same map instance, so its changes and the manager's puts act
     * on one shared cache.
     */
    private final Map<String, BinarySearchMMapFormBinaryI18nReader> readerCache;

    public BinarySearchMMapFormBinaryI18nManager(String binBaseDir, String jarBasePath) {
        this.binBaseDir = binBaseDir;
        this.jarBasePath = jarBasePath;
        this.readerCache = new ConcurrentHashMap<>();
        this.reloadService =  new BinarySearchReloadService(readerCache, 30L);

        this.reloadService.start();

        File dir = new File(binBaseDir);
        if (dir.exists() && dir.isDirectory()) {
            // Only top-level files ending in ".bin" are considered.
            File[] files = dir.listFiles(f -> f != null && f.getName().endsWith(".bin"));
            if (files != null) {
                for (File binFile : files) {
                    String name = binFile.getName();
                    int idx = name.indexOf("-meta-resource-");
                    if (idx > 0) {
                        String appName = name.substring(0, idx);
                        // For "app-meta-resource-en_US.bin" the cache key becomes "app::en_US".
                        String locale = name.substring(idx + "-meta-resource-".length(), name.length() - ".bin".length());
                        String cacheKey = appName + "::" + locale;
                        try {
                            BinarySearchMMapFormBinaryI18nReader reader = createReader(cacheKey);
                            readerCache.put(cacheKey, reader);
                        } catch (Exception e) {
                            // A failed preload leaves the key out of the cache, so getTranslation
                            // creates the reader later.
                            log.warn("Failed to preload reader for key {} (will be lazy loaded)", cacheKey, e);
                        }
                    }
                }
            }
        }
    }

    private BinarySearchMMapFormBinaryI18nReader createReader(String cacheKey) {
        try {
            // The limit of 2 keeps everything after the first "::" as the locale, so "app::a::b"
            // gives locale "a::b". A key with no "::" gives one part and falls back.
            String[] parts = cacheKey.split("::", 2);
            if (parts.length != 2) {
                log.warn("Invalid cacheKey format, using empty fallback: {}", cacheKey);
                return BinarySearchMMapFormBinaryI18nReader.createFallbackReader("N/A", "N/A", "N/A", "N/A");
            }

            String appName = parts[0];
            String locale = parts[1];

            String binFileName = appName + "-meta-resource-" + locale + ".bin";
            String binPath = Paths.get(binBaseDir, binFileName).toString();
            String jarFileName = appName + "-meta-resource-" + locale + ".jar";
            String jarPath = Paths.get(jarBasePath, jarFileName).toString();

            // The fallback is used only when the .bin file is missing but the JAR exists. If both
            // are missing, create is still called with both paths.
            if (!Paths.get(binBaseDir, binFileName).toFile().exists() && Paths.get(jarBasePath, jarFileName).toFile().exists()) {
                return BinarySearchMMapFormBinaryI18nReader.createFallbackReader(binPath, jarPath, appName, locale);
            }

            return BinarySearchMMapFormBinaryI18nReader.create(binPath, jarPath, appName, locale);
        } catch (Exception e) {
            log.error("Exception occurred while creating reader (falling back to empty reader): {}", cacheKey, e);
            return BinarySearchMMapFormBinaryI18nReader.createFallbackReader("N/A", "N/A", "N/A", "N/A");
        }
    }

    /**
     * The key is looked up unchanged. formId is used only in the null check and in logging, so
     * callers pass the full key, such as "f1.title".
     */
    public String getTranslation(String appName, String formId, String locale, String key) {
        if (appName == null || formId == null || locale == null || key == null) {
            return null;
        }

        String cacheKey = appName + "::" + locale;
        try {
            BinarySearchMMapFormBinaryI18nReader reader = readerCache.get(cacheKey);
            // A missing reader is built on demand and cached, and fallback readers are cached too.
            if (reader == null) {
                reader = readerCache.computeIfAbsent(cacheKey, this::createReader);
            }

            return reader.getValue(key);
        } catch (Exception e) {
            log.error("Unexpected exception occurred while retrieving translation (should have been handled by fallback): app={}, form={}, locale={}, key={}", appName, formId, locale, key, e);
            return null;
        }
    }

    /**
     * The count includes fallback readers.
     */
    public int getTotalReaders() {
        return readerCache.size();
    }

    public void shutdown() {
        log.info("Manager Shutdown: Stopping hot reload service and releasing MMap resources...");
        // The service is stopped before the readers are closed. After the map is cleared, a later
        // getTranslation would build new readers.
        reloadService.stop();
        readerCache.values().forEach(BinarySearchMMapFormBinaryI18nReader::close);
        readerCache.clear();

        // Releases mapped resources across all readers through a static call, not only those still
        // cached.
        BinarySearchMMapFormBinaryI18nReader.releaseAllMappedResources();
        log.info("MMap resources and cache cleared.");
    }
}
