/*
 * Runs audio or video saves as a foreground service, with one job per video id and type. Jobs are
 * queued on a single worker thread, so they run one after another. onStartCommand validates each
 * intent, then starts a job or cancels one, and shows a shared progress notification. download
 * resolves the stream URLs and fetches them through RangeDownloader; for video it combines a
 * separate picture file and audio file before handing the result to the store. Job states live in
 * a static map that status returns as JSON, and the service stops once its jobs map is empty,
 * which is checked on the main thread.
 */
package app.obtedex.personal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SaveService extends Service {
    private static final String CHANNEL = "downloads";
    /**
     * The map is static, so status can be read without a service instance. Entries are keyed
     * "id:type" and stay after a job ends, holding its last state.
     */
    private static final ConcurrentHashMap<String, JSONObject> statuses = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Job> jobs = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the newest start id; stopSelf with it stops the service only if no later start request
     * has arrived.
     */
    private int activeId;

    private record Job(String id, String type, RangeDownloader.Cancellation cancel) {}

    static JSONArray status() {
        var out = new JSONArray();
        for (JSONObject value : statuses.values()) out.put(value);
        return out;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, Words.downloading(this),
                        NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service; with nothing to resume, the
        // service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String id = intent.getStringExtra("id");
        String type = intent.getStringExtra("type");
        if (!Track.validVideo(id) || !("audio".equals(type) || "video".equals(type))) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String key = id + ':' + type;
        // Cancelling flips the job's flag and aborts its HTTP calls, and the worker then records
        // "cancelled" and cleans up. With no jobs there is nothing to wait for, so the service
        // stops at once.
        if ("cancel".equals(intent.getAction())) {
            activeId = startId;
            Job job = jobs.get(key);
            if (job != null) job.cancel().cancel();
            if (jobs.isEmpty()) stopSelf(startId);
            return START_NOT_STICKY;
        }
        activeId = startId;
        Job job = new Job(id, type, new RangeDownloader.Cancellation());
        // A repeat request for a job that is queued or running is ignored, so the first job and
        // its status stay as they are.
        if (jobs.putIfAbsent(key, job) != null) return START_NOT_STICKY;
        setStatus(job, "saving", 0, 0);
        // All jobs share notification id 201, so the notification shows whichever job posted last.
        startForeground(201, notification(job, 0, 0));
        worker.execute(() -> download(job));
        return START_NOT_STICKY;
    }

    private void setStatus(Job job, String state, long bytes, long total) {
        try {
            // JSON errors are swallowed, which leaves the previous status in place.
            statuses.put(job.id() + ':' + job.type(), new JSONObject().put("videoId", job.id())
                    .put("type", job.type()).put("state", state).put("bytes", bytes).put("total", total));
        } catch (Exception ignored) {}
    }

    private Notification notification(Job job, long bytes, long total) {
        Intent cancel = new Intent(this, SaveService.class)
                .setAction("cancel").putExtra("id", job.id()).putExtra("type", job.type());
        // A request code derived from the id and type gives each job its own cancel PendingIntent.
        // With FLAG_UPDATE_CURRENT, a shared code would overwrite another job's extras.
        PendingIntent stop = PendingIntent.getService(this,
                (job.id() + job.type()).hashCode(), cancel,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, 4,
                new Intent(this, LibraryActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_signal)
                .setContentTitle(Words.downloading(this))
                .setContentText(Store.get(this).title(job.id()))
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(100, total > 0 ? (int) Math.min(100, bytes * 100 / total) : 0,
                        total <= 0)
                .addAction(0, Words.cancel(this), stop).build();
    }

    private void download(Job job) {
        var store = Store.get(this);
        // The picture and audio temporaries are always deleted at the end; only the ".part" file
        // reaches store.complete.
        File part = new File(store.directory, job.id() + '-' + job.type() + ".part");
        File video = new File(store.directory, job.id() + "-picture.part");
        File audio = new File(store.directory, job.id() + "-original.part");
        try {
            if (store.saved(job.id(), "video".equals(job.type())) != null) {
                setStatus(job, "saved", 0, 0);
                return;
            }
            AtomicLong posted = new AtomicLong();
            // Status and notification updates are throttled to one per second.
            RangeDownloader.Progress progress = (bytes, total) -> {
                long now = System.currentTimeMillis();
                long last = posted.get();
                // posted starts at 0, so the first update goes out at once. compareAndSet lets
                // only one of several concurrent range threads post in a given second.
                if (now - last > 1_000 && posted.compareAndSet(last, now)) {
                    setStatus(job, "saving", bytes, total);
                    getSystemService(NotificationManager.class).notify(
                            201, notification(job, bytes, total));
                }
            };
            long written;
            var downloader = new RangeDownloader(StreamResolver.HTTP);
            if ("video".equals(job.type())) {
                var source = StreamResolver.get().playbackVideo(job.id());
                var originalAudio = StreamResolver.get().resolveAudio(job.id());
                if (!"audio/mp4".equals(originalAudio.mime()))
                    throw new IOException("Original MP4 audio is unavailable");
                // Each download reports its own total, so the progress bar restarts for the audio
                // file.
                downloader.download(source.picture().url(), video, job.cancel(), progress);
                downloader.download(originalAudio.url(), audio, job.cancel(), progress);
                written = OriginalVideoFile.combine(video, audio, part, job.cancel());
            } else {
                StreamResolver.Source source = StreamResolver.get().resolveAudio(job.id());
                written = downloader.download(source.url(), part, job.cancel(), progress);
            }
            // A cancel that arrives after the last read still discards the result here.
            job.cancel().check();
            store.complete(job.id(), job.type(), part, written);
            setStatus(job, "saved", written, written);
        } catch (Exception exception) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            // Any failure, including a cancel, deletes the partial output; the cancellation flag
            // decides which state is recorded.
            setStatus(job, job.cancel().cancelled() ? "cancelled" : "failed", 0, 0);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            video.delete();
            //noinspection ResultOfMethodCallIgnored
            audio.delete();
            jobs.remove(job.id() + ':' + job.type());
            // The check runs on the main thread, where onStartCommand adds jobs, so a job added in
            // the meantime keeps the service alive.
            main.post(() -> {
                if (jobs.isEmpty()) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf(activeId);
                }
            });
        }
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // When the foreground time limit runs out, every job is cancelled and the service leaves
        // the foreground and stops.
        for (Job job : jobs.values()) job.cancel().cancel();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        for (Job job : jobs.values()) job.cancel().cancel();
        // Interrupting the worker makes a running download's next check throw, in addition to the
        // cancelled flags set above.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
