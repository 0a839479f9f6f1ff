/*
 * Exercises the update menu against the offer file that the local host reads from disk on each
 * request; some tests edit the file and restore it in finally. menu stores today's time as the
 * automatic check so that only the manual action reaches the host. It then starts MainActivity,
 * clicks the update button and returns the dialog. message reads the newest dialog's text, and
 * outcomes are matched against Words.update entries by index.
 */
package app.obtedex.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The update button against the stand-in update host. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Changes written to this file show up in the host's next answer, because the host opens the
     * file anew for each request.
     */
    private static final File OFFER = new File("target/hosts/updates.example/downloads/android-update.json");
    private MainActivity main;

    @After
    public void stop() {
        Host.stop();
    }

    /** Starts the app with today's automatic check already made, and opens the update menu. */
    private AlertDialog menu() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("signal", Context.MODE_PRIVATE).edit()
                .putLong("app-update-checked", System.currentTimeMillis()).commit();
        main = Host.<MainActivity>start().get();
        // The update button is the fourth child of the parent of the first Button found; checking
        // its label confirms that choice.
        Button update = (Button) ((android.view.ViewGroup) Host.find(main.getWindow().getDecorView(), Button.class).getParent()).getChildAt(3);
        assertEquals(Words.update(main, 0), update.getText().toString());
        update.performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Gives "" when the newest dialog has no message view, so wait conditions stay false
        // instead of failing on null.
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void manualCheckOffersTheServedVersion() throws Exception {
        // Item 0 is the manual check, which must show message 4 and the served text.
        shadowOf(menu()).clickOnItem(0);
        Host.until(() -> message().contains(Words.update(main, 4)));
        assertTrue(message().startsWith("Served by the local update host."));
    }

    @Test
    public void aChecksumThatDoesNotMatchIsNotInstalled() throws Exception {
        String offer = new String(Files.readAllBytes(OFFER.toPath()));
        // Swaps the first 64-hex checksum for a different 64-character value, so the downloaded
        // file no longer matches it.
        Files.writeString(OFFER.toPath(), offer.replaceFirst("\"sha256\":\"[0-9a-f]{64}\"", "\"sha256\":\"" + "0".repeat(64) + "\""));
        try {
            shadowOf(menu()).clickOnItem(0);
            Host.until(() -> message().contains(Words.update(main, 4)));
            // Accepting the offer starts the download. The mismatch must end in message 7 with no
            // part file left in the cache's updates folder.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.until(() -> message().equals(Words.update(main, 7)));
            assertFalse(new File(main.getCacheDir(), "updates/update.part").exists());
        } finally {
            Files.writeString(OFFER.toPath(), offer);
        }
    }

    @Test
    public void menuShowsTheChangelog() throws Exception {
        // Item 1 opens the changelog. The screen dump must hold the first entry's heading followed
        // by its first bullet.
        shadowOf(menu()).clickOnItem(1);
        AlertDialog changes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Words.changes(main), shadowOf(changes).getTitle().toString());
        String shown = Host.screen(changes.getWindow().getDecorView());
        assertTrue(shown, shown.contains("TextView: 2026.11.10 · v0.1.3\nTextView: • The app player uses"));
    }

    @Test
    public void manualCheckWithoutANewerOfferSaysSo() throws Exception {
        String offer = new String(Files.readAllBytes(OFFER.toPath()));
        try {
            // A versionCode of 4 is not newer than the app, giving message 2. After a restart with
            // the file deleted, the check gives message 3.
            Files.writeString(OFFER.toPath(), offer.replace("\"versionCode\":5", "\"versionCode\":4"));
            shadowOf(menu()).clickOnItem(0);
            Host.until(() -> message().equals(Words.update(main, 2)));
            Host.stop();
            Files.delete(OFFER.toPath());
            shadowOf(menu()).clickOnItem(0);
            Host.until(() -> message().equals(Words.update(main, 3)));
        } finally {
            Files.writeString(OFFER.toPath(), offer);
        }
    }
}
