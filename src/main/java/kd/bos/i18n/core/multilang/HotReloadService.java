/*
 * Polls every reader held in a Caffeine LoadingCache at a fixed interval and asks each one to
 * reload itself when modified. The constructor only builds the scheduler; polling begins with
 * start and ends with stop.
 */
package kd.bos.i18n.core.multilang;

import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HotReloadService {
    
    private final LoadingCache<String, MMapFormBinaryI18nReader> readerCache;
    private final ScheduledExecutorService scheduler;
    private final long pollIntervalSeconds;
    
    public HotReloadService(LoadingCache<String, MMapFormBinaryI18nReader> readerCache, 
                           long pollIntervalSeconds) {
        this.readerCache = readerCache;
        this.pollIntervalSeconds = pollIntervalSeconds;
        // One daemon thread runs every poll, so polls never overlap and the thread does not keep
        // the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "bin-hot-reload-thread");
            t.setDaemon(true);
            return t;
        });
    }
    
    public void start() {
        // The first poll runs immediately. pollIntervalSeconds must be positive, or
        // scheduleAtFixedRate throws IllegalArgumentException.
        scheduler.scheduleAtFixedRate(
            this::checkAndReload,
            0,
            pollIntervalSeconds,
            TimeUnit.SECONDS
        );
    }
    
    private void checkAndReload() {
        try {
            // Errors are caught per reader and around the whole pass. One failing reader does not
            // block the others, and no exception escapes to cancel later runs of the fixed-rate
            // task.
            readerCache.asMap().forEach((cacheKey, reader) -> {
                try {
                    boolean reloaded = reader.reloadIfModified();
                    if (reloaded) {

                    }
                } catch (Exception e) {

                }
            });
        } catch (Exception e) {

        }
    }
    
    public void stop() {
        scheduler.shutdown();
        try {
            // Waits up to five seconds for a running poll before interrupting it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
