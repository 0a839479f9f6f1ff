/*
 * Exercises the playback service through its public calls, against a service that Host starts
 * before each test and stops after. Queues are JSON arrays built from MainActivityTest's helper.
 * Each is passed to load with a start index, a flag and a start position, and the tests then read
 * back the service's queue field and its player's state. Checks on duration or on the current item
 * hand Host.until a condition first, because those values are read from the player after load
 * returns rather than being set by the call itself.
 */
package app.obtedex.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private PlaybackService playback;

    @Before
    public void start() throws Exception {
        Host.start();
        playback = Host.playback.get();
    }

    @After
    public void stop() {
        Host.stop();
    }

    /**
     * Wraps the string from MainActivityTest.queue in a JSONArray, so a test can append a raw
     * entry with put before loading.
     */
    private static JSONArray queue(String... ids) throws Exception {
        return new JSONArray(MainActivityTest.queue(ids));
    }

    @Test
    public void aBadEntryOrIndexLeavesTheQueue() throws Exception {
        // The first load sets a two-item queue. Each later load is wrong in one way: an entry
        // whose videoId is "bad", a start index of 1 in a one-item queue, or an empty array. The
        // assertions show that none of them replaced the first queue.
        playback.load(queue("audioTrack1", "wholeAudio3"), 0, false, 0);
        playback.load(queue("videoTrack2").put(new JSONObject().put("videoId", "bad")), 0, false, 0);
        playback.load(queue("videoTrack2"), 1, false, 0);
        playback.load(new JSONArray(), 0, false, 0);
        assertEquals("wholeAudio3", playback.queue.get(1).videoId);
        assertEquals(2, playback.player.getMediaItemCount());
    }

    @Test
    public void previousRestartsAfterThreeSecondsAndSeekAndRateKeepToTheirRange() throws Exception {
        // Starts on the second item at position 4. The first previous call only rewinds to 0 and
        // stays on index 1. The second call, made at position 0, moves to index 0.
        playback.load(queue("audioTrack1", "wholeAudio3"), 1, false, 4);
        Host.until(() -> playback.player.getDuration() > 0);
        playback.previous();
        assertEquals(1, playback.player.getCurrentMediaItemIndex());
        assertEquals(0, playback.player.getCurrentPosition());
        playback.previous();
        assertEquals(0, playback.player.getCurrentMediaItemIndex());
        Host.until(() -> playback.player.getDuration() > 0 && playback.current().videoId.equals("audioTrack1"));
        // Neither value is in range. The seek ends exactly at the item's duration, and after
        // rate(2.5) then rate(0.1) the speed reads 1.
        playback.seek(100000);
        assertEquals(playback.player.getDuration(), playback.player.getCurrentPosition());
        playback.rate(2.5);
        playback.rate(0.1);
        assertEquals(1f, playback.player.getPlaybackParameters().speed, 0f);
    }

    @Test
    public void shortPlaybackAdvancesAndASegmentLoops() throws Exception {
        List<Integer> transitions = new ArrayList<>();
        List<Long> seeks = new ArrayList<>();
        // Records every transition reason and the new position of every seek discontinuity. This
        // lets the test see the segment loop, as a seek to 1000 ms (the segment start of 1 s), and
        // the final advance.
        playback.player.addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem item, int reason) { transitions.add(reason); }
            @Override public void onPositionDiscontinuity(Player.PositionInfo old, Player.PositionInfo now, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks.add(now.positionMs);
            }
        });
        // After this call, repeat "one" leaves the player's repeat mode off while random turns
        // shuffle on, as asserted.
        playback.configure(new JSONObject().put("shortSeconds", 5).put("repeat", "one").put("random", true));
        assertEquals(Player.REPEAT_MODE_OFF, playback.player.getRepeatMode());
        assertTrue(playback.player.getShuffleModeEnabled());
        // longTrack05 lasts 25 minutes: a segment or short playback acts long before it ends.
        playback.load(queue("longTrack05", "audioTrack1"), 0, true, 0);
        // Sets a segment from 1 s to 3 s on the first item. Waiting for a seek to 1000 ms shows
        // that reaching the end sent playback back to the segment start.
        playback.configure(new JSONObject().put("segment", new JSONObject().put("videoId", "longTrack05").put("start", 1).put("end", 3)));
        Host.until(() -> seeks.contains(1000L));
        // After shortSeconds changes to 60, playback moves on to index 1. The last transition
        // recorded must have the seek reason.
        playback.configure(new JSONObject().put("shortSeconds", 60));
        Host.until(() -> playback.player.getCurrentMediaItemIndex() == 1);
        assertEquals(Player.MEDIA_ITEM_TRANSITION_REASON_SEEK, (int) transitions.get(transitions.size() - 1));
    }

    @Test
    public void theSavedQueueIsRestoredWhenTheServiceStartsAgain() throws Exception {
        // Loads at index 1 and waits until "queue" is stored in the "signal" preferences, then
        // builds a new service. The new instance must restore both entries and stand on index 1.
        playback.load(queue("audioTrack1", "wholeAudio3"), 1, false, 0);
        Host.until(() -> org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("signal", android.content.Context.MODE_PRIVATE).contains("queue"));
        Host.stop();
        Host.playback = Robolectric.buildService(PlaybackService.class).create();
        PlaybackService again = Host.playback.get();
        Host.until(() -> again.queue.size() == 2);
        assertEquals(1, again.player.getCurrentMediaItemIndex());
    }
}
