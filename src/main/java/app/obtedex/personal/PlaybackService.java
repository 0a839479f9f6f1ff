/*
 * Runs one ExoPlayer inside a media session service and keeps a parallel list of Track objects
 * whose indices match the player's media items. UI code binds with the BIND_UI action, loads or
 * restores a queue, and drives playback through play, next, seek, configure and similar methods.
 * Most state changes end in publish, which batches a JSON snapshot to subscribed listeners on the
 * main thread. A 500 ms tick loops a configured segment, advances after a short-playback limit,
 * and persists index, position and, when changed, the queue. Video is enabled for the current
 * track only while a video consumer is registered and the track is revealed; streams are resolved
 * on a background thread, then the audio item is swapped for a video item at the same position.
 */
package app.obtedex.personal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackService extends MediaSessionService {
	static final String BIND_UI = "app.obtedex.personal.BIND_UI";
	private final LocalBinder binder = new LocalBinder();
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Delivery iterates over a copy, so a listener may unsubscribe while it is being called.
	 */
	private final Set<Consumer<JSONObject>> listeners = new HashSet<>();
	/**
	 * Entry i mirrors the player's media item i; current() and metadata() rely on this, so any
	 * change to one side must be matched on the other.
	 */
	final ArrayList<Track> queue = new ArrayList<>();
	ExoPlayer player;
	private MediaSession session;
	private Store store;
	/**
	 * 0 disables the short-playback advance.
	 */
	private double shortSeconds = 0;
	/**
	 * -1 means no segment; looping also requires segmentId to equal the current track's videoId.
	 */
	private double segmentStart = -1, segmentEnd = -1;
	private String segmentId = "";
	private String error = "";
	/**
	 * Set when the tick skipped ahead after shortSeconds; play() then restarts the track once from
	 * 0.
	 */
	private boolean shortAdvanced = false;
	/**
	 * Only the first error of a track triggers the cache-dropping retry.
	 */
	private int retryCount = 0;
	private final Set<Object> videoConsumers = new HashSet<>();
	/**
	 * Concurrent because the resolver thread writes entries while the main thread and the media
	 * source factory share the map.
	 */
	private final Map<String, StreamResolver.VideoSource> videoPlans = new ConcurrentHashMap<>();
	/**
	 * All three hold keys of the form id:videoId, or "" for none.
	 */
	private String videoRequest = "", videoFailed = "", lastTrackKey = "";
	int generation = 0;
	private long lastPersist = 0;
	private boolean publishPending = false;
	/**
	 * Index and position are written on every persist; the queue only when this flag is set.
	 */
	private boolean queueDirty = false;
	/**
	 * Bumped by each load so restore can detect a queue that arrived while preferences were being
	 * read.
	 */
	private int loadRevision = 0;
	/**
	 * One thread, so video resolutions run one at a time in request order.
	 */
	private final ExecutorService resolver = Executors.newSingleThreadExecutor();

	@Override public void onCreate() {
		super.onCreate();
		store = Store.get(this);
		var notifications = getSystemService(NotificationManager.class);
		var channel = new NotificationChannel("signal-playback",
			Words.mediaControls(this), NotificationManager.IMPORTANCE_LOW);
		channel.setDescription(Words.mediaControls(this));
		channel.setShowBadge(false);
		notifications.createNotificationChannel(channel);
		var notificationProvider = new DefaultMediaNotificationProvider.Builder(this)
			.setChannelId("signal-playback")
			.setNotificationId(1001)
			.build();
		notificationProvider.setSmallIcon(R.drawable.ic_signal);
		setMediaNotificationProvider(notificationProvider);
		player = new ExoPlayer.Builder(this)
			.setMediaSourceFactory(new SignalMediaSourceFactory(this, store, videoPlans))
			.build();
		// The true argument lets the player manage audio focus itself.
		player.setAudioAttributes(new AudioAttributes.Builder()
			.setUsage(C.USAGE_MEDIA)
			.setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
			.build(), true);
		player.setHandleAudioBecomingNoisy(true);
		// Keeps the CPU and Wi-Fi awake while streaming with the screen off.
		player.setWakeMode(C.WAKE_MODE_NETWORK);
		var pending = PendingIntent.getActivity(this, 1,
			new Intent(this, MainActivity.class),
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		session = new MediaSession.Builder(this, player)
			.setSessionActivity(pending)
			.build();
		player.addListener(new Player.Listener() {
			// Swapping an item for its video version keeps the same key, so videoFailed and
			// retryCount survive that swap.
			@Override public void onMediaItemTransition(MediaItem item, int reason) {
				var now = current();
				var key = now == null ? "" : now.id + ":" + now.videoId;
				// Reset per-track state only when the track actually changed
				if (!key.equals(lastTrackKey)) {
					lastTrackKey = key;
					shortAdvanced = false;
					segmentStart = -1;
					segmentEnd = -1;
					retryCount = 0;
					error = "";
					videoRequest = "";
					videoFailed = "";
				}
				publish();
				// Posted so the video check runs after this callback returns.
				main.post(() -> updateVideo(false));
			}
			@Override public void onEvents(Player p, Player.Events events) { publish(); }
			@Override public void onPlayerError(PlaybackException source) {
				// First failure: drop the cached stream and retry at the same position
				if (retryCount++ == 0 && current() != null) {
					StreamResolver.get().invalidate(current().videoId);
					var position = player.getCurrentPosition();
					player.prepare();
					player.seekTo(position);
					return;
				}
				var item = player.getCurrentMediaItem();
				var now = current();
				// A failing video stream falls back to audio-only playback
				if (now != null && item != null && item.localConfiguration != null &&
					"/video".equals(item.localConfiguration.uri.getPath())) {
					videoFailed = now.id + ":" + now.videoId;
					var position = player.getCurrentPosition();
					var playing = player.getPlayWhenReady();
					var index = player.getCurrentMediaItemIndex();
					// Replacing at the same index keeps the player aligned with queue.
					player.replaceMediaItem(index, item(now, false));
					player.seekTo(index, position);
					player.prepare();
					player.setPlayWhenReady(playing);
					error = Words.videoUnavailable(PlaybackService.this);
				}
				else error = Words.error(PlaybackService.this);
				publish();
			}
		});
		restore();
		main.post(tick);
	}
	Track current() {
		// Returns null when the player is gone or its index falls outside queue, for example on an
		// empty queue.
		var index = player == null ? -1 : player.getCurrentMediaItemIndex();
		return index >= 0 && index < queue.size() ? queue.get(index) : null;
	}
	private MediaItem item(Track track, boolean video) {
		return new MediaItem.Builder()
			.setMediaId(track.id)
			.setUri("signal://" + track.videoId + (video ? "/video" : "/audio"))
			.setMediaMetadata(new MediaMetadata.Builder()
				.setTitle(track.revealed && store.reveal(track.videoId) ? track.title : Words.track(this))
				.setArtist(track.revealed && store.reveal(track.videoId) ? track.artist : "")
				.setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
				.setIsPlayable(true)
				.build())
			.build();
	}
	void load(JSONArray data, int index, boolean play, double position) {
		// Requires 1 to 5000 entries and an index inside the array; otherwise the call does
		// nothing.
		if (data.length() == 0 || data.length() > 5000 || index < 0 || index >= data.length()) return;
		var loaded = new ArrayList<Track>();
		// Parsing into a separate list means any bad entry leaves the current queue untouched.
		try { for (var i = 0; i < data.length(); i++) loaded.add(Track.from(data.getJSONObject(i))); }
		catch (Exception source) { return; }
		loadRevision++;
		queueDirty = true;
		// Clearing the key makes the next transition reset per-track state even if the same track
		// lands at the index.
		lastTrackKey = "";
		queue.clear();
		queue.addAll(loaded);
		var items = new ArrayList<MediaItem>();
		for (var track : queue) items.add(item(track, false));
		if (play) ContextCompat.startForegroundService(this, new Intent(this, PlaybackService.class));
		error = "";
		retryCount = 0;
		// Seconds become milliseconds with negatives clamped to 0, so 12.5 gives 12500.
		player.setMediaItems(items, index, (long) (Math.max(0, position) * 1000));
		player.prepare();
		player.setPlayWhenReady(play);
		persist();
		publish();
	}
	void configure(JSONObject settings) {
		// Missing keys give shuffle off, repeat off and shortSeconds 0; any repeat value other
		// than one or all means off.
		var repeat = settings.optString("repeat");
		player.setShuffleModeEnabled(settings.optBoolean("random"));
		player.setRepeatMode("one".equals(repeat) ? Player.REPEAT_MODE_ONE
			: "all".equals(repeat) ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
		// Clamped to 0..360000 seconds, so 500000 becomes 360000 and -5 becomes 0.
		shortSeconds = Math.max(0, Math.min(360000, settings.optDouble("shortSeconds", 0)));
		var segment = settings.optJSONObject("segment");
		if (segment == null || !PlaybackRules.segmentValid(
			segment.optDouble("start"), segment.optDouble("end"))) {
			segmentStart = -1;
			segmentEnd = -1;
			segmentId = "";
		}
		else {
			segmentStart = segment.optDouble("start");
			segmentEnd = segment.optDouble("end");
			segmentId = segment.optString("videoId");
		}
		// Short playback would never advance while repeating a single track
		if (shortSeconds > 0 && player.getRepeatMode() == Player.REPEAT_MODE_ONE)
			player.setRepeatMode(Player.REPEAT_MODE_OFF);
	}
	void play() {
		if (queue.isEmpty()) return;
		ContextCompat.startForegroundService(this, new Intent(this, PlaybackService.class));
		error = "";
		if (shortAdvanced) { player.seekTo(0); shortAdvanced = false; }
		if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
		player.play();
	}
	void next() {
		if (player.hasNextMediaItem()) { player.seekToNextMediaItem(); player.play(); }
		else if (player.getRepeatMode() != Player.REPEAT_MODE_OFF && !queue.isEmpty()) {
			player.seekTo(0, 0);
			shortAdvanced = false;
			player.play();
		}
		else player.pause();
	}
	void previous() {
		// Past 3 seconds restarts the track; earlier it moves back one item, and on the first item
		// nothing happens.
		if (player.getCurrentPosition() > 3000) player.seekTo(0);
		else if (player.hasPreviousMediaItem()) player.seekToPreviousMediaItem();
	}
	void seek(double seconds) {
		if (!Double.isFinite(seconds)) return;
		var duration = player.getDuration();
		// Clamped to the known duration: 90.5 with duration 60000 gives 60000; an unknown duration
		// is negative and skips the cap.
		var position = (long) (Math.max(0, seconds) * 1000);
		if (duration > 0) position = Math.min(position, duration);
		player.seekTo(position);
		shortAdvanced = false;
	}
	void rate(double value) {
		// Values outside 0.25..2 or not finite are ignored.
		if (Double.isFinite(value) && value >= .25 && value <= 2) player.setPlaybackSpeed((float) value);
	}
	void metadata() {
		var items = new ArrayList<MediaItem>();
		var first = -1;
		var last = -1;
		for (var i = 0; i < queue.size(); i++) {
			var original = queue.get(i);
			// Rebuilds each track from the store's saved title, artist and revealed flag.
			var saved = store.forTrack(original);
			var updated = new Track(original.id, original.videoId, saved.title,
				saved.artist, saved.revealed);
			queue.set(i, updated);
				var previous = player.getMediaItemAt(i);
				// buildUpon keeps the item's URI, so a video item stays a video item.
				var replacement = previous.buildUpon()
					.setMediaMetadata(item(updated, false).mediaMetadata)
				.build();
			items.add(replacement);
			if (!previous.mediaMetadata.equals(replacement.mediaMetadata)) {
				if (first < 0) first = i;
				last = i;
			}
			if (original.revealed != updated.revealed ||
				!original.title.equals(updated.title) || !original.artist.equals(updated.artist))
				queueDirty = true;
		}
		// Replace only the changed range of media items
		if (first >= 0) player.replaceMediaItems(first, last + 1, items.subList(first, last + 1));
		updateVideo(false);
		publish();
	}
	void videoConsumer(Object consumer, boolean active) {
		// updateVideo runs only when the set actually changed.
		if (active ? videoConsumers.add(consumer) : videoConsumers.remove(consumer)) updateVideo(false);
	}
	void video() { updateVideo(true); }
	private void updateVideo(boolean userRequested) {
		if (player == null) return;
		var current = current();
		var wanted = !videoConsumers.isEmpty() && current != null && current.revealed &&
			store.reveal(current.videoId);
		var disabled = player.getTrackSelectionParameters().disabledTrackTypes
			.contains(C.TRACK_TYPE_VIDEO);
		// Equal values mean a mismatch: video is disabled yet wanted, or enabled yet unwanted, so
		// the flag is flipped.
		if (disabled == wanted) player.setTrackSelectionParameters(
			player.getTrackSelectionParameters().buildUpon()
				.setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !wanted).build());
		if (!wanted) return;
		var mediaItem = player.getCurrentMediaItem();
		var currentPath = mediaItem == null || mediaItem.localConfiguration == null ? "" :
			mediaItem.localConfiguration.uri.getPath();
		// The current item already plays video.
		if ("/video".equals(currentPath) || "/video-picture".equals(currentPath)) return;
		var key = current.id + ":" + current.videoId;
		// Skip if already resolving, or if it failed before and this isn't an explicit request
		if (key.equals(videoRequest) || !userRequested && key.equals(videoFailed)) return;
		videoRequest = key;
		resolver.execute(() -> {
			try {
				// Resolves a stream only when the store has no saved video for this track.
				if (store.saved(current.videoId, true) == null)
					videoPlans.put(current.videoId,
						StreamResolver.get().playbackVideo(current.videoId));
				// Back on the main thread the swap happens only if the same track is still current
				// and video is still wanted.
				main.post(() -> {
					if (key.equals(videoRequest)) videoRequest = "";
					var now = current();
					if (player == null || now == null || !now.id.equals(current.id) ||
						!now.videoId.equals(current.videoId)) return;
					if (videoConsumers.isEmpty() || !now.revealed || !store.reveal(now.videoId))
						return;
					var index = player.getCurrentMediaItemIndex();
					var position = player.getCurrentPosition();
					var playing = player.getPlayWhenReady();
					player.replaceMediaItem(index, item(now, true));
					player.seekTo(index, position);
					player.prepare();
					player.setPlayWhenReady(playing);
				});
			}
			catch (Exception source) {
				// Marking the key as failed stops automatic retries; only video() can request it
				// again.
				main.post(() -> {
					if (key.equals(videoRequest)) videoRequest = "";
					var now = current();
					if (player == null || now == null || !now.id.equals(current.id)) return;
					videoFailed = key;
					error = Words.videoUnavailable(this);
					publish();
				});
			}
		});
	}
	/**
	 * Any put failure is swallowed and a partial object is returned.
	 */
	JSONObject snapshot() {
		var result = new JSONObject();
		try {
			var current = current();
			var state = player.getPlaybackState();
			result.put("type", "state")
				.put("videoId", current == null ? "" : current.videoId)
				.put("trackId", current == null ? "" : current.id)
				.put("index", player.getCurrentMediaItemIndex())
				.put("time", player.getCurrentPosition() / 1000.0)
				.put("duration", Math.max(0, player.getDuration()) / 1000.0)
				.put("rate", player.getPlaybackParameters().speed)
				.put("state", state == Player.STATE_ENDED ? 0 :
					state == Player.STATE_BUFFERING ? 3 : player.isPlaying() ? 1 : 2)
				.put("playing", player.isPlaying())
				.put("error", error)
				.put("inlineVideo", true)
				.put("generation", generation)
				.put("saved", current != null && store.hasSaved(current.videoId))
				.put("downloads", SaveService.status());
		}
		catch (Exception ignored) { }
		return result;
	}
		void subscribe(Consumer<JSONObject> listener) {
			listeners.add(listener);
			// A new listener gets an immediate snapshot outside the 50 ms batch.
			listener.accept(snapshot());
		}
	void unsubscribe(Consumer<JSONObject> listener) { listeners.remove(listener); }
	void publish() {
		// Coalesce state updates into one delivery per 50 ms
		if (player == null || publishPending) return;
		publishPending = true;
		// Later publish calls inside the window are dropped; the snapshot is taken when the delay
		// fires, so it reflects the latest state.
		main.postDelayed(() -> {
			publishPending = false;
			if (player == null || listeners.isEmpty()) return;
			var snapshot = snapshot();
			for (var listener : List.copyOf(listeners)) listener.accept(snapshot);
		}, 50);
	}
		// Periodic check for segment looping and short-playback advance, plus state publishing and persistence
		private final Runnable tick = new Runnable() { @Override public void run() {
			if (player == null) return;
			var current = current();
			var seconds = player.getCurrentPosition() / 1000.0;
			if (current != null && player.isPlaying()) {
				// With a segment of 10 to 20 seconds, any tick at 20.0 or later seeks back to
				// 10000 ms.
				if (current.videoId.equals(segmentId) && PlaybackRules.segmentValid(segmentStart, segmentEnd) &&
					seconds >= segmentEnd) player.seekTo((long) (segmentStart * 1000));
				else if (PlaybackRules.shortReached(seconds, shortSeconds, true, shortAdvanced)) { shortAdvanced = true; next(); }
			}
			publish();
			// Persists at most about every 5 seconds.
			if (System.currentTimeMillis() - lastPersist > 5000) { persist(); lastPersist = System.currentTimeMillis(); }
			main.postDelayed(this, 500);
		} };
	private void persist() {
		if (queue.isEmpty() || player == null) return;
		// The queue is copied on the calling thread so later edits cannot change what the
		// background write stores.
		var changedQueue = queueDirty ? List.copyOf(queue) : null;
		queueDirty = false;
		var index = player.getCurrentMediaItemIndex();
		var position = player.getCurrentPosition();
		store.background(() -> {
			var preferences = getSharedPreferences("signal", MODE_PRIVATE).edit()
				.putInt("index", index).putLong("position", position);
			if (changedQueue != null) {
				var array = new JSONArray();
				for (var item : changedQueue) array.put(item.json());
				preferences.putString("queue", array.toString());
			}
			preferences.apply();
		});
	}
		private void restore() {
			var revision = loadRevision;
			store.background(() -> {
				var preferences = getSharedPreferences("signal", MODE_PRIVATE);
				try {
					var data = new JSONArray(preferences.getString("queue", "[]"));
					// A stored index is clamped into the array, so 7 with three tracks becomes 2.
					var index = Math.min(Math.max(0, preferences.getInt("index", 0)), data.length() - 1);
					var position = preferences.getLong("position", 0) / 1000.0;
					main.post(() -> {
						// Don't overwrite a queue loaded while restoring
						if (player == null || loadRevision != revision || data.length() == 0) return;
						load(data, index, false, position);
						var snapshot = snapshot();
						// The restored queue is attached so listeners can rebuild their track
						// list.
						try { snapshot.put("queue", data); } catch (JSONException ignored) { }
						for (var listener : List.copyOf(listeners)) listener.accept(snapshot);
					});
				}
				catch (Exception ignored) { }
			});
		}
	@Nullable @Override public MediaSession onGetSession(MediaSession.ControllerInfo controller) {
		// Only controllers under this app's uid or passing isTrusted receive the session; others
		// get null and are refused.
		return controller.getUid() == android.os.Process.myUid() || controller.isTrusted() ? session : null;
	}
	@Override public IBinder onBind(Intent intent) {
		// Other bind actions go to the media session service.
		return BIND_UI.equals(intent.getAction()) ? binder : super.onBind(intent);
	}
	@Override public void onTaskRemoved(Intent rootIntent) {
		// Stops the service when the task is swiped away unless playback is set to continue.
		if (!player.getPlayWhenReady()) stopSelf();
	}
	@Override public void onDestroy() {
		// Runs before release because persist reads the player's index and position.
		persist();
		resolver.shutdownNow();
		// Removes the tick and any pending publish or posted video swap.
		main.removeCallbacksAndMessages(null);
		listeners.clear();
		if (session != null) session.release();
		if (player != null) player.release();
		// Nulling the player makes later posted callbacks that check for null return early.
		player = null;
		super.onDestroy();
	}
	public final class LocalBinder extends Binder { PlaybackService service() { return PlaybackService.this; } }
}
