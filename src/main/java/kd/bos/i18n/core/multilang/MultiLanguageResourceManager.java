/*
 * Serves translations for an application and locale from jars in a base directory, caching one
 * merged key-to-value map per application-locale pair. getTranslation answers from a cached map
 * without locking while the jar's modification time still matches. Otherwise it takes the write
 * lock, reloads the jar through loadResourceFromJar and loadPropertiesFromJarEntry, and replaces
 * the entry. When eviction is enabled, totalMemoryBytes holds the summed size estimates of cached
 * maps, and evictLRU drops the least recently accessed entries before an insert would pass the
 * threshold. Every change to that total happens under the write lock.
 */
package kd.bos.i18n.core.multilang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class MultiLanguageResourceManager {
    /**
     * Number of entries evictLRU is asked to remove each time an insert would push the estimated
     * total over the threshold.
     */
    private static final int EVICT_COUNT = 3;

    /**
     * Keyed by buildCacheKey, for example "crm" and "zh_CN" give "crm-zh_CN". Puts and removes on
     * it happen only while the write lock is held.
     */
    private final ConcurrentHashMap<String, ResourceCache> resourceMap = new ConcurrentHashMap<>();
    private final String jarBasePath;
    /**
     * Only the write lock is ever taken. It serializes loading, replacement and eviction, while
     * the fast path in getTranslation reads without it.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final boolean enableEviction;
    private final long memoryThresholdBytes;
    /**
     * Running sum of estimateMemoryUsage over cached entries. It is adjusted only when eviction is
     * enabled and otherwise stays 0.
     */
    private final AtomicLong totalMemoryBytes = new AtomicLong(0L);

    public MultiLanguageResourceManager(String jarBasePath, boolean enableEviction, int memoryThresholdMB) {
        this.jarBasePath = jarBasePath;
        this.enableEviction = enableEviction;
        if (enableEviction) {
            if (memoryThresholdMB <= 0) {
                throw new IllegalArgumentException("memoryThresholdMB must be > 0 when eviction is enabled");
            }
            // The long constants keep the product in long arithmetic: 4096 MB gives 4,294,967,296
            // bytes, which int arithmetic would overflow, and 64 MB gives 67,108,864.
            this.memoryThresholdBytes = memoryThresholdMB * 1024L * 1024L;
        } else {
            this.memoryThresholdBytes = -1; // 禁用淘汰时不检查阈值
        }

        // The directory is checked only once here; individual jars are looked up on demand, so
        // jars added later are still found.
        if (!Files.exists(Paths.get(jarBasePath))) {
            throw new IllegalArgumentException("Jar base path does not exist: " + jarBasePath);
        }
        // This is a JVM-wide system property, so the most recently constructed instance decides
        // its value.
        System.setProperty("jar.base.path", jarBasePath);
    }

    /**
     * Returns null when any argument is null, when the jar is missing or unreadable, or when the
     * key is not in the jar. A still-valid cached map answers directly; otherwise the jar is
     * parsed again and the new map replaces the old one.
     */
    public String getTranslation(String appName, String locale, String key) {
        if (appName == null || locale == null || key == null) {
            return null;
        }
        String cacheKey = buildCacheKey(appName, locale);

        // 尝试无锁命中缓存
        ResourceCache cache = resourceMap.get(cacheKey);
        // isValid compares the jar's current modification time with the time recorded at load, and
        // on a match it refreshes the entry's access time used for LRU ordering.
        if (cache != null && cache.isValid()) {
            String value = cache.getResourceMap().get(key);
            // A null here may only mean the key is absent, so control falls through to the locked
            // path instead of returning.
            if (value != null) {
                return value;
            }
        }

        // 缓存未命中/失效，获取写锁加载
        lock.writeLock().lock();
        try {
            // 双重检查
            cache = resourceMap.get(cacheKey);
            if (cache != null && cache.isValid()) {
                return cache.getResourceMap().get(key);
            }

            // 加载新资源
            ResourceCache newCache = loadResourceFromJar(appName, locale);
            // The jar vanished or failed to open. Any stale entry is dropped and its estimate
            // subtracted, so the counter keeps matching the map.
            if (newCache == null) {
                ResourceCache removed = resourceMap.remove(cacheKey);
                if (removed != null && enableEviction) {
                    totalMemoryBytes.addAndGet(-removed.estimateMemoryUsage());
                }
                return null;
            }

            // 如果未启用淘汰，直接放入缓存（无内存限制）
            if (!enableEviction) {
                // Nothing is counted without eviction, so the map grows by one entry per distinct
                // application-locale pair.
                resourceMap.put(cacheKey, newCache);
                return newCache.getResourceMap().get(key);
            }

            // 启用淘汰：检查内存阈值
            long newCacheMemory = newCache.estimateMemoryUsage();
            // Checked once per insert, and evictLRU removes at most EVICT_COUNT entries, so the
            // total can still exceed the threshold afterwards. Example: threshold 1,000,000, total
            // 990,000 and a new map of 20,000 give 1,010,000, which triggers eviction.
            if (totalMemoryBytes.get() + newCacheMemory > memoryThresholdBytes) {
                evictLRU(EVICT_COUNT);
            }

            // 处理旧缓存移除（如果存在）
            ResourceCache oldCache = resourceMap.get(cacheKey);
            if (oldCache != null) {
                totalMemoryBytes.addAndGet(-oldCache.estimateMemoryUsage());
            }

            // 更新内存并放入新缓存
            totalMemoryBytes.addAndGet(newCacheMemory);
            resourceMap.put(cacheKey, newCache);
            return newCache.getResourceMap().get(key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private String buildCacheKey(String appName, String locale) {
        return appName + "-" + locale;
    }

    private ResourceCache loadResourceFromJar(String appName, String locale) {
        // For example, "crm" and "zh_CN" resolve to crm-meta-resource-zh_CN.jar directly under
        // jarBasePath.
        String jarFileName = String.format("%s-meta-resource-%s.jar", appName, locale);
        Path jarPath = Paths.get(jarBasePath, jarFileName);

        if (!Files.exists(jarPath)) {
            return null;
        }

        try {
            // Recorded before parsing; isValid later compares the file's current time against this
            // value.
            long lastModified = Files.getLastModifiedTime(jarPath).toMillis();
            Map<String, String> resourceMap = new ConcurrentHashMap<>();

            try (JarFile jarFile = new JarFile(jarPath.toFile())) {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    // Every .properties entry at any depth is merged into one map. When two files
                    // define the same key, the one enumerated later wins.
                    if (!entry.isDirectory() && entry.getName().endsWith(".properties")) {
                        loadPropertiesFromJarEntry(jarFile, entry, resourceMap);
                    }
                }
            }
            return new ResourceCache(jarPath.toString(), lastModified, resourceMap);
        } catch (IOException e) {
            return null;
        }
    }

    private void loadPropertiesFromJarEntry(JarFile jarFile, JarEntry entry, Map<String, String> resourceMap) {
        try (InputStream is = jarFile.getInputStream(entry)) {
            Properties props = new Properties();
            // Decoded as UTF-8 through a Reader rather than the byte-stream overload.
            props.load(new InputStreamReader(is, "UTF-8"));
            // Copying starts only after load succeeds, so a file that fails partway adds none of
            // its keys.
            props.forEach((k, v) -> {
                if (k instanceof String && v instanceof String) {
                    resourceMap.put((String) k, (String) v);
                }
            });
        } catch (IOException e) {
            // 忽略单个文件加载错误
        }
    }

    // LRU淘汰（仅在启用淘汰且调用点已加写锁）
    private void evictLRU(int count) {
        if (count <= 0 || resourceMap.isEmpty()) {
            return;
        }
        if (resourceMap.size() <= count) {
            long totalRemoved = 0;
            for (ResourceCache cache : resourceMap.values()) {
                totalRemoved += cache.estimateMemoryUsage();
            }
            resourceMap.clear();
            totalMemoryBytes.addAndGet(-totalRemoved);
            return;
        }

        List<Map.Entry<String, ResourceCache>> entries = new ArrayList<>(resourceMap.entrySet());
        // Sorts a snapshot of the entries so the least recently accessed come first.
        entries.sort(Comparator.comparingLong(e -> e.getValue().getLastAccessTime()));

        int evicted = 0;
        long removedMemory = 0;
        for (Map.Entry<String, ResourceCache> entry : entries) {
            if (evicted >= count) {
                break;
            }
            String key = entry.getKey();
            ResourceCache cache = entry.getValue();
            // The two-argument remove deletes the mapping only if the key still points to this
            // same cache object.
            if (resourceMap.remove(key, cache)) {
                removedMemory += cache.estimateMemoryUsage();
                evicted++;
            }
        }
        totalMemoryBytes.addAndGet(-removedMemory);
    }

    // 监控方法
    public long getCurrentMemoryUsageBytes() {
        // Returns -1 when eviction is disabled, because the total is not tracked then.
        return enableEviction ? totalMemoryBytes.get() : -1;
    }

    public long getMemoryThresholdBytes() {
        return enableEviction ? memoryThresholdBytes : -1;
    }

    public int getCacheSize() {
        return resourceMap.size();
    }

    public boolean isEvictionEnabled() {
        return enableEviction;
    }

    // 内部缓存类
    class ResourceCache {
        /**
         * Modification time of the jar at load. Any different current time makes isValid report
         * the entry stale.
         */
        private final long jarLastModified;
        private final String jarPath;
        private final Map<String, String> resourceMap;
        /**
         * Volatile because lock-free readers refresh it while evictLRU reads it under the write
         * lock.
         */
        private volatile long lastAccessTime;

        public ResourceCache(String jarPath, long jarLastModified, Map<String, String> resourceMap) {
            this.jarPath = jarPath;
            this.jarLastModified = jarLastModified;
            this.resourceMap = resourceMap;
            this.lastAccessTime = System.currentTimeMillis();
        }

        public boolean isValid() {
            try {
                Path path = Paths.get(jarPath);
                if (!Files.exists(path)) {
                    return false;
                }
                long currentLastModified = Files.getLastModifiedTime(path).toMillis();
                boolean valid = currentLastModified == jarLastModified;
                if (valid) {
                    lastAccessTime = System.currentTimeMillis();
                }
                return valid;
            } catch (IOException e) {
                return false;
            }
        }

        public Map<String, String> getResourceMap() {
            // Every map read counts as an access for LRU ordering.
            this.lastAccessTime = System.currentTimeMillis();
            return resourceMap;
        }

        public long getLastAccessTime() {
            return lastAccessTime;
        }

        /**
         * Returns a rough byte estimate, not a measurement. Example: a 40-character path gives 48
         * + 104 + 16 = 168, and one entry with key "a.b" and value "Hi" adds 30 + 28 + 32 = 90,
         * for a total of 258.
         */
        public long estimateMemoryUsage() {
            long size = 48; // 对象头部等开销估算

            size += estimateStringSize(jarPath); // 字符串长度*2（UTF-16）+ 字符串对象开销
            size += 16; // 两个long字段（8字节*2）

            // Map内存估算
            for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
                size += estimateStringSize(entry.getKey());
                size += estimateStringSize(entry.getValue());
                size += 32; // Map.Entry对象开销
            }
            return size;
        }

        private long estimateStringSize(String s) {
            if (s == null) {
                return 0;
            }
            // For example, a 10-character string counts as 24 + 20 = 44 bytes.
            return 24 + s.length() * 2L; // String对象头 + 字符数组开销
        }
    }
}
