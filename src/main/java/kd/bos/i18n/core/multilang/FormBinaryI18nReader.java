/*
 * Gives key lookups over one form's translated strings stored in a jar. The constructor loads
 * resources/<formId>.bin into a heap ByteBuffer read as little-endian and checks a 16-byte header
 * holding the magic, entry count, index offset and data offset as ints at 0, 4, 8 and 12. It then
 * decodes every key up front into a key-to-record map, while values are decoded only when getValue
 * asks for them. If the bin is missing, too short, has another magic or fails the bound checks,
 * the reader switches to fallback mode and loads the strings from a .properties entry of the same
 * jar. isBinaryMode tells which path is active, and close empties whichever store is in use.
 */
package kd.bos.i18n.core.multilang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FormBinaryI18nReader {
    
    /**
     * Index records are 16 bytes each, laid out from indexOffset as key offset, key length, value
     * offset and value length. Both offsets are relative to dataOffset.
     */
    private ByteBuffer buffer;
    private int entryCount;
    private int indexOffset;
    private int dataOffset;
    /**
     * Maps each key to its record number i, not to its value, so getValue re-reads the record at
     * indexOffset + i * 16.
     */
    private Map<String, Integer> keyToIndex;
    private Map<String, String> fallbackProperties;  // 兼容旧格式
    private boolean isBinaryMode;
    /**
     * Length of the loaded bin, or 0 when none was found. Every bound check compares against this
     * value.
     */
    private final int bufferSize;
    
    public FormBinaryI18nReader(String jarPath, String formId, String appName, String locale) throws IOException {
        String binPath = "resources/" + formId + ".bin";
        
        // Returns null for a missing or empty entry or any read error, which leads straight to
        // fallback mode.
        byte[] binData = extractFromJar(jarPath, binPath);

        this.bufferSize = (binData != null) ? binData.length : 0;
        
        // 尝试解析为二进制格式
        boolean loaded = false;
        // Fewer than 16 bytes cannot hold the header.
        if (binData != null && binData.length >= 16) {
            ByteBuffer testBuffer = ByteBuffer.wrap(binData);
            testBuffer.order(ByteOrder.LITTLE_ENDIAN);
            
            int magic = testBuffer.getInt(0);
            if (magic == BinaryFormatUtils.MAGIC_NUMBER) {
                this.buffer = testBuffer;
                this.entryCount = buffer.getInt(4);
                this.indexOffset = buffer.getInt(8);
                this.dataOffset = buffer.getInt(12);
                
                // 验证bin文件结构
                if (!validateBufferBounds()) {
                    loaded = false;
                } else {
                    this.keyToIndex = buildKeyIndex();
                    this.fallbackProperties = null;
                    this.isBinaryMode = true;
                    loaded = true;
                }
            }
        }
        
        if (!loaded) {
            // bin文件无效，尝试降级到properties文件
            initFallbackMode(jarPath, formId, appName, locale);
        }
    }
    
    /**
     * Resets every binary field so that getValue and getKeySet use only the properties map.
     */
    private void initFallbackMode(String jarPath, String formId, String appId, String locale) throws IOException {
        this.buffer = null;
        this.entryCount = 0;
        this.indexOffset = 0;
        this.dataOffset = 0;
        this.keyToIndex = null;
        this.fallbackProperties = loadFallbackProperties(jarPath, formId, appId, locale);
        this.isBinaryMode = false;
    }
    
    /**
     * 验证buffer边界
     * @return true 如果结构有效
     */
    private boolean validateBufferBounds() {
        if (buffer == null) return false;
        if (entryCount < 0) return false;
        // Both regions must start after the header. For entryCount 3 and indexOffset 16 the index
        // covers bytes 16 to 63, so the bin must be at least 64 bytes long.
        if (indexOffset < 16 || dataOffset < 16) return false;
        
        int requiredIndexSize = entryCount * 16;
        if (indexOffset + requiredIndexSize > bufferSize) return false;
        // dataOffset may equal bufferSize. Each key and value range is still checked on its own
        // when read.
        if (dataOffset > bufferSize) return false;
        
        return true;
    }
    
    private byte[] extractFromJar(String jarPath, String entryName) throws IOException {
        try (JarFile jar = new JarFile(jarPath)) {
            JarEntry entry = jar.getJarEntry(entryName);
            if (entry == null) return null;
            
            long entrySize = entry.getSize();
            // getSize is -1 when the jar does not record a size, so such entries, like empty ones,
            // are treated as missing.
            if (entrySize <= 0) return null;
            
            try (InputStream is = jar.getInputStream(entry);
                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                byte[] data = new byte[4096];
                int bytesRead;
                while ((bytesRead = is.read(data)) != -1) {
                    baos.write(data, 0, bytesRead);
                }
                return baos.toByteArray();
            }
        } catch (Exception e) {
            // Any failure, including a jar that cannot be opened, returns null instead of
            // throwing. loadFallbackProperties swallows errors the same way, so a bad jar path
            // gives an empty reader rather than an exception.
            return null;
        }
    }
    
    private Map<String, Integer> buildKeyIndex() {
        // Records that fall outside the buffer or whose key cannot be read are skipped, so the map
        // can hold fewer than entryCount keys. If two records carry the same key, the later record
        // wins.
        Map<String, Integer> index = new HashMap<>(entryCount);
        int successCount = 0;
        int skipCount = 0;
        for (int i = 0; i < entryCount; i++) {
            int indexPos = indexOffset + i * 16;
            if (indexPos + 16 > bufferSize) {
                skipCount++;
                continue;
            }
            
            try {
                int keyOffset = buffer.getInt(indexPos);
                int keyLength = buffer.getInt(indexPos + 4);
                
                if (!checkDataBounds(dataOffset + keyOffset, keyLength)) {
                    skipCount++;
                    continue;
                }
                
                // Key offsets are relative to the data region, so the absolute position is
                // dataOffset + keyOffset.
                String key = readAndInternKey(dataOffset + keyOffset, keyLength);
                if (key != null) {
                    index.put(key, i);
                    successCount++;
                } else {
                    skipCount++;
                }
            } catch (Exception e) {
                skipCount++;
            }
        }
        
        return index;
    }
    
    private boolean checkDataBounds(int offset, int length) {
        if (offset < 0 || length < 0) return false;
        // For example, offset 100 with length 20 and bufferSize 110 is rejected, because the range
        // would end at byte 120.
        if (offset + length > bufferSize) return false;
        return true;
    }
    
    /**
     * 读取并返回interned的String
     */
    private String readAndInternKey(int offset, int length) {
        try {
            if (!checkDataBounds(offset, length)) {
                return null;
            }
            
            // Absolute get(index) calls leave the buffer's position unchanged, so repeated reads
            // do not depend on each other.
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = buffer.get(offset + i);
            }
            String s = new String(bytes, StandardCharsets.UTF_8);
            return StringPools.intern(s);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Does no bound check of its own and relies on getValue having called checkDataBounds first.
     * Any failure decodes to an empty string, not null.
     */
    private String readString(int offset, int length) {
        try {
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = buffer.get(offset + i);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * 获取i18n值
     * @param key i18n的key
     * @return 对应的值，不存在返回null
     */
    public String getValue(String key) {
        if (isBinaryMode) {
            // A key that was skipped while building the index, or was never present, gives null.
            Integer entryIndex = keyToIndex.get(key);
            if (entryIndex == null) return null;
            
            // The record position is recomputed from the stored record number, and the check
            // guards the record itself before its value fields are read.
            int indexPos = indexOffset + entryIndex * 16;
            if (indexPos + 16 > bufferSize) return null;
            
            try {
                int valOffset = buffer.getInt(indexPos + 8);
                int valLength = buffer.getInt(indexPos + 12);
                
                if (!checkDataBounds(dataOffset + valOffset, valLength)) {
                    return null;
                }
                
                // The value is decoded from the buffer on every call; this reader keeps no decoded
                // copy.
                String value = readString(dataOffset + valOffset, valLength);
                return StringPools.internValue(value);
            } catch (Exception e) {
                return null;
            }
        } else {
            // 降级模式
            return fallbackProperties != null ? fallbackProperties.get(key) : null;
        }
    }
    
    /**
     * Tries resources/<formId>.properties first and returns its whole content when that entry
     * exists, even if it has no keys. Only when it is absent does it read
     * resources/<appId>_<locale>.properties.
     */
    private Map<String, String> loadFallbackProperties(String jarPath, String formId, String appId, String locale) throws IOException {
        Map<String, String> props = new HashMap<>();
        
        try (JarFile jar = new JarFile(jarPath)) {
            // 尝试直接加载 form properties
            String directPath = "resources/" + formId + ".properties";
            JarEntry directEntry = jar.getJarEntry(directPath);
            if (directEntry != null) {
                Properties p = new Properties();
                p.load(new InputStreamReader(jar.getInputStream(directEntry), StandardCharsets.UTF_8));
                for (String key : p.stringPropertyNames()) {
                    String value = p.getProperty(key);
                    props.put(StringPools.intern(key), StringPools.internValue(value != null ? value : ""));
                }
                return props;
            }
            
            // 加载 meta resource
            String metaPath = "resources/" + appId + "_" + locale + ".properties";
            JarEntry metaEntry = jar.getJarEntry(metaPath);
            if (metaEntry != null) {
                Properties p = new Properties();
                p.load(new InputStreamReader(jar.getInputStream(metaEntry), StandardCharsets.UTF_8));
                int matchCount = 0;
                for (String key : p.stringPropertyNames()) {
                    // Keeps keys that begin with the form id and a dot. For formId bd_material,
                    // bd_material.name is kept but bd_materialx.name is not.
                    if (key.startsWith(formId + ".")) {
                        String value = p.getProperty(key);
                        props.put(StringPools.intern(key), StringPools.internValue(value != null ? value : ""));
                        matchCount++;
                    }
                }
            }
        } catch (Exception e) {

        }
        
        // Errors while opening or reading the jar are swallowed, so the map may be partly filled
        // or empty. An empty map makes getValue return null for every key.
        return props;
    }
    
    /**
     * 获取所有可用的key
     * @return key集合
     */
    public Set<String> getKeySet() {
        // Returns the internal map's live key view, so it shows the effect of close, which clears
        // the map.
        if (isBinaryMode) {
            return keyToIndex != null ? keyToIndex.keySet() : Collections.emptySet();
        } else {
            return fallbackProperties != null ? fallbackProperties.keySet() : Collections.emptySet();
        }
    }
    
    public boolean isBinaryMode() {
        return isBinaryMode;
    }

    public void close() {
        closeResources();
    }
    
    private void closeResources() {
        // After close, binary lookups miss in the cleared index and return null before reaching
        // the released buffer, and fallback lookups miss as well.
        buffer = null;
        if (keyToIndex != null) {
            keyToIndex.clear();
        }
        if (fallbackProperties != null) {
            fallbackProperties.clear();
        }
    }
    
    public void debugBinStructure() {
        System.out.println("entryCount=" + entryCount + ", indexOffset=" + indexOffset
                + ", dataOffset=" + dataOffset + ", size=" + bufferSize);
        int checkCount = Math.min(5, entryCount);
        for (int i = 0; i < checkCount; i++) {
            int indexPos = indexOffset + i * 16;
            if (indexPos + 16 > bufferSize) {
                continue;
            }
            
            int keyOffset = buffer.getInt(indexPos);
            int keyLength = buffer.getInt(indexPos + 4);
            int valOffset = buffer.getInt(indexPos + 8);
            int valLength = buffer.getInt(indexPos + 12);
            System.out.println("entry " + i + ": keyOffset=" + keyOffset + ", keyLength=" + keyLength
                    + ", valueOffset=" + valOffset + ", valueLength=" + valLength);
        }
    }
}
