/*
 * Serializes a Properties map of translations into one little-endian byte array laid out for
 * lookup by hash. buildFlatBinary encodes every key and value as UTF-8 and groups keys by the text
 * before their first dot using extractFormIdFromKey. It then writes a 28-byte header, one 16-byte
 * entry per form sorted by getBKDRHash, an array of key hashes, one 16-byte index entry per key,
 * and finally a data area holding all key bytes followed by all value bytes. The header offsets,
 * the sort orders and the hash together fix where each entry sits, so changing any one of them
 * changes the layout of every array built.
 */
package kd.bos.i18n.core.multilang.embedded;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * 嵌入式二进制格式构建工具
 * 特点：
 * 1. 表单索引与键索引按Hash排序
 * 2. 统一小端序写入
 */
public class EmbdBinaryFormatUtils {

    // 统一常量定义
    public static final int MAGIC_NUMBER = 0x4E49434B;
    /**
     * Header offsets are byte positions from the start of the whole array, so the form index
     * always begins at byte 28: after magic, entry count, four area offsets and four reserved zero
     * bytes.
     */
    public static final int HEADER_SIZE = 28; // magic+count+formIdxOffset+hashOffset+indexOffset+dataOffset+保留4字节 = 7*4=28
    public static final int FORM_INDEX_ENTRY_SIZE = 16; // formHash(4) + firstKeyIndex(4) + keyCount(4) + 保留4字节 = 16
    public static final int KEY_INDEX_ENTRY_SIZE = 16; // keyOffset(4) + keyLength(4) + valueOffset(4) + valueLength(4) = 16

    /**
     * 将int转换为4字节小端序byte[]
     */
    private static byte[] intToLittleEndianBytes(int value) {
        // Forces little-endian order, unlike DataOutputStream.writeInt, which is big-endian; every
        // int in the format is written through here, so the byte order is uniform.
        return ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(value)
                .array();
    }

    /**
     * 构建平铺二进制格式Properties
     * 布局：文件头 -> 表单Hash索引（按Hash排序） -> 键Hash数组（按表单分组+Hash排序） -> 键索引项 -> 数据区（键值对）
     * 要点：
     * 1. 表单索引按Hash值排序；
     * 2. 键索引按表单分组且按Hash排序；
     * 3. 小端序+固定格式。
     */
    public static byte[] buildFlatBinary(Properties props) throws IOException {
        // 空值校验，避免空指针
        if (props == null || props.isEmpty()) {
            // Null or empty input gives a zero-length array, not a header with no entries.
            return new byte[0];
        }

        // 第一步：预处理键值对+分组（提前完成，减少重复计算）
        Map<String, byte[]> keyBytesMap = new HashMap<>(16);
        Map<String, byte[]> valueBytesMap = new HashMap<>(16);
        // 按key排序，保证键的顺序固定
        List<String> sortedKeys = new ArrayList<>(props.stringPropertyNames());
        // Alphabetical order fixes the data-area layout, so the same input always produces the
        // same bytes; the set from stringPropertyNames has no defined order.
        Collections.sort(sortedKeys);
        // 按表单ID分组键（TreeMap保证表单ID有序）
        Map<String, List<String>> formIdToKeys = new TreeMap<>();

        // 1. 键值对编码 + 表单分组
        for (String key : sortedKeys) {
            // 表单ID分组
            String formId = extractFormIdFromKey(key);
            // A key with no form id (no dot, or a leading dot) is still encoded into the data area
            // below, but it joins no form group and gets no index entry.
            if (!formId.isEmpty()) {
                formIdToKeys.computeIfAbsent(formId, k -> new ArrayList<>())
                        .add(key);
            }
            // 统一UTF-8编码（避免乱码）
            keyBytesMap.put(key, key.getBytes(StandardCharsets.UTF_8));
            String value = props.getProperty(key);
            valueBytesMap.put(key, value != null ? value.getBytes(StandardCharsets.UTF_8) : new byte[0]);
        }

        // 2. 构建数据区（键数据 + 值数据连续存储，记录偏移量）
        ByteArrayOutputStream dataBaos = new ByteArrayOutputStream();
        DataOutputStream dataDos = new DataOutputStream(dataBaos);
        // 存储键值数据偏移量，用于后续构建索引
        Map<String, Integer> keyOffsetMap = new HashMap<>(16);
        Map<String, Integer> valueOffsetMap = new HashMap<>(16);

        // 先写入所有键数据，再写入所有值数据
        for (String key : sortedKeys) {
            byte[] keyData = keyBytesMap.get(key);
            // Offsets count from the start of the data area, so a key's position in the whole
            // array is dataOffset plus this value. For example, keys "a.x" and "b.y" (3 bytes
            // each) get 0 and 3, and the first value then starts at 6.
            keyOffsetMap.put(key, dataBaos.size()); // 记录相对于数据区起始位置的偏移
            dataDos.write(keyData);
        }
        for (String key : sortedKeys) {
            byte[] valueData = valueBytesMap.get(key);
            valueOffsetMap.put(key, dataBaos.size()); // 记录相对于数据区起始位置的偏移
            dataDos.write(valueData);
        }
        byte[] dataBytes = dataBaos.toByteArray();

        // 3. 构建索引区（按表单分组 + Hash排序）
        // 步骤：1. 按Hash排序表单ID；2. 写入表单索引；3. 写入键Hash数组与键索引项
        ByteArrayOutputStream indexBaos = new ByteArrayOutputStream();
        // Only keys in a form group get a hash and an index entry, so only they are counted.
        int totalEntryCount = formIdToKeys.values().stream().mapToInt(List::size).sum();
        int formCount = formIdToKeys.size();

        // 计算各区域偏移量（基于文件头大小+索引大小）
        int formIdxOffset = HEADER_SIZE;
        // With 2 forms and 5 keys: formIdxOffset is 28, hashOffset is 28+2*16=60, indexOffset is
        // 60+5*4=80, and dataOffset is 80+5*16=160.
        int hashOffset = formIdxOffset + formCount * FORM_INDEX_ENTRY_SIZE;
        int indexOffset = hashOffset + totalEntryCount * 4; // 键Hash数组（4字节/Hash）
        int dataOffset = indexOffset + totalEntryCount * KEY_INDEX_ENTRY_SIZE;

        // 3.1 按Hash排序表单ID
        List<String> sortedFormIds = new ArrayList<>(formIdToKeys.keySet());
        // Collections.sort is stable, so forms whose hashes tie keep the alphabetical order they
        // had in the TreeMap.
        Collections.sort(sortedFormIds, Comparator.comparingInt(EmbdBinaryFormatUtils::getBKDRHash));

        // 3.2 生成表单索引区（小端序）
        int keyIndexCounter = 0;
        for (String formId : sortedFormIds) {
            List<String> keys = formIdToKeys.get(formId);
            int formHash = getBKDRHash(formId);
            // firstKeyIndex is a running count into the key-hash array and the key index entries,
            // not a byte offset: forms with 2 and 3 keys get 0 and 2. It lines up only because
            // step 3.3 walks sortedFormIds in this same order.
            int keyIndexOffset = keyIndexCounter;
            int keyCount = keys.size();

            // 写入表单索引项（3个4字节小端序 + 保留4字节，共16字节）
            indexBaos.write(intToLittleEndianBytes(formHash));
            indexBaos.write(intToLittleEndianBytes(keyIndexOffset));
            indexBaos.write(intToLittleEndianBytes(keyCount));
            indexBaos.write(new byte[4]); // 索引项保留4字节，对应FORM_INDEX_ENTRY_SIZE

            keyIndexCounter += keyCount;
        }

        // 3.3 生成键Hash数组（按表单分组 + 键Hash排序）
        List<String> sortedKeysByHash = new ArrayList<>();
        for (String formId : sortedFormIds) {
            List<String> keys = formIdToKeys.get(formId);
            // 按Hash排序当前表单下的键
            keys.sort(Comparator.comparingInt(EmbdBinaryFormatUtils::getBKDRHash));
            sortedKeysByHash.addAll(keys);
        }

        // 写入键Hash数组（4字节小端序）
        for (String key : sortedKeysByHash) {
            int keyHash = getBKDRHash(key);
            // The hash array and the key index entries below use the same order, so the i-th hash
            // belongs to the i-th 16-byte entry.
            indexBaos.write(intToLittleEndianBytes(keyHash));
        }

        // 3.4 生成键索引项（按排序后的键Hash顺序写入）
        for (String key : sortedKeysByHash) {
            // 键/值偏移/长度均转换为小端序
            int keyDataOffset = keyOffsetMap.get(key);
            int keyLength = keyBytesMap.get(key).length;
            int valueDataOffset = valueOffsetMap.get(key);
            int valueLength = valueBytesMap.get(key).length; // 键索引项内包含value长度

            indexBaos.write(intToLittleEndianBytes(keyDataOffset));
            indexBaos.write(intToLittleEndianBytes(keyLength));
            // Both the key offset and the value offset are relative to the data area, as the
            // reader adds dataOffset to each.
            indexBaos.write(intToLittleEndianBytes(valueDataOffset)); // 相对偏移
            indexBaos.write(intToLittleEndianBytes(valueLength));
        }
        byte[] indexBytes = indexBaos.toByteArray();

        // 4. 构建最终二进制文件（文件头 + 索引区 + 数据区）
        ByteArrayOutputStream finalBaos = new ByteArrayOutputStream();
        // finalDos wraps the same finalBaos, so writes through either one land in a single buffer
        // in call order: header, then index area, then data area.
        DataOutputStream finalDos = new DataOutputStream(finalBaos);

        // 4.1 写入文件头（小端序）
        finalBaos.write(intToLittleEndianBytes(MAGIC_NUMBER));
        finalBaos.write(intToLittleEndianBytes(totalEntryCount)); // EntryCount
        finalBaos.write(intToLittleEndianBytes(formIdxOffset)); // FormIdxOffset
        finalBaos.write(intToLittleEndianBytes(hashOffset)); // HashOffset
        finalBaos.write(intToLittleEndianBytes(indexOffset)); // IndexOffset
        finalBaos.write(intToLittleEndianBytes(dataOffset)); // DataOffset
        finalBaos.write(new byte[4]); // 文件头保留4字节

        // 4.2 写入索引区、数据区
        finalDos.write(indexBytes);
        finalDos.write(dataBytes);

        return finalBaos.toByteArray();
    }

    /**
     * 从指定key中提取表单ID
     *
     * @param fullKey 完整的键名（格式：formId.pureKey）
     * @return 提取到的表单ID，提取失败返回空字符串
     */
    public static String extractFormIdFromKey(String fullKey) {
        // 空值校验，避免NPE
        if (fullKey == null) return "";
        // 找到第一个小数点的位置
        int dot = fullKey.indexOf('.');
        // 小数点位置大于0才有效，返回表单ID，否则返回空字符串
        return dot > 0 ? fullKey.substring(0, dot) : "";
    }

    /**
     * 从文件路径中提取表单ID（以'/'分隔的路径，如JAR内部相对路径）
     *
     * @param fileName JAR内部相对路径
     * @return 提取到的表单ID，提取失败返回空字符串
     */
    public static String extractFormIdFromFileName(String fileName) {
        if (fileName == null) return "";

        // 找到文件路径最后一个斜杠的位置，截取文件名
        int start = fileName.lastIndexOf('/') + 1;
        // lastIndexOf picks the last slash and the last ".properties". For example,
        // "lang/form1.properties" gives start 5 and end 10, so the form id is "form1". With no
        // slash, start is 0; with no suffix, end is -1 and the result is empty.
        int end = fileName.lastIndexOf(".properties");

        // 确保截取位置有效，且截取到的内容非空
        return (start < end) ? fileName.substring(start, end) : "";
    }

    /**
     * 判断是否为元数据资源文件（文件名含"metaresource"，不区分大小写）
     *
     * @param entryName JAR中的文件名
     * @param appName   应用名
     * @param locale    语言环境
     * @return 是返回true，否则false
     */
    public static boolean isMetaResourceFile(String entryName, String appName, String locale) {
        // Tests only entryName, case-insensitively; appName and locale do not affect the result,
        // and a null entryName throws NullPointerException.
        return entryName.toLowerCase().contains("metaresource");
    }

    /**
     * BKDR Hash算法实现
     */
    public static int getBKDRHash(String str) {
        // Multiplies by 131 and adds each UTF-16 char, letting int overflow wrap around. For
        // example, "ab" gives 97*131+98 = 12805.
        int seed = 131;
        int hash = 0;
        for (int i = 0; i < str.length(); i++) {
            hash = hash * seed + str.charAt(i);
        }
        // Clearing the sign bit keeps every hash in 0..Integer.MAX_VALUE, so the int comparisons
        // used for sorting never see negative values.
        return hash & 0x7FFFFFFF; // 避免负数
    }
}
