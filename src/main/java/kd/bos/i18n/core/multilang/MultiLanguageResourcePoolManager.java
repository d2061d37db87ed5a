/*
 * Serves translations for an application and locale from jars in a base directory, caching one
 * merged key-to-value map per application-locale pair. Each loaded key and value is routed through
 * a static string pool, so equal text from different jars shares one String instance. Lookups read
 * a cached map without locking while the jar's modification time matches; otherwise the write lock
 * is taken and the jar is reparsed. With eviction enabled, totalMemoryBytes sums a flat per-entry
 * estimate, and evictLRU removes the least recently accessed maps before an insert would pass the
 * threshold.
 */
package kd.bos.i18n.core.multilang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class MultiLanguageResourcePoolManager {
    /**
     * Number of entries evictLRU is asked to remove each time an insert would push the estimate
     * over the threshold.
     */
    private static final int EVICT_COUNT = 3;

    /**
     * Keys have the form appName-locale. Puts and removes on this map happen only under the write
     * lock.
     */
    private final ConcurrentHashMap<String, ResourceCache> resourceMap = new ConcurrentHashMap<>();
    private final String jarBasePath;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final boolean enableEviction;
    private final long memoryThresholdBytes;
    /**
     * Sum of estimateMemoryUsage for cached entries. It is maintained only with eviction enabled
     * and stays 0 otherwise.
     */
    private final AtomicLong totalMemoryBytes = new AtomicLong(0L);

    // 字符串常量池
    private static class StringPool {
        /**
         * Static, so every instance of this manager shares it. The string is held weakly, as key
         * and as value, so it leaves the pool once no cached map holds it, e.g. after eviction.
         */
        private static final Map<String, WeakReference<String>> POOL = new WeakHashMap<>();
        
        /**
         * The string is stored as its own value, so the first instance seen with a given content
         * becomes canonical and later equal strings return it while it is in use. Null and empty
         * strings are returned unchanged and never stored.
         */
        public static String intern(String s) {
            if (s == null || s.isEmpty()) {
                return s;
            }
            synchronized (POOL) {
                WeakReference<String> ref = POOL.get(s);
                String pooled = ref != null ? ref.get() : null;
                if (pooled == null) {
                    pooled = s;
                    POOL.put(s, new WeakReference<>(s));
                }
                return pooled;
            }
        }
        
        public static int size() {
            synchronized (POOL) {
                return POOL.size();
            }
        }
    }

    public MultiLanguageResourcePoolManager(String jarBasePath, boolean enableEviction, int memoryThresholdMB) {
        this.jarBasePath = jarBasePath;
        this.enableEviction = enableEviction;
        if (enableEviction) {
            if (memoryThresholdMB <= 0) {
                throw new IllegalArgumentException("memoryThresholdMB must be > 0 when eviction is enabled");
            }
            // Long constants prevent int overflow: 4096 MB becomes 4,294,967,296 bytes.
            this.memoryThresholdBytes = memoryThresholdMB * 1024L * 1024L;
        } else {
            this.memoryThresholdBytes = -1; // 禁用淘汰时不检查阈值
        }

        if (!Files.exists(Paths.get(jarBasePath))) {
            throw new IllegalArgumentException("Jar base path does not exist: " + jarBasePath);
        }
        // Sets a JVM-wide property, so the most recently constructed instance determines its
        // value.
        System.setProperty("jar.base.path", jarBasePath);
    }

    /**
     * Returns null for any null argument, a missing or unreadable jar, or a key the jar lacks. A
     * still-valid cached map answers directly; otherwise the jar is reloaded and replaces the
     * cached map.
     */
    public String getTranslation(String appName, String locale, String key) {
        if (appName == null || locale == null || key == null) {
            return null;
        }
        String cacheKey = buildCacheKey(appName, locale);

        // 尝试无锁命中缓存
        ResourceCache cache = resourceMap.get(cacheKey);
        // isValid compares the jar's modification time with the time recorded at load, and on a
        // match it refreshes the LRU access time.
        if (cache != null && cache.isValid()) {
            String value = cache.getResourceMap().get(key);
            // A null may mean only that the key is absent, so control falls through to the locked
            // path.
            if (value != null) {
                return value;
            }
        }

        // 缓存未命中/失效，获取写锁加载
        lock.writeLock().lock();
        try {
            // 双重检查
            cache = resourceMap.get(cacheKey);
            // Re-reading under the lock skips a parse another thread has just done. A valid map
            // without the key returns null here without reloading.
            if (cache != null && cache.isValid()) {
                return cache.getResourceMap().get(key);
            }

            // 加载新资源
            ResourceCache newCache = loadResourceFromJar(appName, locale);
            // The jar is gone or unreadable, so the stale entry and its counted size are both
            // removed.
            if (newCache == null) {
                ResourceCache removed = resourceMap.remove(cacheKey);
                if (removed != null && enableEviction) {
                    totalMemoryBytes.addAndGet(-removed.estimateMemoryUsage());
                }
                return null;
            }

            // 如果未启用淘汰，直接放入缓存（无内存限制）
            if (!enableEviction) {
                resourceMap.put(cacheKey, newCache);
                return newCache.getResourceMap().get(key);
            }

            // 启用淘汰：检查内存阈值
            long newCacheMemory = newCache.estimateMemoryUsage();
            // Evaluated once per insert, and evictLRU removes at most EVICT_COUNT entries, so the
            // total may remain above the threshold afterwards.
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
        // For example, "crm" and "zh_CN" map to crm-meta-resource-zh_CN.jar under jarBasePath.
        String jarFileName = String.format("%s-meta-resource-%s.jar", appName, locale);
        Path jarPath = Paths.get(jarBasePath, jarFileName);

        if (!Files.exists(jarPath)) {
            return null;
        }

        try {
            // Captured before parsing so that isValid can later detect any rewrite of the jar.
            long lastModified = Files.getLastModifiedTime(jarPath).toMillis();
            Map<String, String> resourceMap = new ConcurrentHashMap<>();

            try (JarFile jarFile = new JarFile(jarPath.toFile())) {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    // All .properties entries in the jar feed one map, and a key defined in
                    // several files keeps the last value enumerated.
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
            // Copying happens only after a successful load, so a failing file contributes nothing.
            props.load(new InputStreamReader(is, "UTF-8"));
            props.forEach((k, v) -> {
                if (k instanceof String && v instanceof String) {
                    // Interning means a key such as "btn.ok" that appears in many jars points to
                    // one shared String object.
                    String key = StringPool.intern((String) k);
                    String value = StringPool.intern((String) v);
                    resourceMap.put(key, value);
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
        entries.sort(Comparator.comparingLong(e -> e.getValue().getLastAccessTime()));

        int evicted = 0;
        long removedMemory = 0;
        for (Map.Entry<String, ResourceCache> entry : entries) {
            if (evicted >= count) {
                break;
            }
            String key = entry.getKey();
            ResourceCache cache = entry.getValue();
            // Removes the entry only if the key still maps to this exact cache object, and counts
            // its size only in that case.
            if (resourceMap.remove(key, cache)) {
                removedMemory += cache.estimateMemoryUsage();
                evicted++;
            }
        }
        totalMemoryBytes.addAndGet(-removedMemory);
    }

    // 监控方法
    public long getCurrentMemoryUsageBytes() {
        // Returns -1 when eviction is disabled, because no total is kept then.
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
    
    /**
     * Counts distinct pooled strings across all instances, not just this one.
     */
    public int getStringPoolSize() {
        return StringPool.size();
    }

    // 内部缓存类
    class ResourceCache {
        /**
         * Jar modification time at load. A mismatch with the current time makes isValid return
         * false.
         */
        private final long jarLastModified;
        private final String jarPath;
        private final Map<String, String> resourceMap;
        /**
         * Volatile because lock-free lookups write it while evictLRU reads it.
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
            // Each read of the map counts as an access for LRU ordering.
            this.lastAccessTime = System.currentTimeMillis();
            return resourceMap;
        }

        public long getLastAccessTime() {
            return lastAccessTime;
        }

        /**
         * Since strings are pooled, only a flat per-entry cost is counted, regardless of string
         * lengths. For example, 500 entries give 128 + 500 × 64 = 32,128 bytes.
         */
        public long estimateMemoryUsage() {
            // 粗略估算：基础开销 + 每个条目固定开销（字符串已入池）
            return 128L + resourceMap.size() * 64L;
        }

        private long estimateStringSize(String s) {
            if (s == null) {
                return 0;
            }
            return 24 + s.length() * 2L; // String对象头 + 字符数组开销
        }
    }
}
