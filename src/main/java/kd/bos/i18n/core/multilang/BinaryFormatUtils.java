/*
 * Helpers that turn properties into a flat binary key-value image and derive names from resource
 * paths and keys. buildFlatBinary encodes every key and value to UTF-8 once and sizes one
 * little-endian buffer exactly. It then writes the header, the index and the two byte pools in a
 * single forward pass, so the offsets stored in the index must be computed in the same order the
 * pools are written. The string helpers are independent functions of their arguments only.
 */
package kd.bos.i18n.core.multilang;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class BinaryFormatUtils {

    public static final int MAGIC_NUMBER = 0x4E49434A;

    /**
     * 构造二进制key-value存储（Little-Endian）
     * <p>
     * 1. 文件头 (16字节)：魔数 + 条目数 + 索引起始偏移 + 字节池起始偏移
     * 2. 索引数组 (每个条目16字节)
     *         - keyOffset: 键在字节池中的偏移 (4字节)
     *         - keyLength: 键的字节长度 (4字节)
     *         - valueOffset: 值在字节池中的偏移 (4字节)
     *         - valueLength: 值的字节长度 (4字节)
     * 3. 键字节池 (UTF-8编码的键数据)
     * 4. 值字节池 (UTF-8编码的值数据)
     */
    public static byte[] buildFlatBinary(Properties props) throws IOException {
        // 1. 按键排序
        List<String> sortedKeys = new ArrayList<>(props.stringPropertyNames());
        // Sorting makes the index order, and with it the pool layout, the same for the same set of
        // keys.
        Collections.sort(sortedKeys);
        // 2. 预先转换键和值，计算总字节长度和各偏移
        List<byte[]> keyBytesList = new ArrayList<>(10);
        List<byte[]> valueBytesList = new ArrayList<>(10);
        int totalKeyBytes = 0;
        int totalValueBytes = 0;

        for (String key : sortedKeys) {
            String value = props.getProperty(key);
            if (value == null) value = ""; // 空值处理

            byte[] kBytes = key.getBytes(StandardCharsets.UTF_8);
            byte[] vBytes = value.getBytes(StandardCharsets.UTF_8);

            keyBytesList.add(kBytes);
            valueBytesList.add(vBytes);

            totalKeyBytes += kBytes.length;
            totalValueBytes += vBytes.length;
        }

        // 3. 计算总大小和各段偏移
        int entryCount = sortedKeys.size();
        int headerSize = 16; // 魔数4 + 条目数4 + 索引偏移4 + 字节池偏移4
        // For 2 entries the index takes 32 bytes, and the whole image is 16 + 32 + key bytes +
        // value bytes.
        int indexSize = entryCount * 16; // 每个条目16字节（4个int）
        int dataSize = totalKeyBytes + totalValueBytes;
        int totalSize = headerSize + indexSize + dataSize;

        // 4. 创建ByteBuffer（Little-Endian）
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // 5. 写入文件头
        buffer.putInt(MAGIC_NUMBER);        // 魔数
        buffer.putInt(entryCount);          // 条目数
        buffer.putInt(headerSize);          // 索引起始偏移
        // Both offsets are absolute positions from the start of the image.
        buffer.putInt(headerSize + indexSize); // 字节池起始偏移

        // 6. 写入索引表（16字节/条目）
        int currentKeyOffset = 0;
        // Value offsets start after all key bytes because the value pool follows the key pool.
        // They are relative to the pool start written in the header, not to the start of the
        // image.
        int currentValueOffset = totalKeyBytes;

        // With keys "a" and "bc" and values "x" and "yz", totalKeyBytes is 3, so entry 0 gets
        // (0,1,3,1) and entry 1 gets (1,2,4,2). The pool starts at byte 48 of a 54-byte image.
        for (int i = 0; i < entryCount; i++) {
            // 键索引
            buffer.putInt(currentKeyOffset);           // 键偏移
            buffer.putInt(keyBytesList.get(i).length); // 键长度
            buffer.putInt(currentValueOffset);         // 值偏移
            buffer.putInt(valueBytesList.get(i).length); // 值长度

            currentKeyOffset += keyBytesList.get(i).length;
            currentValueOffset += valueBytesList.get(i).length;
        }

        // 7. 写入键字节池
        for (byte[] kBytes : keyBytesList) {
            buffer.put(kBytes);
        }

        // 8. 写入值字节池
        for (byte[] vBytes : valueBytesList) {
            buffer.put(vBytes);
        }

        // The buffer was allocated at exactly totalSize and filled completely, so the backing
        // array is the whole image with no trailing slack.
        return buffer.array();
    }

    // 判断是否是元数据文件
    public static boolean isMetaResourceFile(String fileName, String appName, String locale) {
        // 直接匹配标准结构：resources/{appName}_{locale}.properties
        return fileName.equals("resources/" + appName + "_" + locale + ".properties");
    }
    // 提取formId（如advc_addupm_bill.queryPackageButton → advc_addupm_bill）
    public static String extractFormIdFromKey(String key) {
        if (key == null || key.isEmpty()) {
            return "";
        }
        int dotIndex = key.indexOf('.');
        // indexOf finds the first dot, so "a.b.c" gives "a". A key with no dot, or one that starts
        // with a dot (index 0), yields an empty string.
        return dotIndex > 0 ? key.substring(0, dotIndex) : "";
    }

    /**
     * Strips the prefix and the suffix independently, so "resources/form1.properties" gives
     * "form1" while "other/form1.properties" keeps its directory and gives "other/form1". A null
     * fileName throws NullPointerException.
     */
    public static String extractFormIdFromFileName(String fileName) {
        // resources/form1.properties → form1
        String base = fileName;

        if (base.startsWith("resources/")) {
            base = base.substring("resources/".length());
        }

        if (base.endsWith(".properties")) {
            base = base.substring(0, base.length() - ".properties".length());
        }

        return base;
    }
}
