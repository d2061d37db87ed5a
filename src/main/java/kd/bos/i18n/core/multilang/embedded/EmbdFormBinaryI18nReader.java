/*
 * Reads localized strings for one JAR from a binary resource entry, which is loaded wholly into a
 * little-endian heap buffer at construction. The header gives offsets for a form index, a hash
 * array, a key index and a data area. A lookup hashes the form id taken from the full key to find
 * that form's slice of the key index, binary-searches the hash array within that slice, then
 * compares stored key bytes around the hit to settle hash collisions. Every read uses absolute
 * offsets or a duplicate of the shared buffer, so the shared buffer's position is never moved.
 */
package kd.bos.i18n.core.multilang.embedded;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Instances come only from create; the reader holds the whole resource in memory until close.
 */
public class EmbdFormBinaryI18nReader implements AutoCloseable {
    public static final int MAGIC_NUMBER = 1313424203;
    /**
     * Only bytes 0 to 23 of the header are read: magic, entry count and four section offsets.
     */
    private static final int HEADER_SIZE = 28;
    /**
     * Each form entry holds the form hash at +0, the first key index at +4 and the key count at
     * +8.
     */
    private static final int FORM_INDEX_ENTRY_SIZE = 16;
    /**
     * Each key entry holds key offset, key length, value offset and value length, with offsets
     * relative to dataOffset.
     */
    private static final int KEY_INDEX_ENTRY_SIZE = 16;
    private final String jarPath;
    private final String appName;
    private final String locale;
    private static final String BIN_ENTRY_PATH = "resources/MetaResource.bin";
    /**
     * True only when initialize left a buffer; getValue and getKeySet return empty results when
     * false.
     */
    private volatile boolean isBinaryMode;
    private int entryCount;
    private int formIdxOffset;
    private int indexOffset;
    private int dataOffset;
    private int hashOffset;
    /**
     * Number of form index entries, derived from the gap between the form index and the hash
     * array.
     */
    private int formCount;
    private ByteBuffer buffer;

    private EmbdFormBinaryI18nReader(String jarPath, String appName, String locale, boolean load) throws IOException {
        this.jarPath = jarPath;
        this.appName = appName;
        this.locale = locale;
        if (load) {
            this.initialize();
        }
        // Set after initialize, so a constructor that throws never reaches this line.
        this.isBinaryMode = this.buffer != null;
    }

    /**
     * On any exception the fallback branch builds a reader with the same arguments without loading
     * and forces the non-binary state with zero entries, so lookups yield null and getKeySet an
     * empty set.
     */
    public static EmbdFormBinaryI18nReader create(String jarPath, String appName, String locale) throws IOException {
        try {
            return new EmbdFormBinaryI18nReader(jarPath, appName, locale, true);
        } catch (Exception e) {
            EmbdFormBinaryI18nReader nullReader = new EmbdFormBinaryI18nReader(jarPath, appName, locale, false);
            nullReader.isBinaryMode = false;
            nullReader.entryCount = 0;
            nullReader.buffer = null;
            return nullReader;
        }
    }

    private void initialize() throws IOException {
        Path path = Paths.get(this.jarPath);
        // A missing file is reported as IOException rather than letting JarFile fail.
        if (!path.toFile().exists()) {
            throw new IOException("JAR file not found: " + this.jarPath);
        } else {
            byte[] binData;
            try (
                    JarFile jar = new JarFile(path.toFile());
                    ){
                // The resource always lives at the fixed entry path inside the JAR.
                ZipEntry binEntry = jar.getEntry(BIN_ENTRY_PATH);
                InputStream stream = binEntry != null ? jar.getInputStream(binEntry) : null;
                if (stream == null) {
                    throw new IOException("BIN entry not found in JAR: " + BIN_ENTRY_PATH);
                }

                // The stream is copied in 4096-byte chunks until read returns -1, leaving the full
                // entry in binData after the JAR is closed.
                try (
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                ){
                    int nRead;
                    byte[] chunk = new byte[4096];
                    while ((nRead = stream.read(chunk, 0, chunk.length)) != -1) {
                        out.write(chunk, 0, nRead);
                    }

                    binData = out.toByteArray();
                }
            }

            // At least a full 28-byte header is required before any getInt on it.
            if (binData.length < HEADER_SIZE) {
                throw new IOException("BIN data too small for header: " + binData.length);
            } else {
                // Every integer in the format is little-endian; without this order the magic check
                // and all offsets would read wrongly.
                this.buffer = ByteBuffer.wrap(binData).order(ByteOrder.LITTLE_ENDIAN);
                if (this.buffer.getInt(0) != MAGIC_NUMBER) {
                    throw new IOException("Invalid BIN magic number for JAR: " + this.jarPath);
                } else {
                    // header: magic, entry count, then the section offsets
                    this.entryCount = this.buffer.getInt(4);
                    this.formIdxOffset = this.buffer.getInt(8);
                    this.hashOffset = this.buffer.getInt(12);
                    this.indexOffset = this.buffer.getInt(16);
                    this.dataOffset = this.buffer.getInt(20);
                    // A zero or negative count is rejected, so a reader in binary mode always has
                    // entries.
                    if (this.entryCount <= 0) {
                        throw new IOException("BIN file is empty or corrupted: entryCount=0");
                    } else {
                        // For example, formIdxOffset 28 and hashOffset 60 give (60 - 28) / 16 = 2
                        // forms.
                        this.formCount = (this.hashOffset - this.formIdxOffset) / FORM_INDEX_ENTRY_SIZE;
                    }
                }
            }
        }
    }

    /**
     * Returns the stored value for a full key, null when the form, the hash or the exact key is
     * absent, and an empty string for a stored zero-length value.
     */
    public String getValue(String fullKey) {
        if (this.isBinaryMode && this.entryCount > 0) {
            String formId = EmbdBinaryFormatUtils.extractFormIdFromKey(fullKey);
            // A key from which no form id can be taken cannot be located in the form index.
            if (formId.isEmpty()) {
                return null;
            } else {
                int formHash = EmbdBinaryFormatUtils.getBKDRHash(formId);
                FormRange range = this.findFormIdRange(formHash);
                if (range == null) {
                    return null;
                } else {
                    int keyHash = EmbdBinaryFormatUtils.getBKDRHash(fullKey);
                    // For example, a range with keyIndexOffset 10 and keyCount 5 searches indices
                    // 10 to 14, first probing 12 at hashOffset + 48.
                    int low = range.keyIndexOffset;
                    int high = range.keyIndexOffset + range.keyCount - 1;
                    int indexInIndex = -1;

                    while (low <= high) {
                        int mid = low + (high - low) / 2;
                        // Hashes are 4-byte ints that must be sorted ascending within each form's
                        // range for this search to work.
                        int currentHash = this.buffer.getInt(this.hashOffset + mid * 4);
                        if (currentHash < keyHash) {
                            low = mid + 1;
                        } else if (currentHash > keyHash) {
                            high = mid - 1;
                        } else {
                            indexInIndex = mid;
                            break;
                        }
                    }

                    if (indexInIndex == -1) {
                        return null;
                    } else {
                        // A matching hash may belong to a different key, so neighbours with the
                        // same hash are checked by bytes.
                        return this.linearSearchIndex(fullKey, indexInIndex, range.keyIndexOffset, range.keyCount);
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Binary search over form hashes, which must be sorted ascending; returns null when no entry
     * has the target hash.
     */
    private FormRange findFormIdRange(int targetHash) {
        if (this.formCount <= 0) {
            return null;
        } else {
            int low = 0;
            int high = this.formCount - 1;
            int formIndex = -1;

            int mid;
            while (low <= high) {
                mid = low + (high - low) / 2;
                int pos = this.formIdxOffset + mid * FORM_INDEX_ENTRY_SIZE;
                int currentHash = this.buffer.getInt(pos);
                if (currentHash < targetHash) {
                    low = mid + 1;
                } else if (currentHash > targetHash) {
                    high = mid - 1;
                } else {
                    formIndex = mid;
                    break;
                }
            }

            if (formIndex == -1) {
                return null;
            } else {
                mid = formIndex;
                // Re-reads the hash at the found index before building the range.
                if (mid >= 0 && this.buffer.getInt(this.formIdxOffset + mid * FORM_INDEX_ENTRY_SIZE) == targetHash) {
                    return this.readFormRangeByIndex(mid);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Reads the key index start and key count at +4 and +8 of the form entry.
     */
    private FormRange readFormRangeByIndex(int index) {
        int pos = this.formIdxOffset + index * FORM_INDEX_ENTRY_SIZE;
        int keyIndexOffset = this.buffer.getInt(pos + 4);
        int keyCount = this.buffer.getInt(pos + 8);
        return new FormRange(keyIndexOffset, keyCount);
    }

    /**
     * Scans from startIndex downward, then upward, while the hash stays equal, staying inside
     * [rangeStart, rangeStart + rangeCount).
     */
    private String linearSearchIndex(String key, int startIndex, int rangeStart, int rangeCount) {
        int keyHash = EmbdBinaryFormatUtils.getBKDRHash(key);
        int rangeEnd = rangeStart + rangeCount;

        int i;
        for (i = startIndex; i >= rangeStart && this.buffer.getInt(this.hashOffset + i * 4) == keyHash; --i) {
            String value = this.attemptReadValue(key, i);
            if (value != null) {
                return value;
            }
        }

        // Starts one above startIndex, since startIndex was already tried by the downward loop.
        for (i = startIndex + 1; i < rangeEnd && this.buffer.getInt(this.hashOffset + i * 4) == keyHash; ++i) {
            String value = this.attemptReadValue(key, i);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    private String attemptReadValue(String key, int index) {
        if (!this.isBinaryMode) {
            return null;
        } else {
            // The same index addresses both the hash array and the key index, so the two sections
            // run in parallel.
            int pos = this.indexOffset + index * KEY_INDEX_ENTRY_SIZE;
            int keyOffset = this.buffer.getInt(pos);
            int keyLength = this.buffer.getInt(pos + 4);
            int valOffset = this.buffer.getInt(pos + 8);
            int valLength = this.buffer.getInt(pos + 12);
            // A cheap check of the UTF-8 length rejects most collisions before any byte comparison.
            if (keyLength != key.getBytes(StandardCharsets.UTF_8).length) {
                return null;
            } else {
                boolean keyMatches = this.compareKeyBytes(key, this.dataOffset + keyOffset, keyLength);
                return keyMatches ? this.readValueFromBuffer(this.dataOffset + valOffset, valLength) : null;
            }
        }
    }

    private boolean compareKeyBytes(String key, int absoluteOffset, int length) {
        if (!this.isBinaryMode) {
            return false;
        } else {
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            if (keyBytes.length != length) {
                return false;
            } else {
                // A duplicate shares the bytes but has its own position, so the shared buffer is
                // not moved.
                ByteBuffer tempBuffer = this.buffer.duplicate();
                tempBuffer.position(absoluteOffset);

                for(int i = 0; i < length; ++i) {
                    if (keyBytes[i] != tempBuffer.get()) {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    private String readValueFromBuffer(int absoluteOffset, int length) {
        // Zero length gives an empty string rather than null, so linearSearchIndex treats a key
        // with an empty value as found.
        if (this.isBinaryMode && length > 0) {
            byte[] bytes = new byte[length];
            ByteBuffer tempBuffer = this.buffer.duplicate();
            tempBuffer.position(absoluteOffset);
            tempBuffer.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } else {
            return "";
        }
    }

    /**
     * Walks all entryCount key entries in order, skipping zero-length keys; equal keys collapse in
     * the set.
     */
    public Set<String> getKeySet() {
        if (this.isBinaryMode && this.entryCount > 0) {
            Set<String> keys = new HashSet<>(this.entryCount);
            int currentPos = this.indexOffset;

            for (int i = 0; i < this.entryCount; ++i) {
                int keyLength = this.buffer.getInt(currentPos + 4);
                if (keyLength > 0) {
                    int keyDataOffset = this.buffer.getInt(currentPos);
                    int absoluteKeyOffset = this.dataOffset + keyDataOffset;
                    byte[] keyBytes = new byte[keyLength];
                    ByteBuffer tempBuffer = this.buffer.duplicate();
                    tempBuffer.position(absoluteKeyOffset);
                    tempBuffer.get(keyBytes);
                    String key = new String(keyBytes, StandardCharsets.UTF_8);
                    keys.add(key);
                }

                // Steps to the next 16-byte key entry whether or not a key was read.
                currentPos += KEY_INDEX_ENTRY_SIZE;
            }

            return keys;
        } else {
            return Collections.emptySet();
        }
    }

    public boolean isBinaryMode() {
        return this.isBinaryMode;
    }

    @Override
    public void close(){
        if (this.buffer instanceof MappedByteBuffer) {
        }

        // Dropping the reference lets the backing byte array be collected.
        this.buffer = null;
    }

    /**
     * Start index and count of one form's keys within the hash array and key index.
     */
    private static class FormRange {
        final int keyIndexOffset;
        final int keyCount;

        FormRange(int keyIndexOffset, int keyCount) {
            this.keyIndexOffset = keyIndexOffset;
            this.keyCount = keyCount;
        }
    }
}
