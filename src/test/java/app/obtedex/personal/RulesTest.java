/*
 * Checks the rules that the jobs depend on by calling them directly, mostly with edge values,
 * asserting an exact result or the exception type. Besides pure functions, it covers a stream
 * cache's sharing of one load between concurrent callers and its dropping of failures, and
 * localized words read from the stored language. One test starts the local HostServer on
 * target/hosts, so that StreamResolver's lookup reaches a media host that must be refused.
 */
package app.obtedex.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.schabi.newpipe.extractor.stream.AudioStream;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A base offer that parses for this package at SDK 26. Its checksum is 64 upper-case hex
     * characters, and each bad case below changes exactly one field.
     */
    private static JSONObject offer() throws Exception {
        return new JSONObject().put("packageName", "app.obtedex.personal").put("versionCode", 5)
                .put("apkPath", "/downloads/app.apk").put("sha256", "AB".repeat(32)).put("bytes", 10);
    }

    @Test
    public void updateOffersAreCheckedAndNewerOnlyWhenHigher() throws Exception {
        // Parsing lowercases the checksum, and newerThan is strict: version 5 is newer than 4 but
        // not newer than 5.
        UpdateInfo info = UpdateInfo.parse(offer(), "app.obtedex.personal", 26);
        assertEquals("ab".repeat(32), info.sha256());
        assertTrue(info.newerThan(4));
        assertFalse(info.newerThan(5));
        // Each case must fail: another package, an apkPath with "..", a 2-character checksum,
        // 150,000,001 bytes, or a minSdk of 27 above the given 26.
        for (JSONObject bad : List.of(offer().put("packageName", "other.app"), offer().put("apkPath", "/downloads/../app.apk"),
                offer().put("sha256", "ab"), offer().put("bytes", 150_000_001), offer().put("minSdk", 27)))
            assertThrows(IllegalArgumentException.class, () -> UpdateInfo.parse(bad, "app.obtedex.personal", 26));
    }

    @Test
    public void tracksNeedAVideoIdAndHideUnrevealedTitles() throws Exception {
        // Both "audioTrack" and a trailing "!" are rejected, while "audioTrack1" is used without
        // error below.
        assertFalse(Track.validVideo("audioTrack"));
        assertFalse(Track.validVideo("audioTrack!"));
        // With revealed false, the title is replaced, the artist becomes empty and a 250-character
        // id is cut to 200. A revealed 400-character title is cut to 300.
        Track hidden = new Track("x".repeat(250), "audioTrack1", "Title", "Artist", false);
        assertEquals(200, hidden.id.length());
        assertFalse(hidden.title.equals("Title"));
        assertEquals("", hidden.artist);
        assertEquals("t".repeat(300), Track.from(new JSONObject().put("videoId", "audioTrack1").put("title", "t".repeat(400)).put("revealed", true)).title);
        // JSON with only an id and no videoId throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Track.from(new JSONObject().put("id", "a")));
    }

    @Test
    public void playbackRules() {
        // Case by case: shortReached holds at 30 of 30 with the third flag true and the fourth
        // false, but not with the fourth true, and not at 0.5 of 0.5. segmentValid accepts 0 to 1
        // and rejects a negative start or a 2 to 2.5 span. trustedOrigin accepts https on port
        // 443, and refuses port 8443, http, or a false last flag.
        assertTrue(PlaybackRules.shortReached(30, 30, true, false));
        assertFalse(PlaybackRules.shortReached(30, 30, true, true));
        assertFalse(PlaybackRules.shortReached(0.5, 0.5, true, false));
        assertTrue(PlaybackRules.segmentValid(0, 1));
        assertFalse(PlaybackRules.segmentValid(-1, 5));
        assertFalse(PlaybackRules.segmentValid(2, 2.5));
        assertTrue(PlaybackRules.trustedOrigin("https", "app-host.example", 443, true));
        assertFalse(PlaybackRules.trustedOrigin("https", "app-host.example", 8443, true));
        assertFalse(PlaybackRules.trustedOrigin("http", "app-host.example", -1, true));
        assertFalse(PlaybackRules.trustedOrigin("https", "app-host.example", -1, false));
    }

    @Test
    public void resolutionReadsLeadingDigits() {
        // Only leading digits count: "720p60" gives 720. A leading letter, null, or a digit run
        // too large for an int gives 0.
        assertEquals(720, StreamResolver.resolution("720p60"));
        assertEquals(0, StreamResolver.resolution("p720"));
        assertEquals(0, StreamResolver.resolution(null));
        assertEquals(0, StreamResolver.resolution("99999999999p"));
    }

    /**
     * Builds an AudioStream from JSON with url, format and bitrate, adding trackType and trackId
     * only when they are given.
     */
    private static AudioStream audio(String format, int bitrate, String type, String id) throws Exception {
        JSONObject source = new JSONObject().put("url", "https://rr1---stub.googlevideo.com/" + format).put("format", format).put("bitrate", bitrate);
        if (type != null) source.put("trackType", type);
        return new AudioStream(id == null ? source : source.put("trackId", id));
    }

    @Test
    public void originalAudioIsChosenOverDubsAndM4aFirst() throws Exception {
        // An ORIGINAL track beats a higher-bitrate DUBBED one. Among originals, M4A beats WEBMA
        // despite half the bitrate, and M4A also wins among untyped tracks sharing one id. Untyped
        // tracks with two different ids, or only dubbed tracks, throw IOException.
        AudioStream original = audio("WEBMA", 128000, "ORIGINAL", "ko");
        assertSame(original, OriginalAudio.select(List.of(audio("M4A", 256000, "DUBBED", "ja"), original)));
        AudioStream m4a = audio("M4A", 64000, "ORIGINAL", "ko");
        assertSame(m4a, OriginalAudio.select(List.of(original, m4a)));
        AudioStream untyped = audio("M4A", 64000, null, "a");
        assertSame(untyped, OriginalAudio.select(List.of(audio("WEBMA", 256000, null, "a"), untyped)));
        assertThrows(IOException.class, () -> OriginalAudio.select(List.of(audio("M4A", 1, null, "a"), audio("M4A", 1, null, "b"))));
        assertThrows(IOException.class, () -> OriginalAudio.select(List.of(audio("M4A", 1, "DUBBED", "a"))));
    }

    @Test
    public void unexpectedMediaOriginIsRefused() throws Exception {
        // Starts the local HTTPS host, which does nothing if it is already running in this JVM.
        // Resolving "otherHost04" must then fail with this exact message.
        hosts.HostServer.start(new java.io.File("target/hosts"));
        IOException refused = assertThrows(IOException.class, () -> StreamResolver.get().resolveAudio("otherHost04"));
        assertEquals("Unexpected media origin", refused.getMessage());
    }

    @Test
    public void streamCacheSharesOneLoadAndForgetsFailures() throws Exception {
        // The slow loader signals started, then blocks on release. The second caller therefore
        // arrives while the first load is still running, and a load count of 1 shows that it
        // shared that load. The 100 ms sleep gives the second caller time to reach the cache
        // before release.
        StreamCache<String> cache = new StreamCache<>();
        AtomicInteger loads = new AtomicInteger();
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        StreamCache.Loader<String> slow = id -> {
            loads.incrementAndGet();
            started.countDown();
            release.await();
            return id + "!";
        };
        Supplier<String> caller = () -> { try { return cache.get("a", slow); } catch (Exception e) { throw new RuntimeException(e); } };
        CompletableFuture<String> first = CompletableFuture.supplyAsync(caller);
        started.await();
        CompletableFuture<String> second = CompletableFuture.supplyAsync(caller);
        Thread.sleep(100);
        release.countDown();
        assertEquals("a!", first.get());
        assertEquals("a!", second.get());
        assertEquals(1, loads.get());
        // A failed load is not kept: the next get for "b" runs the new loader and returns "b".
        assertThrows(IOException.class, () -> cache.get("b", id -> { throw new IOException("down"); }));
        assertEquals("b", cache.get("b", id -> id));
    }

    @Test
    public void wordsFollowTheStoredLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        // Each pass stores a language code under "language" in the "signal" preferences with
        // commit, so Words.home reads it at once.
        for (String[] language : new String[][]{{"ko", "사이트"}, {"ja", "サイト"}, {"fr", "Site"}}) {
            context.getSharedPreferences("signal", Context.MODE_PRIVATE).edit().putString("language", language[0]).commit();
            assertEquals(language[1], Words.home(context));
        }
        // Message index 10 exists, and index 11 is past the end of the table.
        assertTrue(Words.update(context, 10).startsWith("Could not open the installer."));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Words.update(context, 11));
    }
}
