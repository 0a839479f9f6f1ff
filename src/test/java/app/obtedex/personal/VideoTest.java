/*
 * Opens the video screen from the page bridge for a revealed one-item queue, whose served video no
 * decoder can play. The playback service must report the unavailable-video error and switch its
 * current item to the "/audio" URI. The screen's PlayerView must still show the service's player.
 */
package app.obtedex.personal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The video screen opened by the page; the served video is no stream a decoder takes. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void failingVideoFallsBackToAudio() throws Exception {
        MainActivity main = Host.<MainActivity>start().get();
        MainActivity.Bridge page = (MainActivity.Bridge) shadowOf(Host.find(main.getWindow().getDecorView(), WebView.class)).getJavascriptInterface("ObteDexNative");
        String queue = MainActivityTest.queue("videoTrack2");
        // Presentation "on" marks videoTrack2 as revealed; the test waits until the store reports
        // it before loading.
        page.presentation(queue, "en", "on");
        Host.until(() -> Store.get(main).reveal("videoTrack2"));
        page.load(queue, 0, true, 0, 1);
        page.video(false);
        // Builds the activity from the intent that MainActivity started, so it receives what the
        // page's video call asked for.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PlaybackService playback = Host.playback.get();
        Host.until(() -> playback.snapshot().getString("error").equals(Words.videoUnavailable(main)));
        assertEquals("/audio", playback.player.getCurrentMediaItem().localConfiguration.uri.getPath());
        assertEquals(playback.player, Host.find(video.getWindow().getDecorView(), androidx.media3.ui.PlayerView.class).getPlayer());
    }
}
