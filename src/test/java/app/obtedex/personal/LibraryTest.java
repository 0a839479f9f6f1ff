/*
 * Tests the library screen end to end. Files are recorded into the Store as a finished save would
 * record them, the screen is opened through the main screen's button, and then one play and one
 * delete are clicked. Each test gets a fresh app and store from Host.start, and Host.stop runs
 * after.
 */
package app.obtedex.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The saved-items screen, opened from the main screen's library button. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private MainActivity main;

    @Before
    public void start() throws Exception {
        main = Host.<MainActivity>start().get();
    }

    @After
    public void stop() {
        Host.stop();
    }

    /** Records a saved file as a finished save would. */
    private void saved(String videoId, String servedPath) throws Exception {
        // Copies a file that the local servers serve into the store's directory as a .part file,
        // then completes it as an audio save of that length.
        File part = new File(Store.get(main).directory, videoId + ".part");
        Files.copy(new File("target/hosts/" + servedPath).toPath(), part.toPath());
        Store.get(main).complete(videoId, "audio", part, part.length());
    }

    private LibraryActivity open() throws Exception {
        // The first Button in the tree is the home button, so its parent is the bar, and child 2
        // is the library button.
        Button library = (Button) ((ViewGroup) Host.find(main.getWindow().getDecorView(), Button.class).getParent()).getChildAt(2);
        library.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the started activity, so the test builds it from that intent.
        LibraryActivity screen = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
        // The heading and close button make two lines, so a third line means draw has run.
        Host.until(() -> !Host.screen(screen.getWindow().getDecorView()).isEmpty() && Host.screen(screen.getWindow().getDecorView()).split("\n").length > 2);
        return screen;
    }

    private static Button button(View root, String text, int which) {
        // The list is the ScrollView's only child. Label rows are TextViews and are skipped; only
        // the button rows are ViewGroups.
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) Host.find(root, android.widget.ScrollView.class)).getChildAt(0));
        int seen = 0;
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof ViewGroup row)
                for (int j = 0; j < row.getChildCount(); j++)
                    if (((Button) row.getChildAt(j)).getText().toString().equals(text) && seen++ == which) return (Button) row.getChildAt(j);
        throw new AssertionError(text);
    }

    @Test
    public void listsPlaysAndDeletesSavedItems() throws Exception {
        // audioTrack1's saved file is wholeAudio3's sound, so its length shows which file plays.
        saved("audioTrack1", "whole.googlevideo.com/audio/wholeAudio3.m4a");
        saved("videoTrack2", "rr1---stub.googlevideo.com/audio/videoTrack2.m4a");
        LibraryActivity screen = open();
        String shown = Host.screen(screen.getWindow().getDecorView());
        // The first saved row, with its buttons, is followed by the second entry's label.
        assertTrue(shown, shown.contains("TextView: " + Words.track(main) + " · audio · " + Words.saved(main) + "\nButton: Play\nButton: Delete\nTextView: " + Words.track(main)));
        Host.until(() -> Host.playback.get() != null);
        button(screen.getWindow().getDecorView(), Words.play(main), 0).performClick();
        PlaybackService playback = Host.playback.get();
        Host.until(() -> playback.snapshot().getBoolean("playing"));
        assertEquals("audioTrack1", playback.current().videoId);
        assertEquals(137.497, playback.snapshot().getDouble("duration"), 0.001);
        // The file is looked up before the delete, so its removal can be checked afterwards.
        File file = Store.get(main).saved("audioTrack1", false);
        button(screen.getWindow().getDecorView(), Words.remove(main), 0).performClick();
        // Both entries are audio, so a row followed by another label only exists while two rows
        // remain. This waits until one is left.
        Host.until(() -> !Host.screen(screen.getWindow().getDecorView()).contains(" · audio · " + Words.saved(main) + "\nButton: Play\nButton: Delete\nTextView"));
        assertFalse(file.exists());
    }

    @Test
    public void saysWhenNothingIsSaved() throws Exception {
        // No files are recorded, so the fresh store is empty.
        String shown = Host.screen(open().getWindow().getDecorView());
        assertTrue(shown, shown.contains("TextView: " + Words.empty(main)));
    }
}
