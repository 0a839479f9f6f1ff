/*
 * Tests Store's records of saved files and its presentation data. Before each test, freshStore
 * resets the store and ready waits until it reports ready. Files are written as part files and
 * passed to complete with their expected size, after which saved, hasSaved and entries reflect
 * them. A second freshStore followed by ready reloads the records, dropping any whose file no
 * longer matches.
 */
package app.obtedex.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private Store store;

    @Before
    public void fresh() throws Exception {
        Host.freshStore();
        store = ready();
    }

    /**
     * Store.ready takes a callback, and the wait on it means every later call in a test runs on a
     * loaded store.
     */
    private static Store ready() throws Exception {
        Store store = Store.get(RuntimeEnvironment.getApplication());
        AtomicBoolean done = new AtomicBoolean();
        store.ready(() -> done.set(true));
        Host.until(done::get);
        return store;
    }

    /**
     * Writes a zero-filled part file of the given size, completes it as audio with that exact
     * size, and returns the final file.
     */
    private File saved(String videoId, int bytes) throws Exception {
        File part = new File(store.directory, videoId + ".part");
        Files.write(part.toPath(), new byte[bytes]);
        store.complete(videoId, "audio", part, bytes);
        return store.saved(videoId, false);
    }

    @Test
    public void completeRecordsAndRemoveDeletes() throws Exception {
        File file = saved("audioTrack1", 10);
        assertTrue(store.hasSaved("audioTrack1"));
        File partial = new File(store.directory, "short.part");
        Files.write(partial.toPath(), new byte[3]);
        // A 3-byte part declared as 4 bytes is refused with IOException.
        assertThrows(IOException.class, () -> store.complete("videoTrack2", "audio", partial, 4));
        AtomicBoolean removed = new AtomicBoolean();
        // remove reports through a callback. Only after the callback fires are the file gone and
        // the entry list empty.
        store.remove("audioTrack1", "audio", removed::set);
        Host.until(removed::get);
        assertFalse(file.exists());
        assertEquals(0, store.entries().length());
    }

    @Test
    public void restoreDropsAnEntryWhoseFileChanged() throws Exception {
        saved("audioTrack1", 10);
        // Appending one byte makes the file 11 bytes while its record says 10, so the reload keeps
        // only the audioTrack1 entry.
        try (FileOutputStream grown = new FileOutputStream(saved("videoTrack2", 10), true)) { grown.write(1); }
        Host.freshStore();
        store = ready();
        assertEquals(1, store.entries().length());
        assertNull(store.saved("videoTrack2", false));
    }

    @Test
    public void presentationHidesAndReveals() throws Exception {
        JSONArray items = new JSONArray(MainActivityTest.queue("audioTrack1"));
        // In each mode, reveal still reads false right after presentation is called. After the
        // callback, it follows the mode: false for "off", true for "on".
        for (String mode : new String[]{"off", "on"}) {
            AtomicBoolean applied = new AtomicBoolean();
            store.presentation(items, "en", mode, () -> applied.set(true));
            assertFalse(store.reveal("audioTrack1"));
            Host.until(applied::get);
            assertEquals(mode.equals("on"), store.reveal("audioTrack1"));
        }
        assertEquals("Title audioTrack1", store.title("audioTrack1"));
        // forTrack fills the title from the store when the videoId matches. For videoTrack2, which
        // the presentation did not cover, revealed comes back false even though it was passed as
        // true.
        assertEquals("Title audioTrack1", store.forTrack(new Track("t-audioTrack1", "audioTrack1", "", "", true)).title);
        assertFalse(store.forTrack(new Track("t-audioTrack1", "videoTrack2", "", "", true)).revealed);
    }
}
