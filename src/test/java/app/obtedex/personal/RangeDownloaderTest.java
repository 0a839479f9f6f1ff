/*
 * Runs RangeDownloader against an in-process HTTP server whose answers depend on the static mode
 * field, which download sets before each call. A request whose Range ends at byte 0 counts as the
 * probe and gets a correct 206 in every mode but "whole". Later part requests are answered
 * correctly, whole, or wrong in one chosen way. The tests check that parts are put together into
 * the file, that a plain 200 body is accepted, that each wrong answer ends in an IOException with
 * a set message, and that cancelling stops the download.
 */
package app.obtedex.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RangeDownloader (in the app's sandbox, where OkHttp finds its platform) against a local server that misbehaves as `mode` says, after its probe answer. */
@RunWith(RobolectricTestRunner.class)
public class RangeDownloaderTest {
    /**
     * Three million bytes, each derived from its position, so a misplaced or repeated part changes
     * the file's contents.
     */
    private static final byte[] DATA = new byte[3_000_000];
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");
    /**
     * The server's handler threads read this field while the test thread writes it, hence
     * volatile.
     */
    private static volatile String mode;
    private static HttpServer server;

    @BeforeClass
    public static void serve() throws IOException {
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 31 + i / 7);
        // Port 0 lets the system choose a free port, which download reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing Range header into "null", which fails the pattern, so
            // such a request gets the whole body with 200.
            Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            boolean probe = range.matches() && range.group(2).equals("0");
            byte[] body = DATA;
            int code = 200;
            // A 206 goes out only for a range request outside mode "whole"; in "partsWhole" only
            // the probe gets one. For a part bytes=100-199, mode "tooMany" sends 101 bytes. Mode
            // "badRange" claims 101-199 while sending the 100 bytes from 100. Mode "etag" switches
            // the tag from "a" to "b".
            if (range.matches() && !mode.equals("whole") && (probe || !mode.equals("partsWhole"))) {
                int start = Integer.parseInt(range.group(1)), end = Integer.parseInt(range.group(2));
                body = Arrays.copyOfRange(DATA, start, end + 1 + (!probe && mode.equals("tooMany") ? 1 : 0));
                int shown = !probe && mode.equals("badRange") ? start + 1 : start;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + shown + "-" + end + "/" + DATA.length);
                exchange.getResponseHeaders().set("ETag", !probe && mode.equals("etag") ? "\"b\"" : "\"a\"");
                code = 206;
            }
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
    }

    @AfterClass
    public static void end() {
        server.stop(0);
    }

    private static long download(String how, File file, RangeDownloader.Cancellation cancel, RangeDownloader.Progress progress) throws IOException {
        mode = how;
        return new RangeDownloader(new OkHttpClient()).download("http://127.0.0.1:" + server.getAddress().getPort() + "/file", file, cancel, progress);
    }

    @Test
    public void partsAreAssembledOrTheWholeFileTaken() throws Exception {
        File file = File.createTempFile("range", ".part");
        for (String how : new String[]{"ranges", "whole", "partsWhole"}) {
            // The same temp file serves every mode. Each byte comparison passing shows that the
            // download fully replaced what the earlier mode left there.
            assertEquals(how, DATA.length, download(how, file, new RangeDownloader.Cancellation(), (bytes, total) -> { }));
            assertArrayEquals(how, DATA, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void partsThatDoNotMatchTheProbeFail() throws Exception {
        File file = File.createTempFile("range", ".part");
        // Each pair is a mode and the exact message that the downloader's IOException must carry.
        String[][] cases = {{"badRange", "Range mismatch"}, {"etag", "File changed"}, {"tooMany", "Too many bytes"}};
        for (String[] failure : cases)
            assertEquals(failure[1], assertThrows(IOException.class, () -> download(failure[0], file, new RangeDownloader.Cancellation(), (bytes, total) -> { })).getMessage());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        RangeDownloader.Cancellation cancel = new RangeDownloader.Cancellation();
        // The progress callback cancels on the first report it gets, so the download must end with
        // InterruptedIOException instead of finishing.
        assertThrows(InterruptedIOException.class, () -> download("ranges", File.createTempFile("range", ".part"), cancel, (bytes, total) -> cancel.cancel()));
    }
}
