/*
 * Tests AppProfileStore over a map-backed Backend: taking the signal_browser token from a cookie
 * string, pinning the first identity seen, refusing writes made under another identity, and the
 * checks sanitize makes.
 */
package app.obtedex.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppProfileStoreTest {
    /**
     * Two distinct 64-character lowercase tokens, the shape cookieToken accepts.
     */
    private static final String FIRST = "a".repeat(64), SECOND = "b".repeat(64);
    private final Map<String, String> saved = new HashMap<>();
    private final AppProfileStore store = new AppProfileStore(new AppProfileStore.Backend() {
        // A missing key reads as an empty string, as the store's backend must expect.
        @Override public String get(String key) { return saved.getOrDefault(key, ""); }
        @Override public void put(String key, String value) { saved.put(key, value); }
    });

    /**
     * Includes a duplicate "s1" and an unknown "extra" field, so a round trip shows duplicates
     * removed and unknown fields dropped.
     */
    private static JSONObject profile() throws Exception {
        JSONObject heart = new JSONObject().put("songId", "s1").put("createdAt", 100).put("unlockAt", 200);
        return new JSONObject().put("likedSongIds", new JSONArray().put("s1").put("s2").put("s1")).put("likedCollectionIds", new JSONArray())
                .put("mySuperHearts", new JSONArray().put(heart)).put("myCollectionSuperHearts", new JSONArray()).put("extra", 1);
    }

    @Test
    public void cookieTokenTakesOnlyAValidSignalBrowserValue() {
        assertEquals(FIRST, AppProfileStore.cookieToken("other=1; signal_browser=" + FIRST));
        assertEquals("", AppProfileStore.cookieToken("signal_browser=" + FIRST.toUpperCase()));
        assertEquals("", AppProfileStore.cookieToken(null));
    }

    @Test
    public void identityIsPinnedAndWritesNeedIt() throws Exception {
        assertEquals(FIRST, store.identity("signal_browser=" + FIRST));
        // Once FIRST is stored, a cookie carrying SECOND still yields FIRST.
        assertEquals(FIRST, store.identity("signal_browser=" + SECOND));
        assertThrows(IOException.class, () -> store.write("signal_browser=" + SECOND, profile()));
        store.write("signal_browser=" + FIRST, profile());
        JSONObject read = store.read();
        assertEquals("[\"s1\",\"s2\"]", read.getJSONArray("likedSongIds").toString());
        // Four fields remain: the four list fields, without "extra".
        assertEquals(4, read.length());
    }

    @Test
    public void sanitizeRefusesBadFields() throws Exception {
        JSONArray many = new JSONArray();
        // 5001 ids, a list long enough to be refused.
        for (int i = 0; i < 5001; i++) many.put("s" + i);
        // Each of these is refused: a number id, the overlong list, an empty id, and a super heart
        // whose unlockAt 90 comes before its createdAt 100.
        for (JSONObject bad : new JSONObject[]{profile().put("likedSongIds", new JSONArray().put(5)), profile().put("likedSongIds", many),
                profile().put("likedCollectionIds", new JSONArray().put("")),
                profile().put("mySuperHearts", new JSONArray().put(new JSONObject().put("songId", "s").put("createdAt", 100).put("unlockAt", 90)))})
            assertThrows(IOException.class, () -> AppProfileStore.sanitize(bad));
        // A stored profile that fails sanitizing reads as null rather than throwing.
        saved.put("reactions", "{\"likedSongIds\":[]}");
        assertNull(store.read());
    }
}
