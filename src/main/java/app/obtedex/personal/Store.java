/*
 * Keeps the app's track catalog and its record of downloaded media files, and stores both as JSON
 * in a saved-media folder. One process-wide instance owns a single-thread executor that runs every
 * disk operation, restore and catalog install in order. Readers on any thread see volatile maps
 * that are replaced whole, never changed in place. Construction queues a restore of files.json and
 * presentation.json, and presentation() later replaces the catalog. A version counter makes the
 * latest presentation win over the restore and over older calls, and until a catalog is installed
 * every track lookup returns a hidden placeholder.
 */
package app.obtedex.personal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    private static Store instance;

    final Context context;
    private final SharedPreferences prefs;
    final File directory;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Counts presentation() calls; zero means none has happened yet, which lets the startup
     * restore install the cached catalog.
     */
    private final AtomicLong presentationVersion = new AtomicLong();

    /**
     * Starts true, so tracks stay hidden until the restore or a presentation finishes.
     */
    private volatile boolean presentationPending = true;
    private volatile String mode = "off";
    /**
     * catalog is keyed by track id and videoCatalog by video id; installCatalog replaces both as
     * immutable snapshots.
     */
    private volatile Map<String, Track> catalog = Map.of();
    private volatile Map<String, Track> videoCatalog = Map.of();
    private volatile Map<String, Saved> files = Map.of();

    static synchronized Store get(Context context) {
        if (instance == null) instance = new Store(context.getApplicationContext());
        return instance;
    }

    private Store(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("signal", Context.MODE_PRIVATE);
        directory = new File(context.getFilesDir(), "saved-media");
        io.execute(() -> {
            directory.mkdirs();
            JSONObject raw = read("files.json");
            LinkedHashMap<String, Saved> restored = new LinkedHashMap<>();
            Iterator<String> keys = raw.keys();
            while (keys.hasNext()) {
                JSONObject value = raw.optJSONObject(keys.next());
                if (value == null) continue;
                String videoId = value.optString("videoId");
                String type = value.optString("type");
                // An entry is restored only if its id and type pass validation and the file on
                // disk exists with exactly the recorded byte count. Its map key is rebuilt from
                // those fields, not taken from the JSON.
                if (Track.validVideo(videoId) && Set.of("audio", "video").contains(type)) {
                    File file = destination(videoId, type);
                    long size = value.optLong("bytes");
                    if (size > 0 && file.isFile() && file.length() == size)
                        restored.put(videoId + ":" + type, new Saved(videoId, type, size, value.optLong("savedAt")));
                }
            }
            files = Collections.unmodifiableMap(restored);
            JSONObject cached = read("presentation.json");
            Map<String, Track> tracks = new LinkedHashMap<>();
            Iterator<String> names = cached.keys();
            while (names.hasNext()) {
                try {
                    Track track = Track.from(cached.getJSONObject(names.next()));
                    tracks.put(track.id, track);
                } catch (Exception ignored) {
                    // Malformed entries are skipped.
                }
            }
            // A presentation sent meanwhile takes precedence over the cached one.
            synchronized (this) {
                // Checked under the same lock presentation() holds while it bumps the version, so
                // the cached catalog cannot overwrite a presentation that arrived during the
                // restore.
                if (presentationVersion.get() == 0) {
                    installCatalog(tracks);
                    mode = prefs.getString("spoilers", "off");
                    presentationPending = false;
                }
            }
        });
    }

    void ready(Runnable action) {
        // Because io runs tasks in order, the action reaches the main thread only after every task
        // queued before it, including the startup restore.
        io.execute(() -> main.post(action));
    }

    void background(Runnable action) {
        io.execute(action);
    }

    private JSONObject read(String name) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(directory, name).toPath()), StandardCharsets.UTF_8));
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    /**
     * Writes a .tmp sibling, syncs it to disk, then renames it over the target, so a crash leaves
     * either the old file or the complete new one.
     */
    private void write(String name, JSONObject value) throws IOException {
        File temporary = new File(directory, name + ".tmp");
        File target = new File(directory, name);
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void installCatalog(Map<String, Track> tracks) {
        Map<String, Track> joined = new HashMap<>();
        for (Track track : tracks.values()) {
            Track current = joined.get(track.videoId);
            // Per video, the first track that is not revealed wins, and if all are revealed the
            // last one wins. For example, revealed A then hidden B gives B, and hidden B then
            // revealed A still gives B.
            if (current == null || current.revealed) joined.put(track.videoId, track);
        }
        catalog = Collections.unmodifiableMap(tracks);
        videoCatalog = Collections.unmodifiableMap(joined);
    }

    synchronized void presentation(JSONArray items, String languageValue, String modeValue, Runnable applied) {
        // The version bump, pending flag and mode change happen under the lock so the restore task
        // sees them together. The mode applies at once, but lookups stay hidden until the new
        // catalog is in.
        long version = presentationVersion.incrementAndGet();
        presentationPending = true;
        mode = modeValue;
        io.execute(() -> {
            // The version is checked before and after parsing, so a newer call makes this task
            // return without touching the catalog.
            if (presentationVersion.get() != version) return;
            JSONObject strict = new JSONObject();
            Map<String, Track> tracks = new LinkedHashMap<>();
            // At most 5000 items are read and malformed ones are dropped; strict holds only the
            // re-serialized valid tracks for the cache file.
            for (int i = 0; i < Math.min(5000, items.length()); ++i) {
                try {
                    Track track = Track.from(items.getJSONObject(i));
                    tracks.put(track.id, track);
                    strict.put(track.id, track.json());
                } catch (Exception ignored) {
                    // Malformed entries are skipped.
                }
            }
            if (presentationVersion.get() != version) return;
            installCatalog(tracks);
            String selectedLanguage = Set.of("ko", "ja", "en").contains(languageValue) ? languageValue : "en";
            prefs.edit().putString("language", selectedLanguage)
                .putString("spoilers", modeValue).apply();
            synchronized (this) {
                // A newer call may already have set pending again, so only the latest version
                // clears it.
                if (presentationVersion.get() == version) presentationPending = false;
            }
            main.post(() -> {
                if (presentationVersion.get() == version) applied.run();
            });
            try {
                write("presentation.json", strict);
            } catch (IOException ignored) {
                // In-memory metadata remains correct for the active process.
            }
        });
    }

    private Track hidden(String id, String videoId) {
        return new Track(id, videoId, "NIKKE SIGNAL", "", false);
    }

    Track track(String videoId) {
        Track track = videoCatalog.get(videoId);
        return presentationPending || track == null ? hidden(videoId, videoId) : track;
    }

    Track forTrack(Track candidate) {
        Track track = catalog.get(candidate.id);
        // Also falls back to a placeholder when the catalog entry with this id belongs to a
        // different video.
        return presentationPending || track == null || !candidate.videoId.equals(track.videoId) ? hidden(candidate.id, candidate.videoId) : track;
    }

    String title(String videoId) {
        Track track = track(videoId);
        return reveal(videoId) ? track.title : Words.track(context);
    }

    boolean reveal(String videoId) {
        // All three must hold: a catalog is installed, the spoiler mode is not off, and this
        // video's track is marked revealed.
        return !presentationPending && !"off".equals(mode) && track(videoId).revealed;
    }

    File destination(String videoId, String type) {
        if (!Track.validVideo(videoId) || !Set.of("audio", "video").contains(type))
            throw new IllegalArgumentException();
        return new File(directory, videoId + "-" + type + ".media");
    }

    boolean hasSaved(String videoId) {
        return files.containsKey(videoId + ":video") || files.containsKey(videoId + ":audio");
    }

    boolean hasSavedVideo(String videoId) {
        return files.containsKey(videoId + ":video");
    }

    File saved(String videoId, boolean video) {
        // A video request accepts only a saved video file; an audio request tries the video file
        // first, then the audio file. A file whose length no longer matches the recorded size is
        // skipped.
        for (String type : video ? List.of("video") : List.of("video", "audio")) {
            Saved saved = files.get(videoId + ":" + type);
            if (saved == null) continue;
            File file = destination(videoId, type);
            if (file.isFile() && file.length() == saved.bytes) return file;
        }
        return null;
    }

    void complete(String videoId, String type, File temporary, long bytes) throws IOException {
        try {
            // Runs on io and blocks the caller until it ends, so calling it from an io task would
            // wait on itself forever.
            io.submit(() -> {
                if (bytes <= 0 || temporary.length() != bytes) throw new IOException("Incomplete download");
                Files.move(temporary.toPath(), destination(videoId, type).toPath(), StandardCopyOption.REPLACE_EXISTING);
                Map<String, Saved> next = new LinkedHashMap<>(files);
                next.put(videoId + ":" + type, new Saved(videoId, type, bytes, System.currentTimeMillis()));
                // files.json is written before the in-memory map is swapped, so the map never
                // lists an entry that the JSON write failed to record.
                persistFiles(next);
                files = Collections.unmodifiableMap(next);
                return null;
            }).get();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag; the queued task may still run and finish the move.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } catch (ExecutionException wrapped) {
            throw new IOException(wrapped.getCause());
        }
    }

    private void persistFiles(Map<String, Saved> next) throws IOException {
        JSONObject raw = new JSONObject();
        try {
            for (Map.Entry<String, Saved> entry : next.entrySet()) raw.put(entry.getKey(), entry.getValue().json());
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
        write("files.json", raw);
    }

    private record Saved(String id, String type, long bytes, long at) {
        JSONObject json() {
            JSONObject value = new JSONObject();
            try {
                value.put("videoId", id).put("type", type).put("bytes", bytes).put("savedAt", at);
            } catch (JSONException ignored) {
                // Number and string primitives cannot fail.
            }
            return value;
        }
    }

    JSONArray entries() {
        JSONArray result = new JSONArray();
        for (Saved saved : files.values()) result.put(saved.json());
        return result;
    }

    void remove(String videoId, String type, Consumer<Boolean> result) {
        io.execute(() -> {
            boolean success = false;
            try {
                File file = destination(videoId, type);
                // A file that is already gone is not an error, and its entry is still dropped from
                // the map.
                if (file.exists() && !file.delete()) throw new IOException("Delete failed");
                Map<String, Saved> next = new LinkedHashMap<>(files);
                next.remove(videoId + ":" + type);
                persistFiles(next);
                files = Collections.unmodifiableMap(next);
                success = true;
            } catch (IOException ignored) {
                // Reported to the caller as a failure.
            }
            boolean completed = success;
            // The result is delivered on the main thread; an IOException from deleting the file or
            // writing files.json reports false.
            main.post(() -> result.accept(completed));
        });
    }
}
