/*
 * Drives the Bridge object registered as ObteDexNative, as the page's JavaScript would, and checks
 * the service and the screen. Replies are read by parsing the last script the WebView evaluated.
 * Each test starts the app through Host and stops it afterwards. The tests run on the main thread,
 * so call's runOnUiThread runs most bridge actions at once.
 */
package app.obtedex.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    private WebView web;
    private MainActivity.Bridge page;
    private PlaybackService playback;

    /**
     * Builds a JSON queue string with one item per id, shaped as the page sends it; AppStartTest
     * uses it too.
     */
    static String queue(String... ids) throws Exception {
        JSONArray items = new JSONArray();
        for (String id : ids) items.put(new JSONObject().put("id", "t-" + id).put("videoId", id).put("title", "Title " + id).put("artist", "Artist").put("revealed", true));
        return items.toString();
    }

    @Before
    public void start() throws Exception {
        main = Host.<MainActivity>start().get();
        web = Host.find(main.getWindow().getDecorView(), WebView.class);
        page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("ObteDexNative");
        playback = Host.playback.get();
    }

    private JSONObject event() throws Exception {
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // Cuts the JSON out of state's script: it starts after the 8 characters of "{detail:" and
        // ends at the closing "}));".
        return new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}));")));
    }

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void queueReachesThePlayerAndItsStateThePage() throws Exception {
        // Queues two items at index 1 without playing, under generation 7. Waiting for that
        // generation skips any earlier event.
        page.load(queue("audioTrack1", "wholeAudio3"), 1, false, 0, 7);
        Host.until(() -> event().optInt("generation") == 7);
        assertEquals(2, playback.player.getMediaItemCount());
        assertEquals("wholeAudio3", event().getString("videoId"));
        assertEquals(1, event().getInt("index"));
    }

    @Test
    public void controlsChangeTheSnapshot() throws Exception {
        page.load(queue("audioTrack1", "wholeAudio3", "videoTrack2"), 0, false, 0, 1);
        page.play();
        Host.until(() -> event().getBoolean("playing"));
        page.pause();
        Host.until(() -> !event().getBoolean("playing"));
        // Kept so that the wait after next looks for exactly one step forward.
        int index = event().getInt("index");
        page.next();
        Host.until(() -> event().getInt("index") == index + 1);
        page.previous();
        Host.until(() -> event().getBoolean("playing"));
        page.seek(2.5);
        page.rate(1.5);
        // Exact double comparison, because the snapshot is expected to echo 2.5 and 1.5 unchanged.
        Host.until(() -> event().getDouble("time") == 2.5 && event().getDouble("rate") == 1.5);
        // Checked straight after the call, since configure runs on the main thread at once.
        page.configure("{\"repeat\":\"all\",\"random\":true}");
        assertEquals(androidx.media3.common.Player.REPEAT_MODE_ALL, playback.player.getRepeatMode());
        assertTrue(playback.player.getShuffleModeEnabled());
    }

    @Test
    public void anotherOriginReachesNothing() throws Exception {
        // The WebView's current URL is now another origin, so call drops the load that follows.
        web.loadUrl("https://elsewhere.example/");
        page.load(queue("audioTrack1"), 0, false, 0, 1);
        Host.idle();
        assertTrue(playback.queue.isEmpty());
    }

    /** Reveals the queue's titles in Japanese with spoilers on. */
    private void reveal(String items) throws Exception {
        page.presentation(items, "ja", "on");
        // Waits until the store reveals the title and the home button shows the current Words.home
        // text, so relabel has run.
        Host.until(() -> Store.get(main).reveal("audioTrack1") && Words.home(main).contentEquals(Host.find(main.getWindow().getDecorView(), android.widget.Button.class).getText()));
    }

    @Test
    public void presentationRevealsTitlesAndRelabels() throws Exception {
        page.load(queue("audioTrack1"), 0, false, 0, 1);
        Host.idle();
        // Before the reveal, the player's title is the generic track label.
        assertEquals(Words.track(main), String.valueOf(playback.player.getMediaMetadata().title));
        reveal(queue("audioTrack1"));
        // The home label is now the Japanese one.
        assertEquals("サイト", Words.home(main));
        assertEquals("Title audioTrack1", String.valueOf(playback.player.getMediaMetadata().title));
    }

    @Test
    public void saveStartsTheSaveService() throws Exception {
        page.save("audioTrack1", "audio");
        // Peeked without consuming, since no idle runs before the check.
        Intent started = shadowOf(main.getApplication()).peekNextStartedService();
        assertEquals(SaveService.class.getName(), started.getComponent().getClassName());
        assertEquals("audioTrack1", started.getStringExtra("id"));
        assertEquals("audio", started.getStringExtra("type"));
    }

    @Test
    public void videoOpensTheVideoScreen() throws Exception {
        page.video(true);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("pip", false));
    }

    @Test
    public void inlinePlayerShowsOverThePageAndTakesVideo() throws Exception {
        reveal(queue("audioTrack1"));
        page.load(queue("audioTrack1"), 0, false, 0, 1);
        page.inline(true, 10, 20, 320, 180);
        androidx.media3.ui.PlayerView inline = Host.find(main.getWindow().getDecorView(), androidx.media3.ui.PlayerView.class);
        float density = main.getResources().getDisplayMetrics().density;
        assertEquals(android.view.View.VISIBLE, inline.getVisibility());
        // 320 units scaled by density, with the fraction cut off as inline does.
        assertEquals((int) (320 * density), inline.getLayoutParams().width);
        assertEquals(playback.player, inline.getPlayer());
        assertFalse(playback.player.getTrackSelectionParameters().disabledTrackTypes.contains(androidx.media3.common.C.TRACK_TYPE_VIDEO));
        page.inline(false, 0, 0, 0, 0);
        assertEquals(android.view.View.GONE, inline.getVisibility());
        // Hiding the view unregisters it, and video is disabled again.
        assertTrue(playback.player.getTrackSelectionParameters().disabledTrackTypes.contains(androidx.media3.common.C.TRACK_TYPE_VIDEO));
    }
}
