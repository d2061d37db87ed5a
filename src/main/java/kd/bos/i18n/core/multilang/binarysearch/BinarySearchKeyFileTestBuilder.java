/*
 * Offline tool that lists the .bin files directly inside one directory, reads back every key
 * string stored in each, and writes them as comma-separated lines into one UTF-8 text file.
 * extractKeysFromBin reads only the header fields and key index entries that
 * BinarySearchBinaryFormatUtils.buildFlatBinary writes, so its layout constants must stay equal to
 * that writer's. extractKeysFromMultipleBins calls it once per file and prefixes each key with two
 * segments of the file name. Missing or unreadable files are recorded as marker lines, and the
 * batch carries on.
 */
package kd.bos.i18n.core.multilang.binarysearch;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于从指定目录下的 BIN 文件中提取所有原始 Key 字符串，并将结果合并保存到 TXT 文件中。
 * 适用于排查 BIN 文件内容、验证语言资源完整性或生成测试数据。
 */
public class BinarySearchKeyFileTestBuilder {

	private static final Logger log = LoggerFactory.getLogger(BinarySearchKeyFileTestBuilder.class);

	/**
	 * 自定义文件格式 (.bin) 的魔术数字（Magic Number），用于文件头校验。
	 */
	private static final int MAGIC_NUMBER = 1313424203;

	// --- BIN 文件内存布局常量 ---
	/**
	 * 文件头（File Header）的总大小（字节）。包含 Magic Number、Key Count 和各数据块偏移量。
	 */
	private static final int HEADER_SIZE = 28;

	/**
	 * Key 索引条目（Key Index Entry）的固定大小（字节）。结构：KeyOffset(4) + KeyLength(4) + ValueOffset(4) +
	 * ValueLength(4) = 16 字节。
	 */
	private static final int KEY_INDEX_ENTRY_SIZE = 16;

	// --- 文件头中关键字段的偏移量 ---
	/**
	 * File Header 中 Key 总数的字段偏移量 (Magic Number 之后)
	 */
	private static final int OFFSET_TOTAL_COUNT = 4;
	/**
	 * File Header 中 Key Index Block 起始位置的字段偏移量
	 */
	private static final int OFFSET_INDEX_OFFSET = 16;
	/**
	 * File Header 中 Data Block 起始位置的字段偏移量 (Index Offset 之后)
	 */
	private static final int OFFSET_DATA_OFFSET = 20;

	private static List<String> collectBinFiles(String directoryPath) throws IOException {
        Path dir = Paths.get(directoryPath);
        // Only the directory's immediate entries are listed, and the extension test ignores case,
        // so "X.BIN" is included but files in subdirectories are not.
        if (!Files.isDirectory(dir)) {
            throw new FileNotFoundException("error path: " + directoryPath);
        }
        // The stream holds an open directory handle until closed, hence try-with-resources.
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(path -> path.toString().toLowerCase().endsWith(".bin"))
                    .map(Path::toString)
                    .collect(Collectors.toList());
        }
    }

	public static void extractKeysFromMultipleBins(List<String> binFilePathStrings, String outputTxtFilePath)
			throws IOException {
		// 结果缓冲区
        List<String> combinedFormattedKeys = new ArrayList<>();
        Path outputTxtPath = Paths.get(outputTxtFilePath);

        log.info("begin handle {}  BIN file...", binFilePathStrings.size());

        for (String binPathString : binFilePathStrings) {
            Path binPath = Paths.get(binPathString);
            String binFileName = binPath.getFileName().toString();

            // A missing file adds the marker line "name::File not found" to the output, and the
            // batch moves on.
            if (!Files.exists(binPath)) {
                log.error("jump：BIN file not exist: {}", binFileName);
                combinedFormattedKeys.add(binFileName + "::File not found");
                continue;
            }

            try {
                List<String> allKeys = extractKeysFromBin(binPath);
                
                // A readable file with no keys contributes no line at all, unlike missing or
                // failing files.
                if (allKeys.isEmpty()) {
                    log.warn("handle complete：{} not catch any Key。", binFileName);
                    continue;
                }
                
                // Each line becomes the two name segments plus the key, e.g. "app,loc,F.k" for a
                // key "F.k" in file "app-x-loc.bin".
                List<String> formattedKeys = allKeys.stream()
                        .map(key -> splitBinFileName(binFileName)+","+ key)
                        .collect(Collectors.toList());
                
                combinedFormattedKeys.addAll(formattedKeys);
                log.info("handle complete：{} geneare {}  Key。", binFileName, allKeys.size());

            } catch (IOException | RuntimeException e) {
                // An IOException, including a magic-number mismatch, or a read past the data of a
                // corrupt file adds a marker line carrying its message, and the next file is tried.
                log.error("handle {} IO error，jump this file。", binFileName, e);
                combinedFormattedKeys.add(binFileName + "::Processing error: " + e.getMessage());
            }
        }

        // 批量写入文件
        if (combinedFormattedKeys.isEmpty()) {
            // When nothing was collected, the output file is neither created nor truncated.
            log.warn("all BIN file not catch Key，not write file。");
            return;
        }

        // CREATE with TRUNCATE_EXISTING replaces any previous output rather than appending to it.
        Files.write(
            outputTxtPath, 
            combinedFormattedKeys, 
            StandardCharsets.UTF_8, 
            StandardOpenOption.CREATE, 
            StandardOpenOption.TRUNCATE_EXISTING
        );

        log.info("\n*** total catch！write {} record: {}", 
                 combinedFormattedKeys.size(), outputTxtPath.toAbsolutePath());
    }

	/**
	 * 从单个 BIN 文件中提取所有原始 Key 字符串。 提取逻辑依赖于 BIN 文件的内部结构：读取文件头中的索引块起始位置，然后遍历索引条目，根据条目中的偏移量和长度从数据块中读取并解码
	 * Key 字符串。
	 * 
	 * @param binPath BIN 文件的绝对或相对路径。
	 * @return 包含所有解码成功的原始 Key 字符串的列表。
	 * @throws IOException 如果文件读取失败或文件格式不匹配。
	 */
	public static List<String> extractKeysFromBin(Path binPath) throws IOException {
		long fileSize = Files.size(binPath);

		// A file shorter than the header counts as holding no keys rather than as a format error.
		if (fileSize < HEADER_SIZE) {
			return new ArrayList<>();
		}

		List<String> keys = new ArrayList<>();

		try (FileChannel fc = FileChannel.open(binPath, StandardOpenOption.READ)) {
			// 使用内存映射读取整个文件
			MappedByteBuffer buffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
			buffer.order(ByteOrder.LITTLE_ENDIAN); // 小端序

			// 1. Header Validation (文件头校验)
			int magic = buffer.getInt(0);
			if (magic != MAGIC_NUMBER) {
				throw new IOException("file format error：Magic Number not compare。");
			}

			// 2. Get Main Block Offsets (获取主要块偏移量和总条目数)
			int totalCount = buffer.getInt(OFFSET_TOTAL_COUNT);
			// A zero or negative count returns an empty list without reading any offsets.
			if (totalCount <= 0) {
				return keys;
			}

			// 读取关键偏移量
			int indexOffset = buffer.getInt(OFFSET_INDEX_OFFSET);
			int dataOffset = buffer.getInt(OFFSET_DATA_OFFSET);

			// 3. Iterate and Extract Keys (遍历 Key Index Block 并提取 Key 字符串)
			for (int i = 0; i < totalCount; i++) {
				// 计算当前 Key Index Entry 的绝对位置
				int entryPosition = indexOffset + i * KEY_INDEX_ENTRY_SIZE;
				// Absolute reads such as getInt(0) do not move the position, so each entry is
				// positioned explicitly before the relative reads.
				buffer.position(entryPosition);

				// 读取 Entry 中的 Key 信息（只读取前两个字段：Key Offset 和 Key Length）
				int keyOffset = buffer.getInt();
				int keyLength = buffer.getInt();

				// 跳过 Entry 中的 Value 信息（ValueOffset & ValueLength）
				buffer.position(buffer.position() + 8);

				// 计算 Key 字符串在 Data Block 中的绝对起始位置
				int keyDataPosition = dataOffset + keyOffset;

				// 确保读取位置在文件内部，并进行越界检查
				if (keyDataPosition < dataOffset || keyDataPosition + keyLength > fileSize) {
					log.warn("index ({}) outbound，Key jump reade。", i);
					continue;
				}

				// 读取 Key 字符串字节并解码
				byte[] keyBytes = new byte[keyLength];
				buffer.position(keyDataPosition);
				buffer.get(keyBytes);

				// 使用 UTF-8 解码字节为字符串，防止全局默认编码干扰
				keys.add(new String(keyBytes, StandardCharsets.UTF_8));
			}
		}

		return keys;
	}

	public static void main(String[] args) {

		final String INPUT_DIRECTORY = "D:\\temp_lang_download2";
        final String OUTPUT_TXT_PATH = "D:\\temp_lang_download2\\combined_extracted_keys.txt";

        try {
			log.info(">>>> begin scan dir: {}", INPUT_DIRECTORY);
			List<String> binFilesToProcess = collectBinFiles(INPUT_DIRECTORY);
			// An empty directory returns without creating any output file.
			if (binFilesToProcess.isEmpty()) {
				return;
			}
			
			// 执行批量提取和整合
			log.info("in dir found {}  .bin file，begin package handle...", binFilesToProcess.size());
			extractKeysFromMultipleBins(binFilesToProcess, OUTPUT_TXT_PATH);

		} catch (FileNotFoundException e) {
			log.error("fail: path is not exist: {}", e.getMessage());
		} catch (IOException e) {
			log.error("batch handle BIN depend IO error。", e);
		}
	}
	
	// 取文件名按 '-' 分割后的首段和末段，以 ',' 连接
	private static String splitBinFileName(String binFileName) {
		// Every ".bin" occurrence, in any case, is removed, not only a trailing one; e.g.
		// "app-x-y-loc.bin" gives "app,loc", and a name without '-' repeats itself, so "abc.bin"
		// gives "abc,abc".
		String baseName = binFileName.replaceAll("(?i)\\.bin", "");
		String[] parts = baseName.split("-");
        return parts[0] + "," + parts[parts.length-1];
    }
}
