/*
 * Canonicalises strings through two concurrent maps, one for keys and one for values, so that
 * equal strings share a single instance. Hit and miss counters feed the hit-rate and stats
 * methods. Once a pool reaches its cap it stops adding new strings and only hands back instances
 * it already holds. reset empties both pools and zeroes every counter.
 */
package kd.bos.i18n.core.multilang;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class StringPools {

    private static final boolean USE_STRING_POOL = true;
    /**
     * Initial capacities equal the caps below, and the concurrency level is 32.
     */
    private static final ConcurrentHashMap<String, String> KEY_POOL = 
            new ConcurrentHashMap<>(3_000_000, 0.75f, 32);
    private static final ConcurrentHashMap<String, String> VALUE_POOL = 
            new ConcurrentHashMap<>(1_500_000, 0.75f, 32);

    private static final int MAX_KEY_POOL_SIZE = 3_000_000;
    private static final int MAX_VALUE_POOL_SIZE = 1_500_000;

    private static final AtomicLong keyHits = new AtomicLong(0);
    private static final AtomicLong keyMisses = new AtomicLong(0);
    private static final AtomicLong valueHits = new AtomicLong(0);
    private static final AtomicLong valueMisses = new AtomicLong(0);

    public static String intern(String key) {
        if (!USE_STRING_POOL || key == null) {
            return key;
        }
        // Lookups made after the cap is reached leave the hit and miss counters unchanged, so the
        // hit rate reflects only calls made before that point.
        if (KEY_POOL.size() >= MAX_KEY_POOL_SIZE) {
            return KEY_POOL.getOrDefault(key, key);
        }

        // putIfAbsent returns the earlier instance, or null when this call made the given string
        // the canonical one.
        String existing = KEY_POOL.putIfAbsent(key, key);
        if (existing != null) {
            keyHits.incrementAndGet();
            return existing;
        } else {
            keyMisses.incrementAndGet();
            return key;
        }
    }
    
    public static String internValue(String value) {
        if (!USE_STRING_POOL || value == null) {
            return value;
        }
        // An empty value is returned as the literal "" without being pooled or counted.
        if (value.isEmpty()) {
            return "";
        }
        if (VALUE_POOL.size() >= MAX_VALUE_POOL_SIZE) {
            return VALUE_POOL.getOrDefault(value, value);
        }

        String existing = VALUE_POOL.putIfAbsent(value, value);
        if (existing != null) {
            valueHits.incrementAndGet();
            return existing;
        } else {
            valueMisses.incrementAndGet();
            return value;
        }
    }

    public static int getKeyPoolSize() {
        return KEY_POOL.size();
    }
    
    public static int getValuePoolSize() {
        return VALUE_POOL.size();
    }

    /**
     * Gives a percentage, for example 3 hits and 1 miss give 75.0; with no calls yet it returns
     * 0.0.
     */
    public static double getKeyHitRate() {
        long total = keyHits.get() + keyMisses.get();
        return total > 0 ? (keyHits.get() * 100.0 / total) : 0.0;
    }
    
    public static double getValueHitRate() {
        long total = valueHits.get() + valueMisses.get();
        return total > 0 ? (valueHits.get() * 100.0 / total) : 0.0;
    }

    public static String getPoolStats() {
        return String.format(
            "Key pool: %,d/%,d (mz: %.1f%%) | Value pool: %,d/%,d (mz: %.1f%%)",
            getKeyPoolSize(), MAX_KEY_POOL_SIZE, getKeyHitRate(),
            getValuePoolSize(), MAX_VALUE_POOL_SIZE, getValueHitRate()
        );
    }

    public static void reset() {
        KEY_POOL.clear();
        VALUE_POOL.clear();
        keyHits.set(0);
        keyMisses.set(0);
        valueHits.set(0);
        valueMisses.set(0);
    }

    public static long estimateMemoryUsage() {
        long total = 0;
        
        total += estimateMapMemory(KEY_POOL);
        total += estimateMapMemory(VALUE_POOL);
        
        return total;
    }
    
    /**
     * An empty pool costs 0. Otherwise the base is 88 bytes, and each entry adds 72 plus 16 +
     * 2·length for its key, and 40 plus 16 + 2·length for its value. A pooled "abc" adds 156.
     */
    private static long estimateMapMemory(ConcurrentHashMap<String, String> pool) {
        if (pool.isEmpty()) return 0;
        
        long size = 48;
        size += 40;
        
        for (String key : pool.keySet()) {
            size += 32;
            size += 40;
            size += 16 + key.length() * 2L;
            
            String value = pool.get(key);
            if (value != null) {
                size += 40;
                size += 16 + value.length() * 2L;
            }
        }
        
        return size;
    }
}
