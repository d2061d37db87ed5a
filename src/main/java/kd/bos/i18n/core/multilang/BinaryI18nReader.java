/*
 * Opens one .bin file as a read-only memory map, checks its header, and decodes every key up front
 * into a map from key to index position. A lookup then costs one hash hit, one index-entry read
 * and one string decode. All of these go through the single mapped buffer, whose position each
 * read moves.
 */
package kd.bos.i18n.core.multilang;

import java.io.Closeable;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class BinaryI18nReader implements Closeable {
    private final MappedByteBuffer buffer;
    private final BinaryI18nFormat.FileHeader header;
    private final Map<String, Integer> keyToIndex; // 键到索引的映射缓存

    public BinaryI18nReader(String filePath) throws IOException {
        // 内存映射文件
        try (FileChannel channel = FileChannel.open(Paths.get(filePath), StandardOpenOption.READ)) {
            // The mapping stays valid after the channel closes at the end of this try block.
            this.buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }

        // 读取文件头
        this.buffer.position(0);
        // Reads in the buffer's default big-endian order, which matches how BinaryI18nBuilder
        // wrote the file.
        this.header = BinaryI18nFormat.FileHeader.readFrom(this.buffer);

        // 验证条目数和魔术字
        if (header.getEntryCount() < 0 || header.getEntryCount() > 10_000_000) {
            throw new IOException("Invalid entry count: " + header.getEntryCount());
        }
        if (header.getMagicNumber() != BinaryI18nFormat.MAGIC_NUMBER) {
            throw new IOException("Invalid binary format");
        }

        // 构建键索引映射
        this.keyToIndex = buildKeyIndex();
    }

    private Map<String, Integer> buildKeyIndex() {
        Map<String, Integer> index = new HashMap<>(header.getEntryCount());
        int indexOffset = header.getIndexOffset();

        for (int i = 0; i < header.getEntryCount(); i++) {
            // Positions absolutely for each entry, because readString moves the buffer elsewhere
            // between iterations.
            buffer.position(indexOffset + i * BinaryI18nFormat.IndexEntry.SIZE);
            BinaryI18nFormat.IndexEntry entry = BinaryI18nFormat.IndexEntry.readFrom(buffer);

            String key = readString(entry.getKeyOffset(), entry.getKeyLength());
            // If two entries had the same key, the later index would replace the earlier one.
            index.put(key, i);
        }

        return index;
    }

    public String getValue(String key) {
        Integer entryIndex = keyToIndex.get(key);
        if (entryIndex == null) {
            return null;
        }

        int indexOffset = header.getIndexOffset();
        // Re-reads the index entry rather than keeping value offsets in the map, so the map holds
        // only one Integer per key.
        buffer.position(indexOffset + entryIndex * BinaryI18nFormat.IndexEntry.SIZE);
        BinaryI18nFormat.IndexEntry entry = BinaryI18nFormat.IndexEntry.readFrom(buffer);

        return readString(entry.getValueOffset(), entry.getValueLength());
    }

    private String readString(int offset, int length) {
        byte[] bytes = new byte[length];
        // The offset is relative to the data segment, so the header's dataOffset is added to it.
        buffer.position(header.getDataOffset() + offset);
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public int size() {
        return header.getEntryCount();
    }

    /**
     * Releases nothing; the mapping is freed only when the buffer is garbage collected.
     */
    @Override
    public void close() {
        // MappedByteBuffer不需要显式关闭
    }
}
