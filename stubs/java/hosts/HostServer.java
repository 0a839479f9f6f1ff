/*
 * Stand-in for the servers that the app reaches and that can't be had here: the video site, its
 * media hosts and the update server. One HTTPS server on this machine's port 443 answers for every
 * host from a folder (target/hosts, laid out by build/android.sh from stubs/hosts): a request for
 * https://HOST/PATH gets the file HOST/PATH, or HOST/PATH/QUERY where HOST/PATH is a folder. It
 * honours "Range: bytes=A-B" with 206, Content-Range and ETag, except on hosts whose name starts
 * with "whole", which answer every request whole as a server that ignores ranges does. The JVM's
 * hosts file and trust store (surefire's argLine) point the app's fixed host names here.
 */
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HostServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");
    private static HttpsServer running;

    private HostServer() { }

    /** Starts the server once per JVM on the folder, with the key store server.p12 inside it. */
    public static synchronized void start(File root) throws Exception {
        if (running != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(new File(root, "server.p12"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        File base = root.getCanonicalFile();
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(base, exchange);
            }
        });
        server.start();
        running = server;
    }

    private static void answer(File root, HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String query = exchange.getRequestURI().getRawQuery();
        File file = new File(root, host + exchange.getRequestURI().getPath()).getCanonicalFile();
        if (file.isDirectory() && query != null) file = new File(file, query);
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        exchange.getResponseHeaders().set("ETag", "\"" + length + "-" + file.lastModified() + "\"");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        long start = 0, end = length - 1;
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches() && !host.startsWith("whole")) {
            start = Long.parseLong(range.group(1));
            end = Math.min(Long.parseLong(range.group(2)), length - 1);
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            exchange.sendResponseHeaders(206, end - start + 1);
        } else {
            exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        }
        try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
            input.seek(start);
            byte[] buffer = new byte[64 * 1024];
            for (long left = end - start + 1; left > 0; ) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) break;
                output.write(buffer, 0, read);
                left -= read;
            }
        }
    }
}
