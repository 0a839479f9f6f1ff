/*
 * Bridges a page in a WebView to a profile kept in private SharedPreferences. Page messages arrive
 * through a web message listener and are parsed and handled on one worker thread. Answers are
 * posted to the main thread and dispatched to the page as a DOM event. A read first runs restore,
 * which asks the store for an identity from the current cookie and may set a cookie before
 * reading, while a write passes the current cookie to the store. The closed flag is checked on
 * both threads, so that posted callbacks stop running after close.
 */
package app.obtedex.personal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeProfile {
    private static final String PROFILE_URL =
            "https://app-host.example";
    /**
     * WebView, CookieManager and the restore callbacks are driven from the main thread through
     * this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so requests and restores run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor();
    private final WebView web;
    private final AppProfileStore profile;
    /**
     * Volatile because close sets it on one thread while worker and main-thread tasks read it.
     */
    private volatile boolean closed;

    NativeProfile(Context context, WebView web) {
        this.web = web;
        SharedPreferences preferences =
                context.getSharedPreferences("app-profile", Context.MODE_PRIVATE);
        profile = new AppProfileStore(new AppProfileStore.Backend() {
            @Override public String get(String key) {
                // Missing keys read as an empty string, not null.
                return preferences.getString(key, "");
            }

            @Override public void put(String key, String value) throws IOException {
                // commit writes synchronously and reports failure, which becomes an IOException so
                // the request ends with an error reply.
                if (!preferences.edit().putString(key, value).commit()) {
                    throw new IOException("Storage unavailable");
                }
            }
        });
        // Without listener support no bridge is installed, and page messages are never answered.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Set<String> allowed = Set.of(PROFILE_URL);
            WebViewCompat.addWebMessageListener(
                    web,
                    "ObteDexProfile",
                    allowed,
                    (view, message, origin, mainFrame, reply) -> {
                        String data = message.getData();
                        // Messages are dropped silently after close, from an untrusted origin or a
                        // subframe, or when null or longer than 2,000,000 characters; no reply is
                        // possible because no request id is known yet.
                        if (closed || !PlaybackRules.trustedOrigin(
                                origin.getScheme(), origin.getHost(), origin.getPort(), mainFrame)
                                || data == null || data.length() > 2_000_000) return;
                        worker.execute(() -> {
                            String requestId = "";
                            try {
                                JSONObject request = new JSONObject(data);
                                requestId = request.optString("requestId");
                                // The id is echoed into script, so only 1 to 80 letters, digits or
                                // hyphens are accepted; anything else is dropped without a reply.
                                if (!requestId.matches("[a-zA-Z0-9-]{1,80}")) return;
                                if ("read".equals(request.optString("action"))) {
                                    // Final copy for the lambdas. Because restore's callbacks run
                                    // on the main thread, the profile read is sent back to the
                                    // worker.
                                    String id = requestId;
                                    restore(() ->
                                            worker.execute(() ->
                                                    respond(id, profile.read(), false)),
                                            () -> respond(id, null, true));
                                } else if ("write".equals(request.optString("action"))) {
                                    // A missing or non-object "profile" makes getJSONObject throw,
                                    // which ends in an error reply; an unknown action gets no
                                    // reply at all.
                                    String identity = CookieManager.getInstance()
                                            .getCookie(PROFILE_URL);
                                    profile.write(identity, request.getJSONObject("profile"));
                                    respond(requestId, null, false);
                                }
                            } catch (Exception ignored) {
                                // Failures before a valid id was parsed leave requestId empty, so
                                // nothing is answered.
                                if (!requestId.isEmpty()) respond(requestId, null, true);
                            }
                        });
                    });
        }
    }

    /**
     * The identity is looked up on the worker. An empty identity runs restored at once; otherwise
     * the cookie is set and the outcome of setCookie picks the callback. Any exception in the
     * lookup posts failed, and every callback is skipped once closed.
     */
    void restore(Runnable restored, Runnable failed) {
        worker.execute(() -> {
            try {
                String identity = profile.identity(
                        CookieManager.getInstance().getCookie(PROFILE_URL));
                main.post(() -> {
                    if (closed) return;
                    if (identity.isEmpty()) restored.run();
                    else CookieManager.getInstance().setCookie(
                            PROFILE_URL,
                            "signal_browser=" + identity + "; Path=/; Max-Age=31536000; "
                                    + "Secure; HttpOnly; SameSite=Lax",
                            success -> {
                                if (closed) return;
                                if (Boolean.TRUE.equals(success)) restored.run();
                                else failed.run();
                            });
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (!closed) failed.run();
                });
            }
        });
    }

    /**
     * Builds {requestId, profile} or {requestId, error}, with profile as JSON null when value is
     * null, and dispatches it as a CustomEvent on the page's window.
     */
    private void respond(String requestId, JSONObject value, boolean error) {
        JSONObject body = new JSONObject();
        try {
            body.put("requestId", requestId);
            body.put(error ? "error" : "profile", error
                    ? "APP_STORAGE_UNAVAILABLE" : value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
        }
        String payload = body.toString();
        main.post(() -> {
            // Checked at send time because the page may have navigated since the request; nothing
            // is sent unless the current URL passes trustedOrigin as a main frame.
            if (closed || web.getUrl() == null) return;
            Uri page = Uri.parse(web.getUrl());
            if (!PlaybackRules.trustedOrigin(
                    page.getScheme(), page.getHost(), page.getPort(), true)) return;
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('nikke-native-profile',"
                    + "{detail:" + payload + "}));", null);
        });
    }

    /**
     * Tasks already queued on the worker still run, but pending main-thread posts are removed and
     * later ones return early on the closed flag.
     */
    void close() {
        closed = true;
        worker.shutdown();
        main.removeCallbacksAndMessages(null);
    }
}
