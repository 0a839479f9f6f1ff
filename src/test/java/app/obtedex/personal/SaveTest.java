/*
 * Drives saves through the page's JavaScript bridge, fetched from the WebView as "ObteDexNative",
 * with a MainActivity started before each test and Host stopped after. Outcomes are read from
 * SaveService's status list, the Store's files and entries, and the JavaScript last sent to the
 * page. Downloads come from the local HTTPS host, and served reads the same files from
 * target/hosts so that bytes can be compared exactly. A video save first registers its tracks with
 * Robolectric's media extractor, because the extractor reads nothing from the part files.
 */
package app.obtedex.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaFormat;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Saves asked for by the page, downloaded from the stand-in media hosts. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private MainActivity main;
    private WebView web;
    private MainActivity.Bridge page;

    @Before
    public void start() throws Exception {
        main = Host.<MainActivity>start().get();
        web = Host.find(main.getWindow().getDecorView(), WebView.class);
        page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("ObteDexNative");
    }

    @After
    public void stop() {
        Host.stop();
    }

    /**
     * Reads a file as the local host serves it, by host name followed by path.
     */
    static byte[] served(String path) throws Exception {
        return Files.readAllBytes(new File("target/hosts/" + path).toPath());
    }

    /**
     * Returns the state of the status entry matching both videoId and type, or "" when there is
     * none, so "" means no save was started.
     */
    static String state(String videoId, String type) {
        for (int i = 0; i < SaveService.status().length(); i++) {
            JSONObject status = SaveService.status().optJSONObject(i);
            if (status.optString("videoId").equals(videoId) && status.optString("type").equals(type)) return status.optString("state");
        }
        return "";
    }

    @Test
    public void savesTheOriginalAudioInRanges() throws Exception {
        page.save("audioTrack1", "audio");
        // Store.saved with false gives the audio file, compared byte for byte with the served m4a.
        // The page must then receive a status object whose state is saved.
        Host.until(() -> state("audioTrack1", "audio").equals("saved"));
        File saved = Store.get(main).saved("audioTrack1", false);
        assertArrayEquals(served("rr1---stub.googlevideo.com/audio/audioTrack1.m4a"), Files.readAllBytes(saved.toPath()));
        assertEquals("audioTrack1", Store.get(main).entries().getJSONObject(0).getString("videoId"));
        Host.until(() -> shadowOf(web).getLastEvaluatedJavascript().contains("{\"videoId\":\"audioTrack1\",\"type\":\"audio\",\"state\":\"saved\""));
    }

    @Test
    public void aServerThatIgnoresRangesGivesTheWholeFile() throws Exception {
        // A host name starting with "whole" makes the server ignore Range and answer 200 with the
        // whole file, which must still be saved intact.
        page.save("wholeAudio3", "audio");
        Host.until(() -> state("wholeAudio3", "audio").equals("saved"));
        assertArrayEquals(served("whole.googlevideo.com/audio/wholeAudio3.m4a"), Files.readAllBytes(Store.get(main).saved("wholeAudio3", false).toPath()));
    }

    @Test
    public void savesVideoWithItsOriginalAudio() throws Exception {
        // Robolectric's media extractor reads no file: the host tells it the downloaded files' tracks.
        File directory = Store.get(main).directory;
        byte[] picture = served("rr1---stub.googlevideo.com/video/videoTrack2-720.mp4");
        byte[] sound = served("rr1---stub.googlevideo.com/audio/videoTrack2.m4a");
        // Registers the tracks under the two part-file paths the save writes: 1280x720 AVC video
        // and mono 8000 Hz AAC audio, each with the served bytes as its samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(directory, "videoTrack2-picture.part").getPath()), MediaFormat.createVideoFormat("video/avc", 1280, 720), picture);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(directory, "videoTrack2-original.part").getPath()), MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1), sound);
        page.save("videoTrack2", "video");
        // Waiting for either final state lets a failure end the wait and show in the assertion,
        // instead of running out the wait.
        Host.until(() -> state("videoTrack2", "video").matches("saved|failed"));
        assertEquals("saved", state("videoTrack2", "video"));
        assertTrue(Store.get(main).hasSavedVideo("videoTrack2"));
        // The muxer stand-in writes each track's samples one after the other.
        assertEquals(picture.length + sound.length, Store.get(main).saved("videoTrack2", true).length());
    }

    @Test
    public void badRequestsStartNothing() throws Exception {
        // An id that fails validation and the unknown type "picture" both leave no status entry.
        page.save("notAVideo", "audio");
        page.save("audioTrack1", "picture");
        Host.idle();
        assertEquals("", state("notAVideo", "audio") + state("audioTrack1", "picture"));
    }

    @Test
    public void cancelEndsAsCancelled() throws Exception {
        // longTrack05 is long enough that the save is still running when it is cancelled.
        page.save("longTrack05", "audio");
        Host.idle();
        // The progress notification's first action must carry the cancel word, and its content
        // intent must open LibraryActivity.
        Notification progress = shadowOf(Host.save.get()).getLastForegroundNotification();
        assertEquals(Words.cancel(main), progress.actions[0].title.toString());
        assertEquals(LibraryActivity.class.getName(), shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());
        page.cancelSave("longTrack05", "audio");
        Host.idle();
        // Read after the cancel has been processed; the service's stopSelf id must equal this
        // value.
        int cancel = Host.starts;
        Host.until(() -> state("longTrack05", "audio").matches("cancelled|saved"));
        assertEquals("cancelled", state("longTrack05", "audio"));
        assertFalse(new File(Store.get(main).directory, "longTrack05-audio.part").exists());
        // The service stops with the latest start id, the cancel's; an older one would leave it running.
        Host.until(() -> shadowOf(Host.save.get()).isStoppedBySelf());
        assertEquals(cancel, shadowOf(Host.save.get()).getStopSelfId());
    }

    @Test
    public void aFailureDeletesThePartFile() throws Exception {
        // The save of missingVid1 fails, and its part file must not be left behind.
        page.save("missingVid1", "audio");
        Host.until(() -> state("missingVid1", "audio").equals("failed"));
        assertFalse(new File(Store.get(main).directory, "missingVid1-audio.part").exists());
    }
}
