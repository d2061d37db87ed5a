/*
 * Serves localized strings for a form from a memory-mapped .bin file, or from properties loaded
 * out of a JAR when that file cannot be used. create first tries the mapping constructor and falls
 * back to a map-only instance on any failure; a fallback instance keeps isBinaryMode false and
 * only answers from its map. In binary mode getValue hashes the form part of the key and
 * binary-searches the form index for that form's slice of entries. It then binary-searches the
 * hash array inside the slice and scans neighbouring equal hashes, comparing key bytes before it
 * decodes the value. reloadIfModified, run periodically by the reload service, remaps the file
 * when its modification time grows; close drops the buffer and the key-set cache, which getKeySet
 * rebuilds lazily.
 */
package kd.bos.i18n.core.multilang.binarysearch;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.i18n.core.multilang.I18nResourceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支持Fallback机制的表单资源读取器
 *
 * <p>优先通过内存映射(MMap)读取.bin文件，不可用时降级为JAR包中的Fallback属性</p>
 * <p>支持热重载，检测.bin文件时间戳变化自动重载</p>
 */
public class BinarySearchMMapFormBinaryI18nReader {

    private static final Logger log = LoggerFactory.getLogger(BinarySearchMMapFormBinaryI18nReader.class);
    /**
     * Compared against the little-endian int at byte 0; a mismatch makes initialize fail, which
     * sends create down the fallback path.
     */
    public static final int MAGIC_NUMBER = 1313424203;

    // 头部结构
    private static final int HEADER_SIZE = 28; // 7个int * 4字节
    /**
     * Form index entry: hash at +0, key-entry index at +4, key count at +8; the int at +12 is
     * never read. Also divides the gap between formIdxOffset and hashOffset to give formCount.
     */
    private static final int FORM_INDEX_ENTRY_SIZE = 16; // 每个表单4个int

    /**
     * Key index entry: key offset relative to dataOffset at +0, key length at +4, value offset at
     * +8 (used as an absolute buffer position), value length at +12.
     */
    private static final int KEY_INDEX_ENTRY_SIZE = 16; // 每个key索引4个int

    // 文件路径参数
    private final String binFilePath;
    private final String fallbackJarPath;
    private final String appName;
    private final String locale;

    // 线程安全的模式标志
    private volatile boolean isBinaryMode;

    // 存储.bin文件的最后修改时间，初始值为0
    private volatile long lastModifiedTime = 0L;

    // 条目数量信息
    private int entryCount;

    // 各段偏移量
    private int formIdxOffset;
    /**
     * Byte position of the key index; entry i sits at indexOffset + i * 16.
     */
    private int indexOffset;
    /**
     * Key offsets read from the index are added to this value; value offsets are not.
     */
    private int dataOffset;
    /**
     * Start of one 4-byte hash per entry, kept in ascending unsigned order within each form's
     * slice so getValue can binary-search it.
     */
    public int hashOffset;

    // 表单数量
    private int formCount;

    // MMap缓冲区
    public MappedByteBuffer buffer;

    // 缓存键集合
    private Set<String> allKeysCache = null;

    // JAR包中的Fallback属性
    private Map<String, String> fallbackProperties = Collections.emptyMap();

    /**
     * 构造函数 - 尝试加载.bin文件，失败则抛出异常
     * 如果文件不存在或加载失败会抛出IOException，由调用者决定是否进入降级模式
     *
     * @param binFilePath .bin文件路径
     * @param fallbackJarPath 多语JAR包路径
     * @param appName 应用名
     * @param locale 语言环境
     * @throws IOException 如果.bin文件加载失败
     */
    public BinarySearchMMapFormBinaryI18nReader(String binFilePath, String fallbackJarPath,
                                                String appName, String locale) throws IOException {
        this.binFilePath = binFilePath;
        this.fallbackJarPath = fallbackJarPath;
        this.appName = appName;
        this.locale = locale;

        // 尝试初始化.bin文件，失败则抛出异常
        initialize();
        // Reached only when initialize returned without throwing, so an instance built here always
        // starts with a mapped buffer.
        isBinaryMode = true;
    }

    /**
     * 私有构造函数 - 仅用于降级模式
     * 用于在.bin文件不存在或损坏时创建只读Fallback实例
     *
     * @param binFilePath .bin文件路径
     * @param fallbackJarPath 多语JAR包路径
     * @param appName 应用名
     * @param locale 语言环境
     * @param fallbackProperties 从JAR包加载的Fallback属性
     */
    private BinarySearchMMapFormBinaryI18nReader(String binFilePath, String fallbackJarPath,
                                                 String appName, String locale, Map<String, String> fallbackProperties) {
        this.binFilePath = binFilePath;
        this.fallbackJarPath = fallbackJarPath;
        this.appName = appName;
        this.locale = locale;
        // A null map is replaced with the empty map so that getValue and getKeySet never
        // dereference null in this mode.
        this.fallbackProperties = fallbackProperties != null ? fallbackProperties : Collections.emptyMap();
        // With isBinaryMode false, reloadIfModified returns at once, so this instance keeps
        // answering from the map even if the .bin file appears later.
        isBinaryMode = false;
        buffer = null;
        entryCount = 0;
        lastModifiedTime = 0L;
    }

    /**
     * 创建表单二进制读取器的工厂方法
     * 优先尝试创建正常的MMap读取器，失败时自动降级到只读模式
     *
     * @param binFilePath .bin文件路径
     * @param jarPath 多语JAR包路径
     * @param appName 应用名
     * @param locale 语言环境
     * @return 表单二进制读取器实例（正常或降级模式）
     */
    public static BinarySearchMMapFormBinaryI18nReader create(String binFilePath, String jarPath,
                                                              String appName, String locale) {
        // Any exception from the mapping constructor, not only IOException, leads to the fallback
        // path; only the message is logged, not the stack trace.
        try {
            // 先尝试创建正常的MMap读取器
            return new BinarySearchMMapFormBinaryI18nReader(binFilePath, jarPath, appName, locale);
        } catch (Exception e) {
            // 如果失败，降级到Fallback模式
            log.warn("MMap Reader initialization failed, switching to Fallback mode: {} - {}", binFilePath, e.getMessage());
            return createFallbackReader(binFilePath, jarPath, appName, locale);
        }
    }

    /**
     * 创建Fallback模式的读取器实例
     * 用于在.bin文件不可用时提供只读访问
     *
     * @param binFilePath .bin文件路径
     * @param jarPath 多语JAR包路径
     * @param appName 应用名
     * @param locale 语言环境
     * @return Fallback模式的读取器实例
     */
    public static BinarySearchMMapFormBinaryI18nReader createFallbackReader(String binFilePath, String jarPath,
                                                                            String appName, String locale) {
        // If form id extraction or JAR loading throws, a reader is still returned with an empty
        // map, so its getValue returns null for every key and getKeySet is empty.
        try {
            // 从.bin文件路径提取表单ID用于加载JAR包Fallback数据
            String formId = extractFormIdFromBinPath(binFilePath);
            Map<String, String> props = I18nResourceLoader.loadFallbackProperties(jarPath, formId, appName, locale);
            // 创建Fallback模式实例
            return new BinarySearchMMapFormBinaryI18nReader(binFilePath, jarPath, appName, locale, props);
        } catch (Exception e) {
            log.error("Fallback reader creation failed, returning empty reader: {}", binFilePath, e);
            // 连JAR包Fallback也失败，返回空的Fallback实例
            return new BinarySearchMMapFormBinaryI18nReader(binFilePath, jarPath, appName, locale, Collections.emptyMap());
        }
    }

    /**
     * 从.bin文件路径提取表单ID
     * 例如：sch_emplpindexform-meta-resource-zh_CN.bin -> sch_emplpindexform
     *
     * @param binPath .bin文件路径
     * @return 提取的表单ID
     */
    private static String extractFormIdFromBinPath(String binPath) {
        // A null path yields the literal id "unknown" instead of an exception.
        if (binPath == null) return "unknown";

        // 获取文件名
        String name = new File(binPath).getName();

        // 移除.bin后缀
        if (name.endsWith(".bin")) {
            name = name.substring(0, name.length() - 4);
        }

        // 提取表单ID（在"-meta-resource-"之前的部分）
        int idx = name.indexOf("-meta-resource-");
        // idx > 0 requires at least one character before the marker; a name without the marker, or
        // one starting with it, is returned as the whole stem, e.g. "abc.bin" gives "abc".
        if (idx > 0) {
            return name.substring(0, idx);
        }

        return name;
    }

    /**
     * 初始化.bin文件读取器，使用内存映射(MMap)方式提高性能
     * 从文件头部读取各种偏移量和表单数量信息
     */
    private void initialize() throws IOException {
        Path path = Paths.get(binFilePath);
        // A missing file is reported as IOException so that create falls back instead of trying to
        // map it.
        if (!path.toFile().exists()) {
            throw new IOException("BIN file not found: " + binFilePath);
        }

        // 记录初始时间戳
        FileTime fileTime = Files.getLastModifiedTime(path);
        // The timestamp is taken before the file is opened, so reloadIfModified compares later
        // modification times with this value even when the checks below fail.
        lastModifiedTime = fileTime.toMillis();
        // 使用 try-with-resources 确保 FileChannel 被自动关闭
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            long fileSize = channel.size();

            // 检查文件大小是否足够容纳头部
            if (fileSize < HEADER_SIZE) {
                // A file shorter than 28 bytes cannot hold the header ints read below.
                throw new IOException("BIN file too small for header: " + fileSize);
            }

            // 映射整个文件
            buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
            // Every int read in this class assumes little-endian order; the default big-endian
            // order would misread the magic number and all the offsets.
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // 读取魔法数字并验证
            int magic = buffer.getInt(0);
            if (magic != MAGIC_NUMBER) {
                throw new IOException("Invalid BIN magic number for file: " + binFilePath);
            }

            // 读取条目数量
            this.entryCount = buffer.getInt(4);

            // 读取各段偏移量
            this.formIdxOffset = buffer.getInt(8);
            // Offsets follow at bytes 8, 12, 16 and 20, after the entry count at byte 4; the
            // seventh header int, at byte 24, is not read.
            this.hashOffset = buffer.getInt(12);
            this.indexOffset = buffer.getInt(16);
            this.dataOffset = buffer.getInt(20);

            // 检查条目数量是否为0
            if (entryCount <= 0) {
                // A zero or negative count aborts before formCount is derived. That count assumes
                // the form index ends where the hash array starts: formIdxOffset 28 and hashOffset
                // 92 give (92 - 28) / 16 = 4 forms.
                throw new IOException("BIN file is empty or corrupted: entryCount=0");
            }

            // 计算表单数量
            this.formCount = (hashOffset - formIdxOffset) / FORM_INDEX_ENTRY_SIZE;

        } catch (Exception e) {
            // Clearing the buffer leaves no half-validated mapping behind; the wrapped IOException
            // still reaches the constructor or reloadIfModified.
            close(); // 异常时触发清理
            throw new IOException("Failed to initialize MMap Reader for " + binFilePath, e);
        }
    }

    /**
     * 核心热重载功能：检查文件修改时间，如有更新则重载。
     * <p>此方法设计为由定时任务调用，主动维护资源的一致性。</p>
     * @return true 如果文件被成功重载, false 如果文件未更新或重载失败
     */
    public synchronized boolean reloadIfModified() {
        // Fallback instances never reload, even if the .bin file now exists.
        if (!isBinaryMode) {
            return false; // 从未初始化成功，无需重载
        }

        try {
            // 1. 检查文件时间戳
            Path path = Paths.get(binFilePath);
            // Throws if the file has been removed; the catch below then clears the buffer.
            long currentModifiedTime = Files.getLastModifiedTime(path).toMillis();

            // Only a strictly newer timestamp triggers a reload; an equal or older one, e.g. after
            // an older copy is restored, is ignored.
            if (currentModifiedTime <= lastModifiedTime) {
                return false;
            }

            // 2. 文件已更新，执行重载:
            // a) 释放旧的资源引用。
            close();
            // b) 重新初始化，加载新的数据。
            initialize();

            // 确保重载成功后，状态恢复为 binary mode
            isBinaryMode = buffer != null;
            // Because close cleared allKeysCache before initialize ran, the next getKeySet call
            // reads its keys from the new mapping.
            if (!isBinaryMode) {
                return false;
            }

            log.info("[HotReload] Reload successful: {}", binFilePath);
            return true;

        } catch (Exception e) {
            // 3. 捕获重载异常，保证线程池和调用者安全。
            log.error("[HotReload] Reload failed for: {}", binFilePath, e);
            // After a failed reload the buffer is null while isBinaryMode stays true, so getValue
            // takes its map branch and getKeySet reads the map.
            close(); // 尽量清理资源
            return false;
        }
    }

    /**
     * 根据键获取对应的本地化文本
     * 二进制模式下从.bin文件中查找，否则从JAR包的Fallback数据中查找
     *
     * @param key 要查找的键
     * @return 对应的值，未找到返回null
     */
    public synchronized String getValue(String key) {
        // 如果是二进制模式且buffer不为空且entryCount > 0，则从.bin文件中查找
        if (isBinaryMode && buffer != null && entryCount > 0) {
            // 1. 提取FormId并计算哈希
            String formId = BinarySearchBinaryFormatUtils.extractFormIdFromKey(key);
            // extractFormIdFromKey decides which part of the key names the form; an empty result
            // ends the lookup before any hashing.
            if (formId.isEmpty()) {
                return null; // 键格式不符合要求
            }

            // Matched against the hash at +0 of each form index entry.
            int formHash = BinarySearchBinaryFormatUtils.getBKDRHash(formId);

            // 2. 在FormId索引中查找表单范围（二分查找）
            FormRange range = findFormIdRange(formHash);
            if (range == null) {
                return null; // 表单不存在
            }

            // 3. 在对应范围内查找键
            int keyHash = BinarySearchBinaryFormatUtils.getBKDRHash(key);

            // 二分查找keyHash在范围内的位置
            int l = range.keyIndexOffset;
            // keyIndexOffset counts entries, not bytes: a range with keyIndexOffset 10 and
            // keyCount 5 searches entries 10 to 14, probing m = 12 first at byte hashOffset + 48.
            int r = range.keyIndexOffset + range.keyCount - 1;
            int idx = -1;

            // 使用Integer.toUnsignedLong进行无符号整数比较
            long unsignedKeyHash = Integer.toUnsignedLong(keyHash);

            while (l <= r) {
                int m = l + (r - l) / 2;

                // 从哈希数组中读取哈希值
                int currentHash = buffer.getInt(hashOffset + m * 4);
                // Hashes are compared as unsigned to match the order of the array; a signed
                // comparison would misplace hashes that have the top bit set.
                long unsignedCurrentHash = Integer.toUnsignedLong(currentHash);

                if (unsignedCurrentHash < unsignedKeyHash) {
                    l = m + 1;
                } else if (unsignedCurrentHash > unsignedKeyHash) {
                    r = m - 1;
                } else {
                    idx = m;
                    // Any index with an equal hash may be hit first; equal hashes sit next to each
                    // other, so the linear scan covers the rest of that run.
                    break;
                }
            }

            if (idx == -1) {
                return null; // 哈希值未找到
            }

            // 线性扫描相同哈希的所有条目
            return linearSearchIndex(key, idx, range.keyIndexOffset, range.keyCount);
        } else {
            // 否则从JAR包的Fallback数据中查找
            return fallbackProperties.get(key);
        }
    }

    /**
     * 在FormId索引中二分查找表单哈希，返回该表单的键索引范围
     *
     * @param targetHashInt 表单ID的哈希值
     * @return 表单范围，未找到返回null
     */
    public FormRange findFormIdRange(int targetHashInt) {
        if (formCount <= 0) return null;
        // 使用Integer.toUnsignedLong进行无符号整数比较
        long unsignedTargetHash = Integer.toUnsignedLong(targetHashInt);
        int l = 0, r = formCount - 1;
        while (l <= r) {
            int m = l + (r - l) / 2;
            // Form entries must be in ascending unsigned hash order; each probe reads only the
            // hash, and readFormRangeByIndex reads the remaining fields of the match.
            int pos = formIdxOffset + m * FORM_INDEX_ENTRY_SIZE;

            int hash = buffer.getInt(pos);
            long unsignedHash = Integer.toUnsignedLong(hash);

            if (unsignedHash < unsignedTargetHash) {
                l = m + 1;
            } else if (unsignedHash > unsignedTargetHash) {
                r = m - 1;
            } else {
                return readFormRangeByIndex(m);
            }
        }
        return null;
    }

    /**
     * 读取指定下标表单的键索引范围
     *
     * @param index 表单在FormId索引中的下标
     * @return 表单范围
     */
    private FormRange readFormRangeByIndex(int index) {
        int pos = formIdxOffset + index * FORM_INDEX_ENTRY_SIZE;
        // Bytes +4 and +8 of the entry; the int at +12 is left unread.
        int keyIndexOffset = buffer.getInt(pos + 4);
        int keyCount = buffer.getInt(pos + 8);

        return new FormRange(keyIndexOffset, keyCount);
    }

    /**
     * idx must already hold the key's hash; l and count are the form's first entry index and entry
     * count, which bound both scans.
     */
    private String linearSearchIndex(String key, int idx, int l, int count) {
        int keyHashInt = BinarySearchBinaryFormatUtils.getBKDRHash(key);

        // === 1. 向前查找相同哈希的条目 ===
        for (int i = idx; i >= l; i--) {
            // Plain int inequality is enough here because equality does not depend on signedness;
            // the first different hash ends the run.
            if (buffer.getInt(hashOffset + i * 4) != keyHashInt) {
                break; // 哈希值不匹配，停止向前查找
            }

            // 比较键内容
            String value = attemptReadValue(key, i);
            if (value != null) return value;
        }

        // === 2. 向后查找相同哈希的条目 ===
        for (int i = idx + 1; i < l + count; i++) {
            // The forward scan starts at idx + 1 because idx was already tried, and stops at l +
            // count - 1, the form's last entry.
            if (buffer.getInt(hashOffset + i * 4) != keyHashInt) {
                break; // 哈希值不匹配，停止向后查找
            }

            // 比较键内容
            String value = attemptReadValue(key, i);
            if (value != null) return value;
        }

        // Null when every equal-hash entry had different key bytes, that is, the hash matched but
        // no stored key did.
        return null;
    }

    /**
     * Reads the entry's 16-byte index record and returns its value only when the stored key bytes
     * equal the UTF-8 bytes of key.
     */
    private String attemptReadValue(String key, int entryIndex) {
        // 1. 计算MMap中的键索引位置
        int pos = indexOffset + entryIndex * KEY_INDEX_ENTRY_SIZE;

        // 从 MMap 中读取 16 字节索引项
        int keyOffset = buffer.getInt(pos);
        int keyLength = buffer.getInt(pos + 4);
        int valOffset = buffer.getInt(pos + 8);
        int valLength = buffer.getInt(pos + 12);

        // 2. 快速失败检查 (Quick Length Check)
        // 如果查询的 key 长度和 MMap 中存储的长度不同，立即返回，避免读取 key Bytes
        int keyByteLength = key.getBytes(StandardCharsets.UTF_8).length;
        if (keyLength != keyByteLength) {
            // Entries whose stored length differs from the key's UTF-8 byte length are rejected
            // before any bytes are copied out of the mapping.
            return null;
        }
        // 3. 字节比较/精确匹配
        boolean keyMatches = compareKeyBytes(key, dataOffset + keyOffset, keyLength);
        // The key offset is relative to dataOffset, but valOffset is passed on unchanged as an
        // absolute position.
        if (keyMatches) {
            return readValueFromBuffer(valOffset, valLength);
        }
        // 4. 键不匹配
        return null;
    }

    /**
     * Copies length bytes starting at absoluteOffset and compares them with the UTF-8 encoding of
     * key; Arrays.equals also returns false when the two lengths differ.
     */
    private boolean compareKeyBytes(String key, int absoluteOffset, int length) {
        // 将请求的key编码为字节
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);

        // 从MappedByteBuffer中读取指定长度的字节
        byte[] mmapBytes = new byte[length];

        // 使用副本读取，不改动主buffer的位置
        ByteBuffer temp = this.buffer.duplicate();
        // A duplicate has its own position over the same content, so moving it here leaves the
        // shared buffer's position untouched for other callers.
        temp.position(absoluteOffset);
        // Throws BufferUnderflowException if the range runs past the end of the mapping.
        temp.get(mmapBytes);

        // 返回字节数组比较结果
        return Arrays.equals(keyBytes, mmapBytes);
    }

    /**
     * 从缓冲区读取值字符串
     * 根据偏移量和长度读取对应的值数据
     *
     * @param absoluteOffset 值数据的绝对偏移量
     * @param length 值数据的长度
     * @return 读取的值字符串
     */
    private String readValueFromBuffer(int absoluteOffset, int length) {
        // Returning an empty string for length 0 keeps a present-but-empty value distinct from the
        // null that means not found.
        if (length <= 0) return "";

        // 在MappedByteBuffer上创建一个副本以进行位置管理，避免干扰主buffer
        byte[] bytes = new byte[length];
        ByteBuffer temp = this.buffer.duplicate();
        temp.position(absoluteOffset);
        temp.get(bytes);

        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 从.bin文件路径提取表单ID
     *
     * @return 提取的表单ID
     */
    private String binFilePathToFormId() {
        String name = new File(binFilePath).getName();
        return name.endsWith(".bin") ? name.substring(0, name.length() - 4) : name;
    }

    /**
     * 获取所有键的集合
     * 二进制模式下取.bin文件中的键，否则取JAR包Fallback数据中的键
     *
     * @return 包含所有键的集合
     */
    public synchronized Set<String> getKeySet() {
        // Computed once; the same mutable set instance is returned on every call until close
        // clears it.
        if (allKeysCache != null) {
            return allKeysCache;
        }

        if (isBinaryMode && buffer != null) {
            // Walks all entryCount index entries, so keys that are equal across forms collapse
            // into one element.
            allKeysCache = readAllKeys();
        } else {
            allKeysCache = new HashSet<>(fallbackProperties.keySet());
        }

        return allKeysCache;
    }

    /**
     * 从.bin文件中读取所有键
     * 遍历索引区域，提取所有键字符串
     *
     * @return 包含所有键的集合
     */
    private Set<String> readAllKeys() {
        if (buffer == null) return Collections.emptySet();
        // Sized by entryCount, since each entry adds at most one key.
        Set<String> keys = new HashSet<>(entryCount);

        for (int i = 0; i < entryCount; i++) {
            int pos = indexOffset + i * KEY_INDEX_ENTRY_SIZE;
            int keyOffset = buffer.getInt(pos);
            int keyLength = buffer.getInt(pos + 4);

            // Key offsets are relative to dataOffset, as in attemptReadValue.
            String key = readKeyFromBuffer(dataOffset + keyOffset, keyLength);
            keys.add(key);
        }

        return keys;
    }

    /**
     * 从缓冲区读取键字符串
     * 根据偏移量和长度读取对应的键数据
     *
     * @param absoluteOffset 键数据的绝对偏移量
     * @param length 键数据的长度
     * @return 读取的键字符串
     */
    private String readKeyFromBuffer(int absoluteOffset, int length) {
        // 长度为负或零是无效的，返回空字符串
        if (length <= 0) return "";

        // 在MappedByteBuffer上创建一个副本以进行位置管理，避免干扰主缓冲区
        byte[] bytes = new byte[length];
        ByteBuffer temp = this.buffer.duplicate();
        temp.position(absoluteOffset);
        temp.get(bytes);

        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 关闭读取器，释放资源
     * 清空缓存引用以帮助GC回收
     */
    public void close() {
        // 浅度释放：只断开强引用，等待 GC
        buffer = null;
        // Clearing the cache forces getKeySet to rebuild after a reload; isBinaryMode is not
        // touched, so until the buffer is set again getValue answers from the fallback map.
        allKeysCache = null;
    }

    /**
     * 检查读取器当前是否处于二进制模式
     *
     * @return true表示处于二进制模式，false表示处于Fallback模式
     */
    public boolean isBinaryMode() {
        return isBinaryMode;
    }

    /**
     * 资源释放入口
     * 仅记录日志，并不实际卸载 MMap 映射；MappedByteBuffer 的释放由 GC 负责。
     */
    public static void releaseAllMappedResources() {
        log.warn("Executing high-risk operation BinarySearchMMapFormBinaryI18nReader.releaseAllMappedResources()");
        log.info("Static resource release process completed.");
    }

    /**
     * 表单范围内部类
     * 存储从FormId索引中查找到的表单的键索引范围
     */
    public static class FormRange {
        /**
         * An entry index, not a byte offset: getValue uses it directly as the first slot in the
         * hash array and the key index.
         */
        public final int keyIndexOffset;
        public final int keyCount;

        /**
         * 构造函数
         *
         * @param keyIndexOffset 该表单的键索引偏移量
         * @param keyCount 该表单的键数量
         */
        FormRange(int keyIndexOffset, int keyCount) {
            this.keyIndexOffset = keyIndexOffset;
            this.keyCount = keyCount;
        }
    }

    /**
     * 验证.bin文件的完整性和数据有效性
     *
     * @return 描述验证结果的字符串
     */
    public String validateIntegrity() {
        // Needs a live mapping; fallback instances and readers whose buffer has been cleared get a
        // fixed message instead.
        if (!isBinaryMode || buffer == null) {
            return "Not in MMap mode or buffer is empty";
        }

        StringBuilder report = new StringBuilder();
        report.append(".bin File Integrity Validation Report:\n");
        report.append("  File Size: ").append(buffer.capacity()).append(" bytes\n");
        report.append("  Entry Count: ").append(entryCount).append("\n");
        report.append("  DataOffset: ").append(dataOffset).append("\n");

        // 验证每个键条目的数据
        boolean allValid = true;
        for (int i = 0; i < entryCount; i++) {
            int pos = indexOffset + i * KEY_INDEX_ENTRY_SIZE;

            // 检查索引范围
            if (pos + KEY_INDEX_ENTRY_SIZE > buffer.capacity()) {
                // An index record past the end cannot be read, so the entry is reported and the
                // remaining checks for it are skipped.
                report.append("  Entry ").append(i).append(" Index out of bounds\n");
                allValid = false;
                continue;
            }

            int keyOffset = buffer.getInt(pos);
            int keyLength = buffer.getInt(pos + 4);
            int valOffset = buffer.getInt(pos + 8);
            int valLength = buffer.getInt(pos + 12);

            // 检查长度是否合理
            if (keyLength <= 0 || keyLength > 1000) {
                // Key lengths outside 1 to 1000 and value lengths outside 0 to 10000 are reported;
                // each failed check uses continue, so later checks never read through a bad
                // offset.
                report.append("  Entry ").append(i).append(" Invalid key length: ").append(keyLength).append("\n");
                allValid = false;
                continue;
            }

            // 检查偏移量是否在范围内
            long keyAbsOffset = (long)dataOffset + keyOffset;
            // The sum is taken in long so a large dataOffset plus keyOffset cannot wrap to a small
            // int; capacity 4096, dataOffset 4000, keyOffset 90 and keyLength 10 give 4100 > 4096,
            // so the entry is reported.
            if (keyAbsOffset < 0 || keyAbsOffset + keyLength > buffer.capacity()) {
                report.append("  Entry ").append(i).append(" Key data out of bounds\n");
                allValid = false;
                continue;
            }

            // 检查值长度是否合理
            if (valLength < 0 || valLength > 10000) {
                report.append("  Entry ").append(i).append(" Invalid value length: ").append(valLength).append("\n");
                allValid = false;
                continue;
            }

            // valOffset is checked as an absolute position, the same way readValueFromBuffer uses
            // it.
            if ((long)valOffset + valLength > buffer.capacity()) {
                report.append("  Entry ").append(i).append(" Value data out of bounds\n");
                allValid = false;
                continue;
            }

            try {
                // 尝试读取键
                String key = readKeyFromBuffer((int)keyAbsOffset, keyLength);
                // readKeyFromBuffer never returns null, so only an empty result can trigger this.
                if (key == null || key.isEmpty()) {
                    report.append("  Entry ").append(i).append(" Key read as empty\n");
                    allValid = false;
                }
            } catch (Exception e) {
                // new String replaces malformed UTF-8 instead of throwing, so this branch is
                // reached by buffer read exceptions rather than by decoding.
                report.append("  Entry ").append(i).append(" Key UTF-8 decoding failed\n");
                allValid = false;
            }

            try {
                // 尝试读取值
                String value = readValueFromBuffer(valOffset, valLength);
                if (value == null) {
                    report.append("  Entry ").append(i).append(" Value read failed\n");
                    allValid = false;
                }
            } catch (Exception e) {
                report.append("  Entry ").append(i).append(" Value UTF-8 decoding failed\n");
                allValid = false;
            }
        }

        if (allValid) {
            report.append("  All entries passed validation!\n");
        } else {
            report.append("  Issues found during validation.\n");
        }

        return report.toString();
    }

    /**
     * 调试方法：打印所有键的详细信息
     * 用于验证键的存储和哈希计算是否正确
     */
    public void debugPrintAllKeysWithDetails() {
        if (isBinaryMode && buffer != null) {
            log.info(".bin file All Key Details:");
            for (int i = 0; i < entryCount; i++) {
                int pos = indexOffset + i * KEY_INDEX_ENTRY_SIZE;
                int keyOffset = buffer.getInt(pos);
                int keyLength = buffer.getInt(pos + 4);

                String key = readKeyFromBuffer(dataOffset + keyOffset, keyLength);
                // Hashes are logged as signed ints, so values above 2^31 - 1 appear negative even
                // though the searches order them as unsigned.
                int keyHash = BinarySearchBinaryFormatUtils.getBKDRHash(key);

                log.info("  [{}] KeyHash={}, KeyOffset={}, KeyLength={}, Key=\"{}\"",
                        i, keyHash, keyOffset, keyLength, key);
            }
        } else {
            log.info("Not in MMap mode or buffer is empty");
        }
    }

    /**
     * 调试方法：打印FormId索引的内容
     * 用于验证表单索引是否正确构建
     */
    public void debugPrintFormIdIndex() {
        // Printed in stored order, which findFormIdRange needs to be ascending by unsigned hash.
        if (isBinaryMode && buffer != null && formCount > 0) {
            log.info("FormId Index Content:");
            for (int i = 0; i < formCount; i++) {
                int pos = formIdxOffset + i * FORM_INDEX_ENTRY_SIZE;
                int formHash = buffer.getInt(pos);
                int keyIndexOffset = buffer.getInt(pos + 4);
                int keyCount = buffer.getInt(pos + 8);

                log.info("  [{}] FormHash={}, KeyIndexOffset={}, KeyCount={}",
                        i, formHash, keyIndexOffset, keyCount);
            }
        } else {
            log.info("No FormId Index available");
        }
    }

    /**
     * 调试方法：打印键哈希数组的内容
     * 用于验证哈希计算和排序是否正确
     *
     * @param startIndex 起始索引
     * @param count 要打印的条目数量
     */
    public void debugPrintKeyHashArray(int startIndex, int count) {
        if (isBinaryMode && buffer != null) {
            log.info("Key Hash Array Content:");
            for (int i = 0; i < count; i++) {
                // startIndex counts entries, so startIndex 10 with i = 2 reads byte hashOffset +
                // 48.
                int pos = hashOffset + (startIndex + i) * 4;
                int hash = buffer.getInt(pos);

                log.info("  [{}] Hash={}", startIndex + i, hash);
            }
        } else {
            log.info("Not in MMap mode or buffer is empty");
        }
    }
}
