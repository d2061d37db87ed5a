/*
 * Polls every reader in a shared map on one daemon thread at a fixed rate and asks each reader to
 * remap its .bin file when the file has changed. The map reference is kept, not copied, so readers
 * added to it later are checked on the next poll. start runs the first check immediately; stop
 * shuts the thread down and forces it after five seconds.
 */
package kd.bos.i18n.core.multilang.binarysearch;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 负责定时检查 .bin 文件的修改时间戳，并在更新时触发 Reader 的热重载。
 * 使用固定轮询间隔的策略。
 */
public class BinarySearchReloadService {

    private static final Logger log = LoggerFactory.getLogger(BinarySearchReloadService.class);

    private final Map<String, BinarySearchMMapFormBinaryI18nReader> readerCache;

    private final ScheduledExecutorService scheduler;

    /**
     * 每次轮询检查的间隔时间（单位：秒）。
     */
    private final long pollIntervalSeconds;


    /**
     * 构造函数
     *
     * @param readerCache 需要重载的 Reader 缓存的引用
     * @param pollIntervalSeconds 每次轮询的间隔时间 (秒)
     */
    public BinarySearchReloadService(Map<String, BinarySearchMMapFormBinaryI18nReader> readerCache,
                                     long pollIntervalSeconds) {
        this.readerCache = readerCache;
        this.pollIntervalSeconds = pollIntervalSeconds;
        // 创建一个单线程调度器，用于执行定时任务
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "bin-hot-reload-thread");
            t.setDaemon(true); // 守护线程，不会阻止 JVM 退出
            return t;
        });
    }

    /**
     * 启动定时细粒度轮询（逐个文件时间校验）。
     */
    public void start() {
        // Each call schedules another periodic task, so calling start twice runs two polling tasks
        // on the same thread; after stop it throws RejectedExecutionException.
        scheduler.scheduleAtFixedRate(
                this::checkAndReload,
                0, // 立即开始第一次检查
                pollIntervalSeconds,
                TimeUnit.SECONDS
        );
        log.info("[HotReload] Service started with poll interval: {}s", pollIntervalSeconds);
    }

    /**
     * 核心细粒度调度逻辑：逐个检查文件修改时间。
     *
     * <p>此方法由定时任务触发，按计划检查所有缓存的 Reader。</p>
     */
    private void checkAndReload() {
        // ScheduledExecutorService does not run a periodic task again after it throws, so every
        // exception is caught here; one failure skips the remaining readers only for the current
        // round.
        try {
            try {
                // 遍历缓存中的所有 Reader
                for (Map.Entry<String, BinarySearchMMapFormBinaryI18nReader> entry : readerCache.entrySet()) {
                    String cacheKey = entry.getKey();
                    BinarySearchMMapFormBinaryI18nReader reader = entry.getValue();

                    // 检查并执行重载
                    if (reader.reloadIfModified()) {
                        log.info("[HotReload] Binary reloaded successfully for key: {}", cacheKey);
                    }
                }
            } catch (Exception e) {
                // 捕获遍历与重载中的异常，避免定时任务被终止
                log.error("[HotReload] Failed to reload binary ", e);
            }

        } catch (Exception e) {
            log.error("[HotReload] Unexpected error during the iteration and reload process", e);
        }
    }


    /**
     * 停止调度器。
     */
    public void stop() {
        log.info("[HotReload] Shutting down service.");
        scheduler.shutdown();
        try {
            // Waits up to five seconds for a running check to finish before interrupting it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
                log.warn("[HotReload] Forced shutdown of scheduler.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
            scheduler.shutdownNow();
            log.error("[HotReload] Shutdown interrupted and forced shutdown performed.", e);
        }
    }
}
