/*
 * Resolves translations from per-app, per-locale JARs under one base directory, loading each JAR's
 * embedded binary table once through JarEmbeddedBinaryI18nReader and caching the reader by full
 * path. Returned strings go through a static intern pool that every instance of this class shares.
 * When hot reload is on, a daemon thread wakes every 30 seconds and re-stats each JAR whose
 * modification time was recorded at load. It rebuilds the reader when the file is newer, and drops
 * the cache entries for files that vanished or lost their i18n_data.bin entry. Lookups and the
 * checker share readerCache and jarLastModified, both concurrent maps.
 */
package kd.bos.i18n.core.multilang;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 带热加载功能的 JAR 嵌入式 i18n 管理器
 * 
 * 在原有功能基础上增加：
 * - 文件监控和自动热加载
 * - 可选的热加载开关
 * - 异步更新机制
 */
public class JarEmbeddedBinaryI18nHotReloadManager {

    private static final Logger log = LoggerFactory.getLogger(JarEmbeddedBinaryI18nHotReloadManager.class);

    private final String jarBasePath;
    /**
     * Keyed by the full JAR path built in getTranslation. A path whose file was missing or whose
     * load failed has no entry, so it is tried again on the next lookup.
     */
    private final ConcurrentHashMap<String, JarEmbeddedBinaryI18nReader> readerCache = new ConcurrentHashMap<>();

    // 字符串驻留池
    private static final ConcurrentHashMap<String, String> STRING_POOL = new ConcurrentHashMap<>();

    // 热加载相关字段
    private final AtomicBoolean hotReloadEnabled;
    /**
     * Null when hot reload was off at construction; enabling it later through setHotReloadEnabled
     * starts no scheduler.
     */
    private final ScheduledExecutorService reloadScheduler;
    /**
     * Modification times in epoch milliseconds, recorded only for JARs loaded while hot reload was
     * enabled; checkForUpdates scans only these paths.
     */
    private final ConcurrentHashMap<String, Long> jarLastModified = new ConcurrentHashMap<>();

    public JarEmbeddedBinaryI18nHotReloadManager(String jarBasePath) {
        this(jarBasePath, false); // 默认关闭热加载功能
    }

    public JarEmbeddedBinaryI18nHotReloadManager(String jarBasePath, boolean enableHotReload) {
        this.jarBasePath = jarBasePath;
        this.hotReloadEnabled = new AtomicBoolean(enableHotReload);

        Path dir = Paths.get(jarBasePath);
        // Fails at construction, so a wrong base path shows up here rather than as every lookup
        // returning null.
        if (!Files.exists(dir) || !Files.isDirectory(dir)) {
            throw new IllegalArgumentException("JAR base path not found: " + jarBasePath);
        }

        // 初始化热加载调度器（仅在启用时）
        if (enableHotReload) {
            this.reloadScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "I18n-HotReload-Scheduler");
                // Daemon, so the periodic checker does not keep the JVM alive.
                t.setDaemon(true);
                return t;
            });

            // 每30秒检查一次文件变化
            this.reloadScheduler.scheduleAtFixedRate(this::checkForUpdates, 30, 30, TimeUnit.SECONDS);
            log.info("✅ 热加载监控已启动 (检查间隔: 30秒)");
        } else {
            this.reloadScheduler = null;
        }
    }

    /**
     * Stops the reload scheduler, if one was started, so its thread does not outlive the manager.
     */
    public void shutdown() {
        if (reloadScheduler != null) {
            reloadScheduler.shutdownNow();
        }
    }

    /**
     * 获取翻译
     */
    public String getTranslation(String appName, String locale, String key) {
        if (appName == null || locale == null || key == null) {
            return null;
        }

        // For example, appName "fi" and locale "zh_CN" give "fi-meta-resource-zh_CN.jar" under
        // jarBasePath.
        String jarFileName = appName + "-meta-resource-" + locale + ".jar";
        String jarPath = jarBasePath + "/" + jarFileName;

        // 尝试从缓存获取 Reader
        JarEmbeddedBinaryI18nReader reader = readerCache.computeIfAbsent(jarPath, k -> {
            if (!Files.exists(Paths.get(k))) {
                // A null result from computeIfAbsent stores no mapping, so a JAR added to the
                // directory later is picked up on a later call.
                return null;
            }
            try {
                JarEmbeddedBinaryI18nReader newReader = new JarEmbeddedBinaryI18nReader(k);
                // 记录文件最后修改时间
                if (hotReloadEnabled.get()) {
                    try {
                        // This gives checkForUpdates its baseline; a JAR with no recorded time is
                        // never rescanned.
                        long modTime = Files.getLastModifiedTime(Paths.get(k)).toMillis();
                        jarLastModified.put(k, modTime);
                    } catch (IOException e) {
                        // 忽略时间获取错误
                    }
                }
                return newReader;
            } catch (Exception e) {
                // Any failure, including the reader's IOException for a missing entry or bad
                // header, turns into a null lookup result.
                log.error("Failed to load JAR: " + k + " - " + e.getMessage());
                return null;
            }
        });

        if (reader == null) {
            return null;
        }

        String value = reader.getValue(key);
        // Interning makes equal values from different keys or locales share one String; the pool
        // is static and only grows.
        return value != null ? STRING_POOL.computeIfAbsent(value, k -> k) : null;
    }

    /**
     * 检查已加载JAR的更新情况
     */
    private void checkForUpdates() {
        if (!hotReloadEnabled.get()) {
            // The scheduled task keeps running while disabled; this flag only turns each run into
            // a no-op.
            return;
        }

        try {
            // 检查所有已加载的JAR文件
            Set<String> loadedJars = new HashSet<>(jarLastModified.keySet());

            // Iterates over a snapshot because checkLoadedJar removes keys from jarLastModified
            // during the loop.
            for (String jarPath : loadedJars) {
                checkLoadedJar(jarPath);
            }
        } catch (Exception e) {
            // Catching here matters: an exception escaping a scheduleAtFixedRate task cancels all
            // later runs.
            log.error("热加载检查失败: " + e.getMessage());
        }
    }

    /**
     * 检查单个已加载JAR的更新情况
     */
    private void checkLoadedJar(String jarPath) {
        try {
            Path jarFilePath = Paths.get(jarPath);
            if (!Files.exists(jarFilePath)) {
                // Both entries are removed, so the next lookup goes back through computeIfAbsent
                // and finds no file.
                readerCache.remove(jarPath);
                jarLastModified.remove(jarPath);
                log.info("🗑️  清理已删除文件: " + jarPath);
                return;
            }

            long currentMod = Files.getLastModifiedTime(jarFilePath).toMillis();
            Long lastMod = jarLastModified.get(jarPath);

            // Only a strictly newer time triggers a reload. For example, recorded 1000 and current
            // 1000 leaves the reader alone, while current 1500 rebuilds it; a file restored with
            // an older time is not reloaded.
            if (lastMod == null || currentMod > lastMod) {
                // 验证JAR内容
                if (containsI18nData(jarPath)) {
                    // The content check runs first, so a JAR rewritten without i18n_data.bin is
                    // evicted rather than failing inside the reader constructor.
                    updateJarReader(jarPath, currentMod);
                } else {
                    readerCache.remove(jarPath);
                    jarLastModified.remove(jarPath);
                    log.info("🗑️  清理无效文件: " + jarPath);
                }
            }
        } catch (Exception e) {
            log.error("检查文件失败: " + jarPath + " - " + e.getMessage());
        }
    }

    /**
     * 检查JAR是否包含i18n数据
     */
    private boolean containsI18nData(String jarPath) {
        // Unreadable or non-ZIP files also return false, which leads to eviction in
        // checkLoadedJar.
        try (JarFile jar = new JarFile(jarPath)) {
            return jar.getJarEntry("i18n_data.bin") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 更新JAR读取器
     */
    private void updateJarReader(String jarPath, long newModTime) {
        try {
            JarEmbeddedBinaryI18nReader newReader = new JarEmbeddedBinaryI18nReader(jarPath);
            // The new reader is fully built before the swap, so concurrent lookups see either the
            // old reader or the new one, never a partial one.
            JarEmbeddedBinaryI18nReader oldReader = readerCache.put(jarPath, newReader);

            // oldReader is null when the entry was evicted between the scan and this put; the
            // reader is then inserted again without the success log.
            if (oldReader != null) {
                log.info("✅ 热更新成功: " + jarPath);
            }

            // Written only after a successful swap. On failure the old reader and old time stay in
            // place, so the next run retries.
            jarLastModified.put(jarPath, newModTime);
        } catch (Exception e) {
            log.error("热更新失败: " + jarPath + " - " + e.getMessage());
        }
    }

    /**
     * 获取统计信息
     */
    public int getTotalFiles() {
        // Counts only readers that loaded successfully.
        return readerCache.size();
    }

    public int getStringPoolSize() {
        // The pool is static, so this size covers every instance.
        return STRING_POOL.size();
    }

    public boolean isHotReloadEnabled() {
        return hotReloadEnabled.get();
    }

    /**
     * 动态启用/禁用热加载功能
     * 注意：仅影响文件检查，不影响热加载调度器的运行
     */
    public void setHotReloadEnabled(boolean enabled) {
        // Turning this off also stops recording modification times for JARs loaded afterwards, so
        // those JARs are never checked even after it is switched back on.
        hotReloadEnabled.set(enabled);
    }
}
