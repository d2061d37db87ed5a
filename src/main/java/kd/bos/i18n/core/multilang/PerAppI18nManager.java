/*
 * Serves translations from per-application binary files, each memory-mapped read-only once during
 * construction and indexed by full key. The constructor scans dataDir for *_i18n_data.bin files
 * and parses them in parallel. getTranslation then builds the key locale#i18n#key, and
 * AppResource.getValue reads the value bytes at the indexed offset. Each record is a 4-byte key
 * length, the UTF-8 key, a 4-byte value length and the UTF-8 value. The directory is scanned only
 * in the constructor, so files added later are not served by this instance.
 */
package kd.bos.i18n.core.multilang;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerAppI18nManager {
    private static final Logger log = LoggerFactory.getLogger(PerAppI18nManager.class);
    private final String dataDir;
    // 预加载所有应用的索引和MappedByteBuffer（常驻内存）
    private final Map<String, AppResource> appCache = new ConcurrentHashMap<>();
    /**
     * Static pool of decoded values shared by all instances, so repeated lookups of the same text
     * return one String.
     */
    private static final Map<String, String> STRING_POOL = new ConcurrentHashMap<>();
    public PerAppI18nManager(String dataDir) throws IOException {
        this.dataDir = dataDir;
        // 初始化时自动扫描目录，预加载所有应用数据
        preloadAllApps();
    }
    // 初始化：扫描目录，为每个应用构建索引并映射文件
    private void preloadAllApps() throws IOException {
        File dir = new File(dataDir);
        if (!dir.exists() || !dir.isDirectory()) {
            throw new IllegalArgumentException("Data directory not found: " + dataDir);
        }


        // 扫描所有应用bin文件（格式：applicationname_i18n_data.bin）
        File[] binFiles = dir.listFiles((d, name) -> name.endsWith("_i18n_data.bin"));
        if (binFiles == null || binFiles.length == 0) {
            return;
        }
        // 并行加载每个应用
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(8, Runtime.getRuntime().availableProcessors()));
        for (File binFile : binFiles) {
            // For example, crm_i18n_data.bin yields the app name "crm".
            String appName = binFile.getName().replace("_i18n_data.bin", "");
            executor.submit(() -> {
                try {
                    appCache.put(appName, loadAppResource(appName));
                } catch (Exception e) {
                    log.error("Failed to load " + binFile, e);
                }
            });
        }
        executor.shutdown(); // 启动关闭
        try {
            // Waits up to 60 seconds. Apps whose loads have not finished by then may be absent,
            // and getTranslation returns null for them.
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) { // 最长等待60s
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow(); // 中断时强制关闭
            Thread.currentThread().interrupt();
        }
    }

    // 查询接口：直接读取内存映射数据
    public String getTranslation(String appName, String locale, String key) {
        if (appName == null || locale == null || key == null) {
            return null;
        }
        // 直接从缓存获取应用资源（内存映射）
        AppResource appRes = appCache.get(appName);
        // For example, locale "zh_CN" with key "menu.save" looks up "zh_CN#i18n#menu.save", which
        // must match the key bytes stored in the file exactly.
        return appRes != null ? appRes.getValue(locale + "#i18n#" + key) : null;
    }

    // 加载单个应用资源：构建索引指针，映射文件
    private AppResource loadAppResource(String appName) throws IOException {
        String filePath = dataDir + "/" + appName + "_i18n_data.bin";
        Path path = Paths.get(filePath);

        // 映射整个文件到内存（文件常驻内存）
        MappedByteBuffer buffer;
        // All offsets used below are int positions within this single mapping, which stays valid
        // after the channel is closed.
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            buffer = channel.map(
                    FileChannel.MapMode.READ_ONLY,
                    0,
                    channel.size()
            );
        }

        // 构建文件内索引（key到文件偏移量的映射）
        Map<String, Integer> index = new ConcurrentHashMap<>();
        // 保存原始位置，解析结束后恢复
        int originalPosition = buffer.position();
        int pos = 0;
        int count = 0;
        try {
            // Parsing stops at the first truncated record or out-of-range length, and every record
            // indexed before it is kept. Example: at pos 0 with keyLen 5 and valLen 3, the key
            // occupies bytes 4 to 8, valLen sits at 9 to 12, the value at 13 to 15, and the next
            // record starts at 16.
            while (pos < buffer.capacity()) {
                // 确保有足够数据读取keyLen
                if (pos + 4 > buffer.capacity()) {
                    break;
                }

                buffer.position(pos); // 跳转到当前条目起始位置
                // getInt uses the buffer's default big-endian order, so the files must store
                // lengths that way.
                int keyLen = buffer.getInt(); // 读取key长度
                // Accepts key lengths from 1 to 10000 bytes; an empty key ends parsing.
                if (keyLen <= 0 || keyLen > 10000) {
                    break;
                }

                int keyEnd = pos + 4 + keyLen;
                if (keyEnd + 4 > buffer.capacity()) { // 需要确保后面还有4字节读取valLen
                    break;
                }

                buffer.position(keyEnd); // 跳转到valLen位置
                int valLen = buffer.getInt();
                // 验证valLen合理性
                if (valLen < 0 || valLen > 100000) { // 允许0（空值）
                    break;
                }
                int entryEnd = keyEnd + 4 + valLen; // 下一个条目起始位置
                if (entryEnd > buffer.capacity()) { // 确保条目完整
                    break;
                }

                // 读取key字符串
                byte[] keyBytes = new byte[keyLen];
                buffer.position(pos + 4); // 跳转到key起始位置
                buffer.get(keyBytes); // 读取key字节
                String fullKey = new String(keyBytes, StandardCharsets.UTF_8);
                // 记录索引（key -> 条目起始偏移量）
                index.put(fullKey, pos);

                pos = entryEnd;
                count++;
            }
        } finally {
            // 恢复原始position，避免影响buffer状态
            buffer.position(originalPosition);
        }

        return new AppResource(buffer, index);
    }

    // 辅助：获取当前已加载应用数量
    public int getTotalApps() {
        return appCache.size();
    }

    public int getStringPoolSize() {
        return STRING_POOL.size();
    }


    // 应用资源容器类：封装应用数据（文件映射+索引）
    private static class AppResource {
        final MappedByteBuffer data;
        final Map<String, Integer> index; // fullKey -> 偏移量

        AppResource(MappedByteBuffer data, Map<String, Integer> index) {
            this.data = data;
            this.index = index;
        }

        // 获取value.UTF8格式存储
        String getValue(String fullKey) {
            // The index stores only the record start, so both lengths are read again here to reach
            // the value.
            Integer offset = index.get(fullKey);
            if (offset == null) return null;
            try {
                int pos = offset;
                // 跳过 keyLen（4字节）+ key 内容
                int keyLen = data.getInt(pos); // 先读keyLen
                pos += 4 + keyLen; // 跳过keyLen(4) + key内容(keyLen)
                // 读取valLen（4字节）
                int valLen = data.getInt(pos);
                pos += 4; // 跳过valLen本身（4字节）
                // 读取value
                byte[] valBytes = new byte[valLen];
                // 用绝对位置逐个读取，不移动共享buffer的position
                for (int i = 0; i < valLen; i++) {
                    valBytes[i] = data.get(pos + i);
                }
                String value = new String(valBytes, StandardCharsets.UTF_8);
                return STRING_POOL.computeIfAbsent(value, k -> k);
            } catch (Exception e) {
                // 捕获意外异常（如数组越界），避免整个服务崩溃
                return null;
            }
        }
    }
}
