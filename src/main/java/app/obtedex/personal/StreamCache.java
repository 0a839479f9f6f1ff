/*
 * Caches one load result per video id for 15 minutes (900,000 ms), and concurrent callers share a
 * single FutureTask. Failed loads are removed so the next call retries, and the map is trimmed
 * back toward 16 entries.
 */
package app.obtedex.personal;

import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

final class StreamCache<T> {
    interface Loader<T> {
        T load(String videoId) throws Exception;
    }

    private final ConcurrentHashMap<String, Entry<T>> entries = new ConcurrentHashMap<>();

    T get(String videoId, Loader<T> loader) throws Exception {
        long now = System.currentTimeMillis();
        // Reuse a load started less than 15 minutes ago.
        Entry<T> entry = entries.compute(videoId, (ignored, current) -> {
            if (current == null || now - current.created() >= 15 * 60_000L)
                return new Entry<>(now, new FutureTask<>(() -> loader.load(videoId)));
            return current;
        });
        // run() does nothing once the task has started, so a second caller just waits in get() for
        // the first caller's load.
        entry.task().run();
        try {
            return entry.task().get();
        } catch (ExecutionException failure) {
            // Removes only this exact entry, leaving any newer one that another caller put in its
            // place.
            entries.remove(videoId, entry);
            Throwable cause = failure.getCause();
            if (cause instanceof Exception exception) throw exception;
            throw new Exception(cause);
        } finally {
            // Each call past 16 entries evicts at most one: the oldest finished entry for a
            // different id.
            if (entries.size() > 16) {
                entries.entrySet().stream()
                    .filter(candidate -> !candidate.getKey().equals(videoId) && candidate.getValue().task().isDone())
                    .min(Comparator.comparingLong(candidate -> candidate.getValue().created()))
                    .ifPresent(candidate -> entries.remove(candidate.getKey(), candidate.getValue()));
            }
        }
    }

    void invalidate(String videoId) {
        entries.remove(videoId);
    }

    private record Entry<T>(long created, FutureTask<T> task) {}
}
