/*
 * Deduplicates key and value strings in two static concurrent maps that map each string to itself,
 * so equal strings can share one instance. intern and internValue return the pooled instance when
 * there is one and otherwise add the argument, counting hits and misses for the rate and stats
 * methods. Each pool stops growing once its size reaches its cap; after that, only strings already
 * pooled are shared. reset empties both pools and counters, and estimateMemoryUsage gives a rough
 * byte count from fixed per-object figures.
 */
package kd.bos.i18n.core.multilang.binarysearch;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 双字符串池管理器
 *
 * <p>同时管理键（Key）和值（Value）的字符串池，针对不同使用模式优化：
 * <ul>
 *   <li>Key Pool - 键字符串池，复用相同内容的键</li>
 *   <li>Value Pool - 值字符串池，减少重复值的内存占用</li>
 * </ul>
 */
public class BinarySearchStringPools {

    /**
     * 字符串池开关
     */
    private static final boolean USE_STRING_POOL = true;

    /**
     * Key字符串池：用于存储和重用键字符串
     * 初始容量300万条
     */
    private static final ConcurrentHashMap<String, String> KEY_POOL = new ConcurrentHashMap<>(3_000_000, 0.75f, 32);

    /**
     * Value字符串池：用于存储和重用值字符串
     * 初始容量150万条
     */
    private static final ConcurrentHashMap<String, String> VALUE_POOL = new ConcurrentHashMap<>(1_500_000, 0.75f, 32);

    /**
     * 字符串池的最大容量限制，防止内存无限增长
     */
    private static final int MAX_KEY_POOL_SIZE = 3_000_000;

    /**
     * Value池的最大容量限制
     */
    private static final int MAX_VALUE_POOL_SIZE = 1_500_000;

    /**
     * Key池统计信息
     */
    private static final AtomicLong keyHits = new AtomicLong();
    /**
     * A miss means the string was newly added; lookups made while the pool is full count as
     * neither a hit nor a miss.
     */
    private static final AtomicLong keyMisses = new AtomicLong();

    /**
     * Value池统计信息
     */
    private static final AtomicLong valueHits = new AtomicLong();
    private static final AtomicLong valueMisses = new AtomicLong();

    /**
     * 将键字符串加入字符串池并返回
     *
     * <p>如果字符串池中已存在相同内容的字符串，则返回池中的字符串，否则将新字符串加入池中并返回。
     * 当字符串池达到最大容量时，不再添加新字符串，避免内存无限增长。
     *
     * @param key 要池化的键字符串
     * @return 池化后的字符串实例
     */
    public static String intern(String key) {
        if (key == null) {
            return null;
        }

        // 检查池是否已满
        if (KEY_POOL.size() >= MAX_KEY_POOL_SIZE) {
            // When the pool is full, an existing instance is still returned but neither counter
            // changes, and new strings come back unpooled.
            return KEY_POOL.getOrDefault(key, key);
        }

        // 尝试将字符串放入池中，如果已存在则返回已存在的字符串
        String existingKey = KEY_POOL.putIfAbsent(key, key);
        // putIfAbsent is atomic, so two threads interning equal strings get back the same
        // instance.
        if (existingKey != null) {
            // 池中已存在相同字符串，返回池中的对象
            keyHits.incrementAndGet(); // 统计命中
            return existingKey;
        }

        // 新字符串已放入池中，返回原始字符串
        keyMisses.incrementAndGet(); // 统计未命中
        return key;
    }

    /**
     * 将值字符串加入字符串池并返回
     *
     * <p>Value字符串池，用于多语言资源文件中重复出现的值。
     *
     * @param value 要池化的值字符串
     * @return 池化后的字符串实例
     */
    public static String internValue(String value) {
        if (value == null) {
            return null;
        }

        // 空字符串直接返回，避免不必要的池化
        if (value.isEmpty()) {
            // Empty strings skip both the pool and the counters.
            return "";
        }

        // 检查池是否已满
        if (VALUE_POOL.size() >= MAX_VALUE_POOL_SIZE) {
            return VALUE_POOL.getOrDefault(value, value);
        }

        // 尝试将字符串放入池中，如果已存在则返回已存在的字符串
        String existingValue = VALUE_POOL.putIfAbsent(value, value);
        if (existingValue != null) {
            // 池中已存在相同字符串，返回池中的对象
            valueHits.incrementAndGet(); // 统计命中
            return existingValue;
        }

        // 新字符串已放入池中，返回原始字符串
        valueMisses.incrementAndGet(); // 统计未命中
        return value;
    }

    /**
     * 获取当前Key字符串池的大小
     *
     * @return 字符串池中的键字符串数量
     */
    public static int getKeyPoolSize() {
        return KEY_POOL.size();
    }

    /**
     * 获取当前Value字符串池的大小
     *
     * @return 字符串池中的值字符串数量
     */
    public static int getValuePoolSize() {
        return VALUE_POOL.size();
    }

    /**
     * 获取Key字符串池命中率
     *
     * @return 命中率百分比
     */
    public static double getKeyHitRate() {
        long total = keyHits.get() + keyMisses.get();
        // A percentage: 3 hits and 1 miss give 300.0 / 4 = 75.0; before any call it reports 0.0
        // instead of dividing by zero.
        return total > 0 ? (keyHits.get() * 100.0) / total : 0.0;
    }

    /**
     * 获取Value字符串池命中率
     *
     * @return 命中率百分比
     */
    public static double getValueHitRate() {
        long total = valueHits.get() + valueMisses.get();
        return total > 0 ? (valueHits.get() * 100.0) / total : 0.0;
    }

    /**
     * 获取字符串池统计信息
     *
     * @return 包含池大小和命中率信息的字符串
     */
    public static String getPoolStats() {
        // %,d adds grouping separators, so in a locale that groups with commas a full key pool
        // prints as 3,000,000/3,000,000.
        return String.format("Key Pool: %,d/%,d (Hit Rate: %.1f%%) | Value Pool: %,d/%,d (Hit Rate: %.1f%%)",
                getKeyPoolSize(), MAX_KEY_POOL_SIZE, getKeyHitRate(),
                getValuePoolSize(), MAX_VALUE_POOL_SIZE, getValueHitRate());
    }

    /**
     * 重置所有字符串池
     *
     * <p>清空所有池中的字符串并重置统计信息。
     */
    public static void reset() {
        // The maps and counters are cleared one after another, not as one atomic step.
        KEY_POOL.clear();
        VALUE_POOL.clear();
        keyHits.set(0);
        keyMisses.set(0);
        valueHits.set(0);
        valueMisses.set(0);
    }

    /**
     * 估算字符串池占用的内存
     *
     * <p>估算字符串池中所有字符串占用的内存大小，
     * 包括字符串对象本身和字符数组的大小。
     *
     * @return 估算的内存大小（字节）
     */
    public static long estimateMemoryUsage() {
        long total = 0;

        // Key Pool内存估算
        total += estimateMapMemory(KEY_POOL);

        // Value Pool内存估算
        total += estimateMapMemory(VALUE_POOL);

        return total;
    }

    /**
     * 估算单个字符串池的内存使用量
     *
     * @param pool 要估算的字符串池
     * @return 估算的内存大小（字节）
     */
    private static long estimateMapMemory(ConcurrentHashMap<String, String> pool) {
        if (pool.isEmpty()) {
            return 0;
        }

        // Fixed figures, not measurements: 48 for the map plus 40 for its table, then per entry 32
        // for the node, and 40 plus 16 + 2 bytes per char for each string. A pool holding only
        // "abc" gives 88 + 32 + 40 + 22 = 182.
        long size = 48; // 估算ConcurrentHashMap开销
        
        // 内部数组开销
        size += 40;
        
        // 遍历所有键值对估算大小
        for (String key : pool.keySet()) {
            // 每个Map.Entry开销
            size += 32;
            // String对象开销
            size += 40;
            // 字符数组开销 (每个字符2字节 + 数组对象开销16字节)
            size += 16 + (key.length() * 2L);
            
            // get may return null if another thread removed the key during iteration, and a value
            // that is the key's own instance is already counted; in both cases only the key counts.
            String value = pool.get(key);
            if (value != null && value != key) {
                size += 40; // String对象开销
                size += 16 + (value.length() * 2L); // 字符数组开销
            }
        }
        
        return size;
    }
}
