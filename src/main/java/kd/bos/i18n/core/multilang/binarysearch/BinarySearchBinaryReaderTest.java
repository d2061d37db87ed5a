/*
 * Manual smoke test that opens one prebuilt binary file through
 * BinarySearchMMapFormBinaryI18nReader and stops unless the reader reports binary mode. It then
 * prints the form index, traces a single lookup and logs an integrity report. performSearch
 * recomputes the form and key hashes with BinarySearchBinaryFormatUtils exactly as the writer did,
 * so its logged values can be compared with the hashes the reader prints. The reader is closed in
 * a finally block on every path after it is created, including the early return.
 */
package kd.bos.i18n.core.multilang.binarysearch;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinarySearchBinaryReaderTest {

	private static final Logger log = LoggerFactory.getLogger(BinarySearchBinaryReaderTest.class);

	public static void main(String[] args) {
		log.info("--- Starting MMap I18n Reader Test ---");

		final File binFile = new File("C:\\Users\\testuser\\Pictures\\lang (2)\\lang\\jar_no_bin_output\\aef-meta-resource-zh_TW.bin");
		// The same literal path appears here, in the log call and in create, so all three must be
		// changed together.
		if (!binFile.exists()) {
			log.error("ERROR: BIN file does not exist. Please check the path: {}", "C:\\Users\\testuser\\Pictures\\lang (2)\\lang\\jar_no_bin_output\\aef-meta-resource-zh_TW.bin");
			return;
		}

		BinarySearchMMapFormBinaryI18nReader reader = null;

		try {
			// =========================================================
			// 1. 谨慎赋值：使用 final String
			// =========================================================
			final String formId = "fi-aef-formplugin_zh_TW.ArchivePoolListQuery_0";
			final String applicationID = "aef";
			final String userLocale = "zh_CN";
			// 初始化 Reader
			reader = BinarySearchMMapFormBinaryI18nReader.create("C:\\Users\\testuser\\Pictures\\lang (2)\\lang\\jar_no_bin_output\\aef-meta-resource-zh_TW.bin", "N/A", applicationID, userLocale);

			if (!reader.isBinaryMode()) {
				log.error("Reader initialization failed, operating in Fallback mode.");
				return;
			}
			log.info("Reader initialized successfully, operating in MMap mode.");

			// =========================================================
			// 2. 调试信息：FormId Index (打印数组)
			// =========================================================
			log.info("\n--- Debug Info 1: FormId Index ---");
			reader.debugPrintFormIdIndex();

			
			
			// =========================================================
			// 4. 核心操作：执行 Key 搜索
			// =========================================================
			log.info("\n--- Core Search: {} ---", formId);
			performSearch(reader, formId);

			// =========================================================
			// 5. 调试信息：文件完整性检查
			// =========================================================
			log.info("\n--- Debug Info 3: File Integrity Check ---");
			String integrityReport = reader.validateIntegrity();
			if (integrityReport != null) {
				log.info("Integrity Check Report:\n{}", integrityReport);
			}

		} catch (Exception e) {
			log.error("Exception occurred during test execution", e);
		} finally {
			// 确保关闭 Reader，释放 MappedByteBuffer 资源
			if (reader != null) {
				reader.close();
				log.info("Reader closed.");
			}
		}
	}

	/**
	 * 执行并记录 Key 的搜索结果。
	 */
	private static void performSearch(BinarySearchMMapFormBinaryI18nReader reader, final String key) {
		// For the key used in main this yields "fi-aef-formplugin_zh_TW"; a key with no dot yields
		// "", whose hash is 0.
		final String formId = BinarySearchBinaryFormatUtils.extractFormIdFromKey(key);

		// 获取 FormId 和 Key 的 Hash 值
		final int formHash = BinarySearchBinaryFormatUtils.getBKDRHash(formId);
		final int keyHash = BinarySearchBinaryFormatUtils.getBKDRHash(key);
		// 转换为无符号值，用于与二进制文件中读到的值进行直观比较
		final long unsignedKeyHash = Integer.toUnsignedLong(keyHash);

		log.info("Searching for Key: {}", key);
		log.info("  FormId: {}", formId);
		log.info("  FormHash (Signed/Unsigned): {} / {}", formHash, Integer.toUnsignedLong(formHash));
		log.info("  KeyHash (Signed/Unsigned): {} / {}", keyHash, unsignedKeyHash);

		// 1. 查找 FormId 范围
		BinarySearchMMapFormBinaryI18nReader.FormRange range = reader.findFormIdRange(formHash);

		// A null range means the reader found no matching form hash, so the key lookup is skipped.
		if (range == null) {
			log.warn("FormId search failed, range not found.");
			return;
		}

		log.info("FormId range hit: KeyIndexOffset={}, KeyCount={}", range.keyIndexOffset, range.keyCount);

		// 2. 调试打印范围内的 Key Hash 数组
		final int printCount = Math.min(range.keyCount, 20); // 最多打印 20 个
		log.info("  Printing Key Hash Array (starting at index {}, total {} entries)", range.keyIndexOffset, range.keyCount);

		// 打印起始部分和结束部分
		reader.debugPrintKeyHashArray(range.keyIndexOffset, printCount / 2);
		if (range.keyCount > printCount) {
			log.info("  ... (omitting {} hash values) ...", range.keyCount - printCount);
			reader.debugPrintKeyHashArray(range.keyIndexOffset + range.keyCount - printCount / 2, printCount / 2);
		}

		// 3. 执行完整的搜索
		String value = reader.getValue(key);
		if (value != null) {
			log.info("Search successful! Value: {}", value);
		} else {
			log.error("Search failed! Key not found for the corresponding Value.");
		}
	}

}
