/*
 * Serves translations from one .bin file per application and locale under a data directory. Each
 * file is opened lazily through a VersionedBinaryI18nReader that is cached for later lookups, and
 * every value returned passes through a static pool shared by all managers.
 */
package kd.bos.i18n.core.multilang;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;

public class VersionedBinaryI18nManager {
    
    private final String dataDir;
    
    private final ConcurrentHashMap<String, VersionedBinaryI18nReader> readerCache = 
        new ConcurrentHashMap<>();
    
    private static final ConcurrentHashMap<String, String> STRING_POOL = 
        new ConcurrentHashMap<>();

    /**
     * Fails fast when the directory is absent, so lookups can assume it existed at construction.
     */
    public VersionedBinaryI18nManager(String dataDir) {
        this.dataDir = dataDir;

        Path dir = Paths.get(dataDir);
        if (!Files.exists(dir) || !Files.isDirectory(dir)) {
            throw new IllegalArgumentException("Data dir not found: " + dataDir);
        }
    }

    public String getTranslation(String appName, String locale, String key) {
        if (appName == null || locale == null || key == null) {
            return null;
        }

        // For example, app "crm" with locale "zh_CN" gives "crm_zh_CN" and the file
        // dataDir/crm_zh_CN.bin.
        String cacheKey = appName + "_" + locale;

        // When the function returns null, computeIfAbsent stores nothing, so a missing or
        // unreadable file is tried again on the next lookup.
        VersionedBinaryI18nReader reader = readerCache.computeIfAbsent(cacheKey, k -> {
            String filePath = dataDir + "/" + k + ".bin";

            if (!Files.exists(Paths.get(filePath))) {
                return null;
            }
            
            try {

                return new VersionedBinaryI18nReader(filePath);
                
            } catch (IOException e) {
                return null;
            }
        });
        
        if (reader == null) {
            return null;
        }

        String value = reader.getValue(key);

        return value != null ? STRING_POOL.computeIfAbsent(value, k -> k) : null;
    }

    /**
     * Counts only files whose readers opened successfully.
     */
    public int getTotalFiles() {
        return readerCache.size();
    }

    public int getStringPoolSize() {
        return STRING_POOL.size();
    }

}
