/*
 * Loads the whole i18n_data.bin entry of a JAR into memory and answers key lookups from it. The
 * blob is little-endian. It holds a header read by BinaryI18nFormat.FileHeader, then fixed 12-byte
 * index entries starting at the header's index offset, then a string data area whose offsets are
 * relative to the header's data offset. The constructor builds a key-to-entry-number map once, and
 * getValue re-reads that entry to find the value bytes.
 */
package kd.bos.i18n.core.multilang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从 JAR 文件内嵌的二进制 i18n 文件读取器
 */
public class JarEmbeddedBinaryI18nReader {

    private static final Logger logger = LoggerFactory.getLogger(JarEmbeddedBinaryI18nReader.class);

    /**
     * Shared cursor: every read sets its position first.
     */
    private final ByteBuffer buffer;
    private final BinaryI18nFormat.FileHeader header;
    /**
     * Maps each decoded key to its entry number i, whose index record sits at indexOffset + i *
     * 12. If two entries decode to the same key, the later one wins.
     */
    private final Map<String, Integer> keyToIndex;

    public JarEmbeddedBinaryI18nReader(String jarPath) throws IOException {
        byte[] binData = extractBinFromJar(jarPath);
        if (binData == null || binData.length == 0) {
            throw new IOException("No i18n_data.bin found in JAR: " + jarPath);
        }

        this.buffer = ByteBuffer.wrap(binData);
        // Must match the byte order the aggregator writes, or every multi-byte field reads wrong.
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.buffer.position(0);

        // 读取头部
        this.header = BinaryI18nFormat.FileHeader.readFrom(buffer);
        // Must equal the magic value the aggregator writes into its header.
        if (header.getMagicNumber() != BinaryI18nFormat.MAGIC_NUMBER) {
            throw new IOException("Invalid binary format in JAR");
        }

        // 构建索引映射
        this.keyToIndex = buildKeyIndex();
    }

    /**
     * 从 JAR 文件中提取 i18n_data.bin
     */
    private byte[] extractBinFromJar(String jarPath) throws IOException {
        try (JarFile jar = new JarFile(jarPath)) {
            JarEntry binEntry = jar.getJarEntry("i18n_data.bin");
            if (binEntry == null) {
                return null;
            }

            try (InputStream is = jar.getInputStream(binEntry);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                // Copies in 4096-byte chunks until end of stream, so the entry's declared size is
                // not relied on.
                byte[] data = new byte[4096];
                int bytesRead;
                while ((bytesRead = is.read(data)) != -1) {
                    baos.write(data, 0, bytesRead);
                }
                return baos.toByteArray();
            }
        }
    }

    /**
     * 构建键索引映射（每个索引条目占 12 字节）
     */
    private Map<String, Integer> buildKeyIndex() {
        Map<String, Integer> index = new HashMap<>(header.getEntryCount());
        int indexOffset = header.getIndexOffset();

        for (int i = 0; i < header.getEntryCount(); i++) {
            // For example, with index offset 18, entry 2 starts at 18 + 2 * 12 = 42.
            buffer.position(indexOffset + i * BinaryI18nFormat.IndexEntry.SIZE);
            BinaryI18nFormat.IndexEntry entry = BinaryI18nFormat.IndexEntry.readFrom(buffer);

            String key = readString(entry.getKeyOffset(), entry.getKeyLength());
            index.put(key, i);
        }

        return index;
    }

    /**
     * 获取键对应的值
     */
    public String getValue(String key) {
        Integer entryIndex = keyToIndex.get(key);
        if (entryIndex == null) {
            return null;
        }

        // Re-reads the index entry instead of caching value offsets, so only keys and entry
        // numbers are held in the map.
        int indexOffset = header.getIndexOffset();
        buffer.position(indexOffset + entryIndex * BinaryI18nFormat.IndexEntry.SIZE);
        BinaryI18nFormat.IndexEntry entry = BinaryI18nFormat.IndexEntry.readFrom(buffer);

        return readString(entry.getValueOffset(), entry.getValueLength());
    }

    /**
     * 从数据区域读取字符串
     */
    private String readString(int offset, int length) {
        byte[] bytes = new byte[length];
        // offset counts from the data area; for example, data offset 60 and string offset 5 read
        // from byte 65.
        buffer.position(header.getDataOffset() + offset);
        buffer.get(bytes);
        // Decoded as UTF-8, the encoding the aggregator uses when writing the pool.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 获取条目数量
     */
    public int size() {
        return header.getEntryCount();
    }
}
