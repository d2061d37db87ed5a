/*
 * Serves translated strings for one app, form and locale, reading them from a memory-mapped binary
 * file when it exists and starts with the expected header value, and otherwise from properties
 * entries inside a jar. The first call to getValue, getKeySet or isBinaryMode runs initialize,
 * which picks the mode once and stores the header fields in volatile state that later calls read.
 * reloadIfModified can map a newer file at any time, replacing the buffer, offsets and mode and
 * resetting the access counters. Static maps share file-existence results and mapped buffers among
 * all instances, keyed by path.
 */
package kd.bos.i18n.core.multilang;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mmap bin 文件读取器
 * 支持自动检测文件更新并热重载
 */
public class MMapFormBinaryI18nReader {

    private static final Logger log = LoggerFactory.getLogger(MMapFormBinaryI18nReader.class);

    private final String binFilePath;
    private final String fallbackJarPath;
    private final String appName, formId, locale;
    private final AtomicInteger accessCount = new AtomicInteger(0);
    // 键访问计数 - 用于暖字符串池
    private final Map<String, AtomicInteger> keyAccessCount = new ConcurrentHashMap<>();
    // 文件修改时间追踪
    private volatile long loadedMtime = -1;
    /**
     * Guards the lazy load; both initialize and doReload set it, so a successful reload before the
     * first lookup makes initialize do nothing.
     */
    private volatile boolean initialized = false;

    // 核心组件
    private volatile MappedByteBuffer buffer;
    private volatile Map<String, String> fallbackProps;
    /**
     * True when lookups go through buffer and the header offsets; false when they go through
     * fallbackProps.
     */
    private volatile boolean binaryMode;
    private volatile FileChannel channel;

    // 二进制格式参数
    private volatile int entryCount = 0;
    /**
     * Header layout, all little-endian ints: bytes 0-3 hold the header value, 4-7 the entry count,
     * 8-11 the index start and 12-15 the base that key and value offsets are added to.
     */
    private volatile int indexOffset = 0;
    private volatile int dataOffset = 0;

    // 临时字节缓冲区 - 线程局部变量减少GC
    private static final ThreadLocal<byte[]> TEMP_BYTES = ThreadLocal.withInitial(() -> new byte[512]);

    // 热点key内部化阈值
    private static final int POOL_THRESHOLD = 3;

    // 文件存在性缓存 - 避免频繁的文件系统调用
    private static final Map<String, Boolean> FILE_EXISTS_CACHE = new ConcurrentHashMap<>();
    /**
     * Milliseconds a cached exists() result is trusted; a file created or deleted is noticed at
     * most this long after the last real check.
     */
    private static final long FILE_CACHE_TTL = 5000; // 5秒缓存
    private static final Map<String, Long> FILE_CACHE_TIMESTAMP = new ConcurrentHashMap<>();

    // 二进制索引条目（16字节）
    private static class EntryMeta {
        /**
         * Absolute position in buffer, with dataOffset already added, so getValue can read from it
         * directly.
         */
        final int valOffset;
        final int valLength;

        EntryMeta(int valOffset, int valLength) {
            this.valOffset = valOffset;
            this.valLength = valLength;
        }
    }

    public MMapFormBinaryI18nReader(String binFilePath, String fallbackJarPath, String appName, String formId, String locale) {
        this.binFilePath = binFilePath;
        this.fallbackJarPath = fallbackJarPath;
        this.appName = appName;
        this.formId = formId;
        this.locale = locale;
    }

    /**
     * 检查文件是否存在（带缓存）
     */
    private boolean isFileExistsCached(String filePath) {
        long currentTime = System.currentTimeMillis();
        Long cacheTime = FILE_CACHE_TIMESTAMP.get(filePath);
        
        // Example: a check stored at time 1000 answers calls up to 5999 from the cache, and a call
        // at 6000 checks the disk again.
        if (cacheTime != null && (currentTime - cacheTime) < FILE_CACHE_TTL) {
            Boolean cached = FILE_EXISTS_CACHE.get(filePath);
            if (cached != null) {
                return cached;
            }
        }
        
        // 缓存未命中或过期，重新检查
        File file = new File(filePath);
        boolean exists = file.exists();
        FILE_EXISTS_CACHE.put(filePath, exists);
        // The timestamp is taken after the exists() call, so the 5-second window starts when the
        // result was actually known.
        FILE_CACHE_TIMESTAMP.put(filePath, System.currentTimeMillis());
        return exists;
    }

    /**
     * 检查文件修改时间，如有更新则重新加载
     * 
     * @return true 如果已重新加载
     */
    public boolean reloadIfModified() {
        if (!isFileExistsCached(binFilePath)) {
            return false;
        }

        File binFile = new File(binFilePath);
        long currentMtime = binFile.lastModified();

        // 只有在文件被修改时才重载
        if (currentMtime > loadedMtime) {
            // loadedMtime is -1 in fallback mode, so any existing file with a later modification
            // time switches a fallback reader to binary mode here.
            return doReload(currentMtime);
        }
        return false;
    }

    /**
     * 执行重新加载
     */
    private synchronized boolean doReload(long newMtime) {
        // 关闭旧的文件通道
        if (channel != null) {
            try {
                // The previous channel is closed before the new file is checked, and this happens
                // whether or not the new file turns out to be usable.
                channel.close();
            } catch (IOException e) {
                // ignore
            }
        }

        RandomAccessFile raf = null;
        try {
            File binFile = new File(binFilePath);
            // A file shorter than the 16-byte header cannot hold the four header ints, so it is
            // rejected before mapping.
            if (!binFile.exists() || binFile.length() < 16) {
                return false;
            }

            raf = new RandomAccessFile(binFile, "r");
            FileChannel newChannel = raf.getChannel();
            // The whole file is mapped directly, not through SIMPLE_CACHE, so the shared cache
            // entry for this path is left as it was.
            MappedByteBuffer newBuffer = newChannel.map(FileChannel.MapMode.READ_ONLY, 0, newChannel.size());
            // Header and index ints are written little-endian; without this call the buffer would
            // read them big-endian.
            newBuffer.order(ByteOrder.LITTLE_ENDIAN);

            int magic = newBuffer.getInt(0);
            // Files whose first int differs are rejected and the current state is kept.
            if (magic != BinaryFormatUtils.MAGIC_NUMBER) {
                raf.close();
                return false;
            }

            // 更新内部状态
            this.entryCount = newBuffer.getInt(4);
            this.indexOffset = newBuffer.getInt(8);
            this.dataOffset = newBuffer.getInt(12);
            this.buffer = newBuffer;
            this.channel = newChannel;
            // Dropping the properties map marks the switch to binary mode; a reload never returns
            // a reader to fallback mode.
            this.fallbackProps = null;
            this.binaryMode = true;
            this.loadedMtime = newMtime;
            this.initialized = true;

            // 重置计数器
            this.accessCount.set(0);
            // Clearing the per-key counts means every key needs POOL_THRESHOLD further lookups
            // before its values are pooled again.
            this.keyAccessCount.clear();

            return true;
        } catch (Exception e) {
            // Only the message is logged and false returned, so a failed reload leaves the other
            // fields as they were before this call.
            log.error("Failed to reload bin file: " + binFilePath + " - " + e.getMessage());
            if (raf != null) {
                try { raf.close(); } catch (IOException ignored) {
                    // ignore
                }
            }
            return false;
        }
    }

    // 全局Buffer缓存 - 避免重复创建
    private static final Map<String, MMapCacheEntry> BUFFER_CACHE = new ConcurrentHashMap<>();
    private static final AtomicInteger cacheHits = new AtomicInteger(0);
    private static final AtomicInteger cacheMisses = new AtomicInteger(0);

    // 缓存条目类
    private static class MMapCacheEntry {
        final MappedByteBuffer buffer;
        final long fileSize;
        final long lastModified;

        MMapCacheEntry(MappedByteBuffer buffer, long fileSize, long lastModified) {
            this.buffer = buffer;
            this.fileSize = fileSize;
            this.lastModified = lastModified;
        }

        boolean isValid(String filePath) {
            File file = new File(filePath);
            return file.exists()
                    && file.lastModified() == lastModified
                    && file.length() == fileSize;
        }
    }
    
    // 简化缓存管理 - 直接使用ConcurrentHashMap
    private static final Map<String, MMapCacheEntry> SIMPLE_CACHE = new ConcurrentHashMap<>();
    private static final AtomicInteger CACHE_HITS = new AtomicInteger(0);
    private static final AtomicInteger CACHE_MISSES = new AtomicInteger(0);
    
    /**
     * 获取缓存的MappedByteBuffer
     */
    private MappedByteBuffer getCachedBuffer(String filePath) throws IOException {
        // 尝试从简单缓存获取
        MMapCacheEntry cached = SIMPLE_CACHE.get(filePath);
        // Entries are keyed by path and reused only while the file keeps the size and
        // modification time it had when mapped; a rewritten file is mapped again.
        if (cached != null && cached.isValid(filePath)) {
            CACHE_HITS.incrementAndGet();
            return cached.buffer;
        }
        
        // 缓存未命中，创建新的Mapped Buffer
        CACHE_MISSES.incrementAndGet();
        
        File file = new File(filePath);
        // Missing or too-short files give null, which sends initialize into fallback mode.
        if (file.exists() && file.length() >= 16) {
            long lastModified = file.lastModified();
            // The mapping stays valid after the file is closed.
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                FileChannel channel = raf.getChannel();
                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                buffer.order(ByteOrder.LITTLE_ENDIAN);
            
                // 验证魔数
                int magic = buffer.getInt(0);
                // Only mappings with the expected header value are cached; others are closed and null
                // is returned.
                if (magic == BinaryFormatUtils.MAGIC_NUMBER) {
                    // 加入简单缓存
                    SIMPLE_CACHE.put(filePath, new MMapCacheEntry(buffer, channel.size(), lastModified));
                
                    // 每100次未命中计算一次命中率
                    if (CACHE_MISSES.get() % 100 == 0) {
                        int hits = CACHE_HITS.get();
                        int misses = CACHE_MISSES.get();
                        double hitRate = (double) hits / (hits + misses) * 100;
                    }
                
                    return buffer;
                } else {
                    channel.close();
                    raf.close();
                }
            }
        }
        
        return null;
    }

    /**
     * 初始化 - 懒加载，仅在首次访问时触发
     */
    private void initialize() throws IOException {
        // Double-checked locking: the unsynchronized check is cheap after the first load, and the
        // second check inside the lock stops two threads from both loading.
        if (initialized) return;

        synchronized (this) {
            if (initialized) return;

            // 优先加载二进制文件
            buffer = getCachedBuffer(binFilePath);

            // In binary mode the channel stays as it was, since getCachedBuffer keeps its own;
            // only doReload assigns channel.
            if (buffer != null) {
                // 读取头部
                entryCount = buffer.getInt(4);
                indexOffset = buffer.getInt(8);
                dataOffset = buffer.getInt(12);
                fallbackProps = null;
                binaryMode = true;
                // Recording the file time makes reloadIfModified reload only when the file becomes
                // newer than this mapping.
                loadedMtime = new File(binFilePath).lastModified();
                initialized = true;
            } else {
                // 降级方案：从 jar 读取 properties
                buffer = null;
                channel = null;
                fallbackProps = loadFallbackFromJar();
                binaryMode = false;
                // 降级模式下不记录修改时间
                loadedMtime = -1;
                initialized = true;
            }
        }
    }

    public void close() {
        // Only a channel opened by doReload is closed here; buffers held in SIMPLE_CACHE stay
        // mapped.
        if (channel != null) {
            try { channel.close(); } catch (IOException e) {
                // ignore
            }
        }
    }
    
    /**
     * 获取缓存统计信息
     */
    public static Map<String, Object> getCacheStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("cacheSize", SIMPLE_CACHE.size());
        stats.put("cacheHits", CACHE_HITS.get());
        stats.put("cacheMisses", CACHE_MISSES.get());
        int totalRequests = CACHE_HITS.get() + CACHE_MISSES.get();
        // Example: 3 hits and 1 miss give the text 75.0%.
        stats.put("hitRate", totalRequests > 0 ? 
            String.format("%.1f%%", (double) CACHE_HITS.get() / totalRequests * 100) : "0%");
        return stats;
    }
    
    /**
     * 清理缓存
     */
    public static void clearCache() {
        // Readers that already took a buffer keep it; only later initializations map the file
        // again.
        SIMPLE_CACHE.clear();
        CACHE_HITS.set(0);
        CACHE_MISSES.set(0);
    }

    /**
     * 获取翻译值 - 热点路径，极度优化
     */
    public synchronized String getValue(String key) {
        // A null key returns null before any loading or counting happens.
        if (key == null) return null;

        // 懒加载触发
        try {
            initialize();
        } catch (IOException e) {
            // An IOException leaves initialized false, so the next call tries to load again.
            return null;
        }

        accessCount.incrementAndGet();

        // 记录键访问次数
        AtomicInteger keyCount = keyAccessCount.computeIfAbsent(key, k -> new AtomicInteger(0));
        // Every distinct key asked for gets a counter, including keys that are not found, and the
        // map is emptied only by doReload.
        int currentKeyAccess = keyCount.incrementAndGet();

        if (binaryMode) {
            // 二进制模式 - 使用高效的字节比较查找
            EntryMeta meta = findEntryByKeyBytes(key);
            // Keys absent from the index give null; no fallback lookup is made in binary mode.
            if (meta == null) return null;

            byte[] valBytes = new byte[meta.valLength];
            for (int i = 0; i < meta.valLength; i++) {
                valBytes[i] = buffer.get(meta.valOffset + i);
            }
            String rawValue = new String(valBytes, StandardCharsets.UTF_8);
            
            // 热key自动内部化
            if (currentKeyAccess >= POOL_THRESHOLD) {
                // Example: the first two lookups of a key return the freshly decoded string, and
                // the third and later ones pass it through StringPools.internValue.
                return StringPools.internValue(rawValue);
            }
            return rawValue;
        } else {
            // fallback 模式 - 普通 Map 查找
            String value = fallbackProps != null ? fallbackProps.get(key) : null;
            
            // 热key自动内部化
            if (value != null && currentKeyAccess >= POOL_THRESHOLD) {
                // Same threshold as binary mode; a missing value is returned as null without going
                // through the pool.
                return StringPools.internValue(value);
            }
            return value;
        }
    }

    /**
     * 二进制查找：使用线程局部字节数组，避免String创建
     */
    private EntryMeta findEntryByKeyBytes(String targetKey) {
        byte[] targetBytes = targetKey.getBytes(StandardCharsets.UTF_8);
        byte[] temp = TEMP_BYTES.get();

        // 确保临时数组足够大
        if (temp.length < targetBytes.length) {
            // Example: a 600-byte key grows the thread's array to 1200 bytes, while a 300-byte key
            // reuses the default 512 bytes.
            temp = new byte[Math.max(targetBytes.length * 2, 512)];
            TEMP_BYTES.set(temp);
        }

        // Linear scan over all index entries in file order, so lookup cost grows with entryCount
        // and the first matching key wins.
        for (int i = 0; i < entryCount; i++) {
            // Each index entry is four ints: key offset, key length, value offset, value length;
            // entry 3 with indexOffset 16 starts at byte 64.
            int pos = indexOffset + i * 16;

            // 读取索引条目
            int keyOffset = buffer.getInt(pos);
            int keyLength = buffer.getInt(pos + 4);
            int valOffset = buffer.getInt(pos + 8);
            int valLength = buffer.getInt(pos + 12);

            // 快速长度检查
            if (targetBytes.length == keyLength) {
                // 逐字节比较
                int actualKeyOffset = dataOffset + keyOffset;
                // Key bytes are read only when the lengths match, so most entries cost just the
                // four int reads.
                for (int j = 0; j < keyLength; j++) {
                    temp[j] = buffer.get(actualKeyOffset + j);
                }

                // 比较字节
                boolean match = true;
                for (int j = 0; j < keyLength; j++) {
                    if (temp[j] != targetBytes[j]) {
                        match = false;
                        break;
                    }
                }

                if (match) {
                    // 记录访问计数 - 用于暖字符串池
                    AtomicInteger count = keyAccessCount.get(targetKey);
                    // getValue has already counted this lookup, so the key itself goes to
                    // StringPools.intern from its third lookup on.
                    if (count.get() >= POOL_THRESHOLD) {
                        StringPools.intern(targetKey);
                    }
                    // The stored value offset is relative to dataOffset; adding it here lets
                    // getValue read the bytes without knowing the header.
                    return new EntryMeta(dataOffset + valOffset, valLength);
                }
            }
        }

        return null;
    }

    private String readStringFromBuffer(int offset, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = buffer.get(offset + i);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 读取 key 从二进制 buffer（用于 getKeySet）
     */
    private String readKeyFromBuffer(int keyOffset, int keyLength) {
        // Callers pass an absolute position, that is dataOffset plus the stored key offset.
        byte[] bytes = new byte[keyLength];
        for (int i = 0; i < keyLength; i++) {
            bytes[i] = buffer.get(keyOffset + i);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private Map<String, String> loadFallbackFromJar() throws IOException {
        Map<String, String> map = new HashMap<>();
        try (JarFile jar = new JarFile(fallbackJarPath)) {
            // 尝试精确匹配
            JarEntry entry = jar.getJarEntry("resources/" + formId + ".properties");
            if (entry != null) {
                loadProps(map, jar.getInputStream(entry));
                return map;
            }
            // 尝试语言回退
            entry = jar.getJarEntry("resources/" + appName + "_" + locale + ".properties");
            if (entry != null) {
                Properties p = new Properties();
                p.load(new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8));
                for (Enumeration<?> propertyNames = p.propertyNames(); propertyNames.hasMoreElements(); ) {
                    String k = (String) propertyNames.nextElement();
                    if (k.startsWith(formId + ".")) {
                        String value = p.getProperty(k);
                        map.put(k, value != null ? value : "");
                    }
                }
            }
        } catch (IOException e) {
            // Errors are logged rather than thrown, so initialize still finishes in fallback mode,
            // possibly with an empty map.
            log.error("Failed to load fallback from jar: " + fallbackJarPath + " - " + e.getMessage());
        }
        return map;
    }

    /**
     * Values are read as UTF-8 text; a null value is stored as an empty string so every listed key
     * maps to a non-null value.
     */
    private void loadProps(Map<String, String> map, InputStream is) throws IOException {
        Properties p = new Properties();
        p.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        for (String k : p.stringPropertyNames()) {
            String value = p.getProperty(k);
            map.put(k, value != null ? value : "");
        }
    }

    public synchronized Set<String> getKeySet() {
        try {
            initialize();
            if (binaryMode) {
                // Keys are decoded again on every call, and duplicate keys in the file collapse
                // into one entry.
                Set<String> keys = new HashSet<>(entryCount);
                for (int i = 0; i < entryCount; i++) {
                    int pos = indexOffset + i * 16;
                    int keyOffset = buffer.getInt(pos);
                    int keyLength = buffer.getInt(pos + 4);
                    String key = readKeyFromBuffer(dataOffset + keyOffset, keyLength);
                    keys.add(key);
                }
                return keys;
            } else {
                // Fallback mode returns the key view of the internal map itself, not a copy.
                return fallbackProps != null ? fallbackProps.keySet() : Collections.emptySet();
            }
        } catch (IOException e) {
            return Collections.emptySet();
        }
    }

    public boolean isBinaryMode() {
        try {
            initialize();
            return binaryMode;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 获取访问统计信息
     */
    public Map<String, Object> getAccessStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalAccess", accessCount.get());
        // The copy is shallow: it holds the same AtomicInteger objects, so its counts keep
        // changing with later lookups.
        stats.put("keyAccess", new HashMap<>(keyAccessCount));
        stats.put("binaryMode", binaryMode);
        stats.put("entryCount", entryCount);
        return stats;
    }
    
    /**
     * 清理文件缓存
     */
    public static void clearFileCache() {
        // Affects every instance, since these maps are static; the next check of each path goes to
        // the file system.
        FILE_EXISTS_CACHE.clear();
        FILE_CACHE_TIMESTAMP.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // close runs during finalization, so a reload channel is closed even if close was
            // never called.
            close();
        } finally {
            super.finalize();
        }
    }
}
