/*
 * Downloads one URL into a file, in up to four parallel HTTP byte ranges when the server honours
 * Range requests, and as one plain stream otherwise. download probes with a one-byte range to
 * learn the total size and preallocates the file. It then runs one task per slice from partitions,
 * and each task writes at its own offset after checking Content-Range and ETag against the probe.
 * The first failure stops the remaining tasks, and a plain 200 answer to a slice triggers a full
 * sequential re-download. A shared Cancellation holds every live Call so that cancel, interrupts
 * and task failures can abort requests in flight.
 */
package app.obtedex.personal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class RangeDownloader {
    /**
     * Upper bound in bytes for range totals, free-space checks and sequential bodies; partitions
     * rejects larger sizes outright.
     */
    static final long LIMIT = 2_000_000_000L;
    /**
     * The pattern must match the whole header, so suffix forms, "*" totals or other units are
     * rejected.
     */
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private final OkHttpClient http;

    RangeDownloader(OkHttpClient client) {
        // Connection-failure retries are turned off, so a failed request reaches the caller as an
        // IOException instead of being repeated.
        http = client.newBuilder().retryOnConnectionFailure(false).build();
    }

    /**
     * Splits [0, size) into one slice per whole mebibyte, with at least one and at most four, as
     * inclusive [start, end] pairs. For example, 3,000,000 bytes gives [0, 1499999] and [1500000,
     * 2999999], and 100 bytes gives [0, 99]. Multiplying before dividing keeps the slices
     * contiguous, and with size at most LIMIT the product fits in a long.
     */
    static List<long[]> partitions(long size) {
        if (size <= 0 || size > LIMIT) throw new IllegalArgumentException();
        int parts = (int) Math.min(4, Math.max(1, size / (1024 * 1024)));
        List<long[]> out = new ArrayList<>();
        for (int i = 0; i < parts; i++) {
            long start = size * i / parts;
            long end = size * (i + 1) / parts - 1;
            out.add(new long[]{start, end});
        }
        return out;
    }

    /**
     * Identity encoding keeps body bytes aligned with the requested offsets. The call is
     * registered with the cancellation before it is returned, and add throws if a cancel already
     * happened. Callers remove the call from the set once it finishes.
     */
    private Call call(String url, String range, Cancellation cancellation) throws IOException {
        var builder = new Request.Builder().url(url).header("Accept-Encoding", "identity");
        if (range != null) builder.header("Range", range);
        Call call = http.newCall(builder.build());
        cancellation.add(call);
        return call;
    }

    /**
     * A 206 is accepted only when Content-Range names exactly the requested start and end, with a
     * total past end and within LIMIT. A positive knownTotal must also match the total; the probe
     * passes 0 to skip that check. A missing header becomes "" and fails the match, and an
     * over-long number becomes an IOException.
     */
    private static long verifyRange(Response response, long start, long end, long knownTotal) throws IOException {
        String header = response.header("Content-Range", "");
        Matcher matcher = CONTENT_RANGE.matcher(header);
        if (!matcher.matches()) throw new IOException("Invalid range");
        try {
            long actualStart = Long.parseLong(matcher.group(1));
            long actualEnd = Long.parseLong(matcher.group(2));
            long total = Long.parseLong(matcher.group(3));
            if (actualStart != start || actualEnd != end || total <= end || total > LIMIT ||
                    (knownTotal > 0 && total != knownTotal)) {
                throw new IOException("Range mismatch");
            }
            return total;
        } catch (NumberFormatException exception) {
            throw new IOException("Invalid range", exception);
        }
    }

    private static void ensureSpace(File file, long size) throws IOException {
        // The destination's volume needs 16 MiB of headroom beyond the size. A size of zero or
        // less, such as an unknown length of -1, skips the space check.
        if (size > LIMIT || (size > 0 && file.getParentFile().getUsableSpace() < size + 16L * 1024 * 1024)) {
            throw new IOException("Insufficient space");
        }
    }

    long download(String url, File destination, Cancellation cancellation, Progress progress)
            throws IOException {
        cancellation.check();
        long size;
        String etag;
        // A one-byte range request reveals the total size and whether ranges are honoured.
        Call probe = call(url, "bytes=0-0", cancellation);
        try (Response response = probe.execute()) {
            // A 200 means the server sent the whole file instead of a range, so that body is
            // streamed as it is.
            if (response.code() == 200) return sequential(response, destination, cancellation, progress);
            if (response.code() != 206 || response.body() == null)
                throw new IOException("Download HTTP " + response.code());
            size = verifyRange(response, 0, 0, 0);
            ensureSpace(destination, size);
            etag = response.header("ETag");
            try (InputStream stream = response.body().byteStream()) {
                // The probe body must be exactly one byte: a first read of -1 means an empty body,
                // and a second read other than -1 means extra data.
                if (stream.read() < 0 || stream.read() != -1)
                    throw new IOException("Invalid probe");
            }
        } finally {
            cancellation.calls.remove(probe);
        }
        cancellation.check();

        try (var file = new RandomAccessFile(destination, "rw")) {
            // Setting the full length up front lets each task seek to its own offset without
            // coordinating with the others.
            file.setLength(size);
        }
        var ranges = partitions(size);
        ExecutorService executor = Executors.newFixedThreadPool(ranges.size());
        CompletionService<Void> completion = new ExecutorCompletionService<>(executor);
        // counted sums the bytes from all tasks for progress. stop tells the remaining tasks to
        // quit once a failure is recorded.
        AtomicLong counted = new AtomicLong();
        AtomicBoolean stop = new AtomicBoolean();

        for (long[] range : ranges) {
            completion.submit(() -> {
                if (stop.get()) throw new InterruptedIOException();
                Call call = call(url, "bytes=" + range[0] + "-" + range[1], cancellation);
                try (Response response = call.execute()) {
                    // A 200 means the server ignored this Range header; RangeIgnored lets download
                    // switch to one plain request.
                    if (response.code() == 200) throw new RangeIgnored();
                    if (response.code() != 206 || response.body() == null)
                        throw new IOException("Download HTTP " + response.code());
                    verifyRange(response, range[0], range[1], size);
                    // When the probe had an ETag, every slice must carry the same one, so slices
                    // from different versions of the file are not mixed.
                    if (etag != null && !etag.equals(response.header("ETag")))
                        throw new IOException("File changed");
                    long length = range[1] - range[0] + 1;
                    long written = 0;
                    try (InputStream stream = response.body().byteStream();
                         var file = new RandomAccessFile(destination, "rw")) {
                        // Each task has its own file handle, so this seek does not move another
                        // task's position.
                        file.seek(range[0]);
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = stream.read(buffer)) != -1) {
                            cancellation.check();
                            if (stop.get()) throw new InterruptedIOException();
                            written += read;
                            // Extra bytes would overwrite the next slice, so the task fails
                            // instead.
                            if (written > length) throw new IOException("Too many bytes");
                            file.write(buffer, 0, read);
                            progress.update(counted.addAndGet(read), size);
                        }
                    }
                    if (written != length) throw new IOException("Incomplete range");
                    return null;
                } finally {
                    cancellation.calls.remove(call);
                }
            });
        }

        IOException failure = null;
        try {
            // take yields tasks in the order they finish, so get rethrows the first failure to
            // complete and any later failures go unseen.
            for (int i = 0; i < ranges.size(); i++) completion.take().get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            failure = new InterruptedIOException();
            stop.set(true);
            cancellation.abortCalls();
        } catch (ExecutionException exception) {
            failure = exception.getCause() instanceof IOException io
                    ? io : new IOException(exception.getCause());
        } finally {
            // On failure the other tasks are stopped in three ways: the stop flag, cancelled HTTP
            // calls and thread interrupts.
            if (failure != null) {
                stop.set(true);
                cancellation.abortCalls();
                executor.shutdownNow();
            } else {
                executor.shutdown();
            }
            // Tasks may still be writing to destination, so this wait must finish. The interrupt
            // flag is cleared so awaitTermination can block, and it is restored afterwards.
            boolean interrupted = Thread.interrupted();
            while (!executor.isTerminated()) {
                try {
                    executor.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException exception) {
                    stop.set(true);
                    cancellation.abortCalls();
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
        cancellation.check();
        // The server ignored a range request, so fall back to a single plain download.
        if (failure instanceof RangeIgnored) {
            Call retry = call(url, null, cancellation);
            try (Response response = retry.execute()) {
                if (response.code() != 200)
                    throw new IOException("Download HTTP " + response.code());
                // sequential opens destination with FileOutputStream, which truncates the partly
                // filled preallocated file.
                return sequential(response, destination, cancellation, progress);
            } finally {
                cancellation.calls.remove(retry);
            }
        }
        if (failure != null) throw failure;
        // Even when every task succeeded, the counted bytes must add up to the probed size.
        if (counted.get() != size) throw new IOException("Incomplete download");
        try (var file = new RandomAccessFile(destination, "rw")) {
            file.getFD().sync();
        }
        progress.update(size, size);
        return size;
    }

    /**
     * contentLength is -1 when unknown; then only LIMIT bounds the body, and progress receives a
     * total of -1. The download succeeds only with at least one byte and, when a length was
     * declared, exactly that many.
     */
    private long sequential(Response response, File destination, Cancellation cancellation,
                            Progress progress) throws IOException {
        if (response.body() == null) throw new IOException("No body");
        long total = response.body().contentLength();
        ensureSpace(destination, total);
        long written = 0;
        try (InputStream stream = response.body().byteStream();
             var output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                cancellation.check();
                written += read;
                if (written > LIMIT) throw new IOException("Too large");
                output.write(buffer, 0, read);
                progress.update(written, total);
            }
            output.getFD().sync();
        }
        cancellation.check();
        if (written <= 0 || (total >= 0 && written != total))
            throw new IOException("Incomplete download");
        // Passing written as the total lets a stream with an unknown length also end with bytes
        // equal to total.
        progress.update(written, written);
        return written;
    }

    interface Progress {
        void update(long bytes, long total);
    }

    /**
     * Marks a slice request that got a full 200 response; download catches it and falls back
     * instead of reporting it.
     */
    private static final class RangeIgnored extends IOException {
    }

    /**
     * One job's cancel switch: a flag that is checked between reads, plus the set of in-flight
     * calls to cancel. download removes finished calls from this set directly.
     */
    static final class Cancellation {
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final Set<Call> calls = ConcurrentHashMap.newKeySet();

        void cancel() {
            cancelled.set(true);
            abortCalls();
        }

        void abortCalls() { calls.forEach(Call::cancel); }

        boolean cancelled() { return cancelled.get(); }

        void check() throws InterruptedIOException {
            // An interrupted thread also counts as cancelled, so shutdownNow stops a download at
            // its next check.
            if (cancelled() || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Cancelled");
            }
        }

        void add(Call call) throws InterruptedIOException {
            check();
            calls.add(call);
            // The second check covers a cancel that ran between the first check and the add, whose
            // abortCalls would have missed this call.
            if (cancelled()) {
                call.cancel();
                calls.remove(call);
                check();
            }
        }
    }
}
