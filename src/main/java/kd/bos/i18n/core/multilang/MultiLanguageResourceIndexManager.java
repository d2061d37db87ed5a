/*
 * Looks up translations by joining app name, locale and key into one index key, finding its byte
 * offset in a text index file loaded whole into a map, and reading the value from a memory-mapped
 * data file. Both files are read in the constructor, so later lookups touch only memory. Decoded
 * values go through a static pool shared by all instances.
 */
package kd.bos.i18n.core.multilang;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 多语言资源索引管理器
 */
public class MultiLanguageResourceIndexManager {

    private static final String KEY_SEPARATOR = "{i18n1}";
    private static final String OFFSET_SEPARATOR = "{i18n2}";

    private MappedByteBuffer dataBuffer;
    private Map<String, Long> indexMap;

    /**
     * 字符串池：相同值共用同一对象
     */
    private static final Map<String, String> STRING_POOL = new ConcurrentHashMap<>();

    public MultiLanguageResourceIndexManager(String dataPath, String indexPath) throws IOException {

        // Each index line has the form key{i18n2}offset; blank lines and lines starting with # are
        // skipped.
        this.indexMap = loadIndex(indexPath);
        // 映射数据文件
        try (FileChannel channel = FileChannel.open(Paths.get(dataPath), StandardOpenOption.READ)) {
            // The mapping keeps the default big-endian order, so the length ints in the data file
            // are read big-endian; it stays valid after the channel is closed.
            this.dataBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }

    }

    private Map<String, Long> loadIndex(String indexPath) throws IOException {
        Map<String, Long> map = new ConcurrentHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(indexPath), StandardCharsets.UTF_8))) {

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }

                int sepIndex = line.indexOf(OFFSET_SEPARATOR);
                // Lines without the separator, or starting with it, are dropped; a non-numeric
                // offset throws NumberFormatException out of the constructor.
                if (sepIndex > 0) {
                    String key = line.substring(0, sepIndex);
                    // Example: fi{i18n1}zh_CN{i18n1}title{i18n2}128 stores that key with offset
                    // 128.
                    long offset = Long.parseLong(line.substring(sepIndex + OFFSET_SEPARATOR.length()));
                    map.put(key, offset);
                }
            }
        }
        return map;
    }

    /**
     * 查询翻译
     */
    public String getTranslation(String appName, String locale, String key) {
        if (appName == null || locale == null || key == null) {
            return null;
        }

        String fullKey = appName + KEY_SEPARATOR + locale + KEY_SEPARATOR + key;
        Long offset = this.indexMap.get(fullKey);
        if (offset == null || offset < 0) {
            return null;
        }

        try {
            // 读取 key 长度并跳过 key
            int pos = offset.intValue();
            int keyLen = dataBuffer.getInt(pos);
            pos += 4 + keyLen;

            // 读取 value 长度
            int valLen = dataBuffer.getInt(pos);
            pos += 4;

            // 读取 value
            byte[] valBytes = new byte[valLen];
            for (int i = 0; i < valLen; i++) {
                valBytes[i] = dataBuffer.get(pos + i);
            }

            // 使用字符串池
            String value = new String(valBytes, StandardCharsets.UTF_8);
            // Returns the first stored equal string, so repeated values share one object across
            // all instances.
            return STRING_POOL.computeIfAbsent(value, k -> k);
        } catch (Exception e) {
            // 读取失败时返回 null
            return null;
        }
    }

    public int getIndexSize() {
        return this.indexMap.size();
    }

    /**
     * 获取字符串池大小
     */
    public int getStringPoolSize() {
        return STRING_POOL.size();
    }
}
