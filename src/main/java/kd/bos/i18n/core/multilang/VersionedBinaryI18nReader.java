/*
 * Wraps a BinaryI18nReader and swaps in a new one when the file's modification time changes,
 * checking at most once every 30 seconds during lookups. The reader and its timestamp are kept
 * together in one immutable pair that is replaced atomically, so a lookup never pairs a reader
 * with the wrong timestamp.
 */
package kd.bos.i18n.core.multilang;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

public class VersionedBinaryI18nReader {
    
    private static final long CHECK_INTERVAL_MS = 30_000;
    
    private final String filePath;

    private final AtomicReference<ReaderWithTimestamp> currentReader = 
        new AtomicReference<>();

    /**
     * Starting at 0 makes the first getValue perform a check.
     */
    private volatile long lastCheckTime = 0;
    
    private static class ReaderWithTimestamp {
        final BinaryI18nReader reader;
        final long timestamp;
        
        ReaderWithTimestamp(BinaryI18nReader reader, long timestamp) {
            this.reader = reader;
            this.timestamp = timestamp;
        }
    }

    public VersionedBinaryI18nReader(String filePath) throws IOException {
        this.filePath = filePath;

        long modTime = getLastModified();
        currentReader.set(new ReaderWithTimestamp(
            new BinaryI18nReader(filePath), modTime));
    }

    public String getValue(String key) {
        long now = System.currentTimeMillis();

        // Double-checked under the lock so that only one thread runs the check per interval.
        // lastCheckTime is volatile, and it is set even when the check fails, so the next attempt
        // waits another full interval.
        if (now - lastCheckTime > CHECK_INTERVAL_MS) {
            synchronized (this) {
                if (now - lastCheckTime > CHECK_INTERVAL_MS) {
                    checkAndUpdate();
                    lastCheckTime = now;
                }
            }
        }

        ReaderWithTimestamp rwt = currentReader.get();
        return rwt != null ? rwt.reader.getValue(key) : null;
    }

    /**
     * Any failure, such as the file being removed or unreadable, is swallowed and leaves the
     * current reader serving.
     */
    private void checkAndUpdate() {
        try {
            long currentMod = getLastModified();
            ReaderWithTimestamp current = currentReader.get();

            // Any difference in modification time triggers a reload, including a time earlier than
            // the stored one.
            if (currentMod != current.timestamp) {

                BinaryI18nReader newReader = new BinaryI18nReader(filePath);
                ReaderWithTimestamp newRwt = new ReaderWithTimestamp(newReader, currentMod);

                // If another thread already replaced the pair, the new reader is discarded instead
                // of installed.
                if (currentReader.compareAndSet(current, newRwt)) {

                    cleanupReader(current.reader);
                } else {

                    cleanupReader(newReader);
                }
            }
            
        } catch (Exception e) {

        }
    }
    
    private long getLastModified() throws IOException {
        return Files.getLastModifiedTime(Paths.get(filePath)).toMillis();
    }
    
    /**
     * Receives whichever reader was retired or lost the swap.
     */
    private void cleanupReader(BinaryI18nReader reader) {

    }
}
