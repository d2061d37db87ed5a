/*
 * Serialises properties whose keys carry a form prefix (the text before the first dot) into one
 * little-endian byte array laid out for binary search. The array holds a 28-byte header, a form
 * index sorted by unsigned form hash, a parallel array of key hashes, a key index, then all key
 * bytes followed by all value bytes. buildFlatBinary uses extractFormIdFromKey to group keys and
 * getBKDRHash for both form and key hashes, so a reader must hash the same way and compare
 * unsigned. Within each form the keys sit contiguously in unsigned key-hash order, which lets a
 * reader narrow to one form's range and then binary-search its hashes.
 */
package kd.bos.i18n.core.multilang.binarysearch;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinarySearchBinaryFormatUtils {

	private static final Logger log = LoggerFactory.getLogger(BinarySearchBinaryFormatUtils.class);

	/**
	 * The header is seven 4-byte ints (magic, entry count, four block offsets and a reserved
	 * zero), which is why HEADER_SIZE is 28; both index entry sizes are four ints.
	 */
	public static final int MAGIC_NUMBER = 1313424203;
	public static final int HEADER_SIZE = 28;
	public static final int FORM_INDEX_ENTRY_SIZE = 16;
	public static final int KEY_INDEX_ENTRY_SIZE = 16;

	// 构建扁平化的二进制
	public static byte[] buildFlatBinary(Properties props) throws IOException {
		// Empty input yields a zero-length array rather than a header-only file, and so does input
		// in which no key has a form prefix.
		if (props.isEmpty()) {
			return new byte[0];
		}

		// Key, FormId, HashCode
		class KeyData {
			final String key;
			final String formId;
			final int hash;

			KeyData(String key, String formId, int hash) {
				this.key = key;
				this.formId = formId;
				this.hash = hash;
			}
		}

		List<KeyData> allKeyData = new ArrayList<>();
		// Keys without a dot, or starting with one, get an empty form id and are dropped; e.g.
		// "F.a.b" is kept under form "F", while ".x" and "x" are not.
		for (String key : props.stringPropertyNames()) {
			String formId = extractFormIdFromKey(key);
			if (!formId.isEmpty()) {
				// 仅处理带有 FormId 前缀的 Key
				allKeyData.add(new KeyData(key, formId, getBKDRHash(key)));
			}
		}

		if (allKeyData.isEmpty()) {
			return new byte[0];
		}

		// 3. 外层排序：按 FormId (字典序) -> 然后按 Key 的 Hash 值 (无符号) 升序
		allKeyData.sort((d1, d2) -> {
			// Grouping by form id first keeps each form's keys contiguous; the unsigned order
			// within a group must match the unsigned comparison a reader uses, since a signed
			// order would put negative hashes first.
			int formIdCompare = d1.formId.compareTo(d2.formId);
			if (formIdCompare != 0)
				return formIdCompare;
			// 关键：无符号比较
			return Integer.compareUnsigned(d1.hash, d2.hash);
		});

		final int totalEntryCount = allKeyData.size();

		// 4. 动态构建 Form ID Index 和记录 Key 范围
		Map<String, Integer> firstKeyIndexMap = new HashMap<>(16);
		Map<String, Integer> lastKeyIndexMap = new HashMap<>(16);

		// Because the list is sorted, the first and last positions seen for a form bound one
		// contiguous run; e.g. forms A, A, B give A the range 0..1 and B the range 2..2.
		for (int i = 0; i < totalEntryCount; i++) {
			KeyData data = allKeyData.get(i);
			String formId = data.formId;

			if (!firstKeyIndexMap.containsKey(formId)) {
				firstKeyIndexMap.put(formId, i);
			}
			lastKeyIndexMap.put(formId, i);
		}

		List<FormIndexEntry> formIndices = new ArrayList<>(10);
		for (Map.Entry<String, Integer> entry : firstKeyIndexMap.entrySet()) {
			String formId = entry.getKey();
			int startIdx = entry.getValue();
			int endIdx = lastKeyIndexMap.get(formId);

			FormIndexEntry e = new FormIndexEntry();
			e.formIdHash = getBKDRHash(formId);
			e.keyIndexOffset = startIdx;
			// keyIndexOffset is an entry index into the key index and hash array, not a byte
			// offset; the count is end - start + 1.
			e.keyCount = endIdx - startIdx + 1;
			formIndices.add(e);
		}

		// The form index is reordered by unsigned form hash, independent of the lexicographic
		// order used for keys, so the forms' key ranges need not appear in ascending offset order.
		formIndices.sort((e1, e2) -> Integer.compareUnsigned(e1.formIdHash, e2.formIdHash));
		final int formCount = formIndices.size();

		// 5. 准备组件数据结构
		List<Integer> keyHashes = new ArrayList<>(totalEntryCount);
		List<KeyIndexEntry> keyIndices = new ArrayList<>(totalEntryCount);
		List<byte[]> keyBytesList = new ArrayList<>(totalEntryCount);
		List<byte[]> valueBytesList = new ArrayList<>(totalEntryCount);

		int currentKeyOffset = 0;
		int currentValueOffset = 0;

		// 6. 遍历排序后的 Key 列表，构建 Hash、Index 和数据块
		for (KeyData data : allKeyData) {
			String value = props.getProperty(data.key);
			if (value == null) {
				value = "";
			}

			keyHashes.add(data.hash);

			byte[] kBytes = data.key.getBytes(StandardCharsets.UTF_8);
			byte[] vBytes = value.getBytes(StandardCharsets.UTF_8);

			keyBytesList.add(kBytes);
			valueBytesList.add(vBytes);

			KeyIndexEntry entry = new KeyIndexEntry();

			entry.keyOffset = currentKeyOffset;
			entry.keyLength = kBytes.length;
			entry.valueOffset = currentValueOffset;
			entry.valueLength = vBytes.length;

			keyIndices.add(entry);

			// 更新数据偏移量
			currentKeyOffset += kBytes.length;
			currentValueOffset += vBytes.length;
		}

		// 7. 计算最终布局并写入 byte[]
		final int formIndexSize = formCount * FORM_INDEX_ENTRY_SIZE;
		final int hashArraySize = totalEntryCount * 4;
		final int keyIndexSize = totalEntryCount * KEY_INDEX_ENTRY_SIZE;
		final int keyDataSize = currentKeyOffset;
		final int valueDataSize = currentValueOffset;

		// Blocks are packed back to back; e.g. 2 forms and 3 keys put the hash array at 28+32=60,
		// the key index at 60+12=72 and the data at 72+48=120.
		final int formIdxOffset = HEADER_SIZE;
		final int hashOffset = formIdxOffset + formIndexSize;
		final int indexOffset = hashOffset + hashArraySize;
		final int dataOffset = indexOffset + keyIndexSize;
		final int totalSize = dataOffset + keyDataSize + valueDataSize;

		ByteBuffer buffer = ByteBuffer.allocate(totalSize);
		// Every int, header included, is little-endian, and a reader must use the same order.
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// 写入 Header
		buffer.putInt(MAGIC_NUMBER);
		buffer.putInt(totalEntryCount);
		buffer.putInt(formIdxOffset);
		buffer.putInt(hashOffset);
		buffer.putInt(indexOffset);
		buffer.putInt(dataOffset);
		buffer.putInt(0); // Reserved

		// 1. 写入 Form ID Index Block
		for (FormIndexEntry form : formIndices) {
			buffer.putInt(form.formIdHash);
			buffer.putInt(form.keyIndexOffset);
			buffer.putInt(form.keyCount);
			buffer.putInt(0); // Reserved
		}

		// 2. 写入 Key Hash Array
		for (int hash : keyHashes) {
			buffer.putInt(hash);
		}

		// 3. 写入 Entry Index Block 和 Data Block
		int valueDataStart = keyDataSize;

		// 写入 Key Index Block (Entry 已按 FormId 和 Hash 排序；Value 偏移量为文件内绝对位置)
		for (KeyIndexEntry entry : keyIndices) {
			buffer.putInt(entry.keyOffset);
			buffer.putInt(entry.keyLength);
			// Unlike keyOffset, which stays relative to dataOffset, the stored value offset is
			// absolute: dataOffset plus the whole key block length plus the value's relative
			// offset.
			buffer.putInt(dataOffset + valueDataStart + entry.valueOffset);
			buffer.putInt(entry.valueLength);
		}

		// 写入 Key Data Block
		for (byte[] kBytes : keyBytesList) {
			buffer.put(kBytes);
		}

		// 写入 Value Data Block
		for (byte[] vBytes : valueBytesList) {
			buffer.put(vBytes);
		}

		// The heap buffer was sized exactly to totalSize and filled completely, so its backing
		// array is the whole file.
		return buffer.array();
	}

	// Form ID 索引项 (用于构建二进制结构)
	private static class FormIndexEntry {
		int formIdHash; // Form ID 的 BKDR Hash 值
		int keyIndexOffset; // 在 Key Index Block 中的起始索引
		int keyCount; // 该 Form ID 下的 Key 总数
	}

	// Key Index Entry (用于构建二进制结构)
	private static class KeyIndexEntry {
		int keyOffset; // Key 字符串在数据块中的偏移量
		int keyLength;
		int valueOffset; // Value 字符串在数据块中的偏移量
		int valueLength;
	}

	/**
	 * Only the exact path string matches; e.g. app "aef" and locale "zh_CN" require
	 * "resources/aef_zh_CN.properties".
	 */
	public static boolean isMetaResourceFile(String fileName, String appName, String locale) {
		final String targetPath = "resources/" + appName + "_" + locale + ".properties";
		return fileName.equals(targetPath);
	}

	public static String extractFormIdFromKey(String key) {
		if (key == null || key.isEmpty())
			return "";
		// A dot at index 0 also yields an empty form id, and "a.b.c" gives "a".
		int dotIndex = key.indexOf('.');
		// FormId 为第一个 '.' 之前的部分
		return (dotIndex > 0) ? key.substring(0, dotIndex) : "";
	}

	public static String extractFormIdFromFileName(String fileName) {
		// 去掉 "resources/" 前缀和 ".properties" 后缀，剩余部分即视为 FormId
		String base = fileName;
		if (base.startsWith("resources/")) {
			base = base.substring("resources/".length());
		}
		if (base.endsWith(".properties")) {
			base = base.substring(0, base.length() - ".properties".length());
		}
		return base;
	}

	// BKDR Hash 函数：使用 32 位有符号整数计算
	public static int getBKDRHash(String str) {
		int seed = 31;
		int hash = 0;

		if (str == null || str.length() == 0) {
			return 0;
		}

		// Multiplication wraps on int overflow, so results can be negative, which is why the
		// ordering code treats them as unsigned; e.g. "ab" gives 97*31+98 = 3105. For non-empty
		// strings this is the same formula as String.hashCode.
		for (int i = 0; i < str.length(); i++) {
			// 累加计算
			hash = hash * seed + str.charAt(i);
		}

		// 返回 32 位整数
		return hash;
	}
}
