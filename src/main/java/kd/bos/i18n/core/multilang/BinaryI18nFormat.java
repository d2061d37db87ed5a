/*
 * Defines the on-disk layout shared by BinaryI18nBuilder and BinaryI18nReader: a fixed 18-byte
 * header, an index of 12-byte entries, then a data segment of UTF-8 strings. FileHeader and
 * IndexEntry each write and read their fields in one fixed order with no padding. A writer and a
 * reader therefore agree as long as both use these methods at matching buffer positions and with
 * the same byte order. Neither class sets the byte order; each uses whatever order the caller's
 * buffer already has.
 */
package kd.bos.i18n.core.multilang;

import java.nio.ByteBuffer;

public class BinaryI18nFormat {

    // 魔术字：'I18N' 的ASCII码
    public static final int MAGIC_NUMBER = 0x4931384E;

    // 版本号
    public static final short VERSION = 1;

    // 文件头大小
    public static final int HEADER_SIZE = 18; // magic(4) + version(2) + entryCount(4) + indexOffset(4) + dataOffset(4)

    /**
     * 条目索引结构（每个条目12字节）
     */
    public static class IndexEntry {
        /**
         * Must equal the bytes writeTo emits, because the reader finds entry i at indexOffset + i
         * * SIZE.
         */
        public static final int SIZE = 12; // keyOffset(4) + keyLength(2) + valueOffset(4) + valueLength(2)

        /**
         * Offsets are relative to the start of the data segment, and the reader adds the header's
         * dataOffset to them.
         */
        private final int keyOffset;    // 键在数据段中的偏移量
        /**
         * Stored as a signed 16-bit value, so lengths above 32767 bytes do not fit.
         */
        private final short keyLength;  // 键的字节长度
        private final int valueOffset;  // 值在数据段中的偏移量
        private final short valueLength;// 值的字节长度

        public IndexEntry(int keyOffset, short keyLength, int valueOffset, short valueLength) {
            this.keyOffset = keyOffset;
            this.keyLength = keyLength;
            this.valueOffset = valueOffset;
            this.valueLength = valueLength;
        }

        // Getters
        public int getKeyOffset() { return keyOffset; }
        public short getKeyLength() { return keyLength; }
        public int getValueOffset() { return valueOffset; }
        public short getValueLength() { return valueLength; }

        // 写入到ByteBuffer
        public void writeTo(ByteBuffer buffer) {
            // The field order here must match readFrom exactly, since entries carry no tags or
            // separators.
            buffer.putInt(keyOffset);
            buffer.putShort(keyLength);
            buffer.putInt(valueOffset);
            buffer.putShort(valueLength);
        }

        // 从ByteBuffer读取
        public static IndexEntry readFrom(ByteBuffer buffer) {
            int keyOffset = buffer.getInt();
            short keyLength = buffer.getShort();
            int valueOffset = buffer.getInt();
            short valueLength = buffer.getShort();
            return new IndexEntry(keyOffset, keyLength, valueOffset, valueLength);
        }
    }

    /**
     * 文件头结构
     */
    public static class FileHeader {
        private final int magicNumber;   // 魔术字 (4字节)
        private final short version;     // 版本号 (2字节)
        private final int entryCount;    // 条目数量 (4字节)
        private final int indexOffset;   // 索引段偏移量 (4字节)
        /**
         * Unlike the offsets inside IndexEntry, indexOffset and dataOffset are absolute positions
         * from the start of the file.
         */
        private final int dataOffset;    // 数据段偏移量 (4字节)

        public FileHeader(int magicNumber, short version, int entryCount,
                          int indexOffset, int dataOffset) {
            this.magicNumber = magicNumber;
            this.version = version;
            this.entryCount = entryCount;
            this.indexOffset = indexOffset;
            this.dataOffset = dataOffset;
        }

        // 写入到ByteBuffer
        public void writeTo(ByteBuffer buffer) {
            // Writes exactly HEADER_SIZE bytes, in the same order that readFrom consumes them.
            buffer.putInt(magicNumber);
            buffer.putShort(version);
            buffer.putInt(entryCount);
            buffer.putInt(indexOffset);
            buffer.putInt(dataOffset);
        }

        // 从ByteBuffer读取
        public static FileHeader readFrom(ByteBuffer buffer) {
            int magicNumber = buffer.getInt();
            short version = buffer.getShort();
            int entryCount = buffer.getInt();
            int indexOffset = buffer.getInt();
            int dataOffset = buffer.getInt();
            return new FileHeader(magicNumber, version, entryCount, indexOffset, dataOffset);
        }

        // Getters
        public int getMagicNumber() { return magicNumber; }
        public short getVersion() { return version; }
        public int getEntryCount() { return entryCount; }
        public int getIndexOffset() { return indexOffset; }
        public int getDataOffset() { return dataOffset; }
    }
}
