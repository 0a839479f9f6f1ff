/*
 * Builds the launcher: a button bar, a hidden offline notice and a WebView that loads SITE once
 * NativeProfile.restore finishes, whether it succeeds or fails. The page's JavaScript calls Bridge
 * methods, and each call goes through call. That method moves to the main thread and drops the
 * request unless the service is bound and the WebView's current URL passes
 * PlaybackRules.trustedOrigin. Service events travel back through state as a window CustomEvent,
 * under the same origin check. The bridge also applies presentation settings, starts SaveService
 * and VideoActivity, and places an inline PlayerView over the page.
 */
package app.obtedex.personal;

import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: a row of buttons over the site's WebView. The page reaches the native parts through
 * the ObteDexNative bridge and hears every PlaybackService event as an "obtedex-native-state"
 * window event.
 */
public final class MainActivity extends ConnectedActivity {
    static final String SITE = "https://app-host.example/";
    private WebView web;
    private FrameLayout page;
    private TextView offline;
    private Button home, reload, library;
    private PlayerView inline;
    private AppUpdates updates;
    private NativeProfile profile;

    /**
     * Lets bridge actions throw checked exceptions, such as the JSONException from parsing page
     * strings, which call then discards.
     */
    interface Call { void run() throws Exception; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = column();
        LinearLayout bar = new LinearLayout(this);
        // The buttons live in fields so that relabel can set their text again after the language
        // changes.
        home = button(Words.home(this), () -> web.loadUrl(SITE));
        reload = button(Words.reload(this), () -> web.reload());
        library = button(Words.library(this), () -> startActivity(new Intent(this, LibraryActivity.class)));
        // AppUpdates writes this button's text and handles its clicks, so the activity keeps no
        // field for it.
        Button update = new Button(this);
        update.setAllCaps(false);
        for (Button button : new Button[]{home, reload, library, update}) bar.addView(button);
        root.addView(bar);
        offline = label(Words.offline(this));
        offline.setVisibility(View.GONE);
        root.addView(offline);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            // Each new page load hides the notice again, so it only shows while the last
            // main-frame load has failed.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { offline.setVisibility(View.GONE); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed image or script leaves the page in view; only a failed main document
                // counts as offline.
                if (request.isForMainFrame()) offline.setVisibility(View.VISIBLE);
            }
        });
        // JavascriptInterface methods run on a WebView thread, not the main thread, which is why
        // every Bridge method goes through call.
        web.addJavascriptInterface(new Bridge(), "ObteDexNative");
        page = new FrameLayout(this);
        page.addView(web, new FrameLayout.LayoutParams(-1, -1));
        root.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        updates = new AppUpdates(this, update);
        // Created after the WebView exists, because the restore callbacks load the site into it.
        profile = new NativeProfile(this, web);
        // The site loads whether or not the identity cookie could be restored.
        profile.restore(() -> web.loadUrl(SITE), () -> web.loadUrl(SITE));
    }

    private boolean trusted() {
        String url = web.getUrl();
        // Before the first page has a URL, no bridge call or event gets through.
        if (url == null) return false;
        Uri current = Uri.parse(url);
        return PlaybackRules.trustedOrigin(current.getScheme(), current.getHost(), current.getPort(), true);
    }

    /** Runs a bridge call on the main thread, only for the trusted page and a connected service. */
    private void call(Call action) {
        runOnUiThread(() -> {
            // The origin is read when the action runs on the main thread, so a page that has
            // navigated elsewhere since the call is refused.
            if (playback == null || !trusted()) return;
            // A bad argument, such as a queue string that is not a JSON array, ends the call with
            // no change.
            try { action.run(); } catch (Exception ignored) { }
        });
    }

    @Override
    void state(JSONObject event) {
        // The event's JSON text is spliced into the script as an object literal. Events are
        // dropped while the WebView shows another origin.
        if (web != null && trusted())
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('obtedex-native-state',{detail:" + event + "}));", null);
    }

    /**
     * Called after presentation may have switched the language; AppUpdates relabels its own
     * button.
     */
    private void relabel() {
        home.setText(Words.home(this));
        reload.setText(Words.reload(this));
        library.setText(Words.library(this));
        offline.setText(Words.offline(this));
        updates.label();
    }

    /**
     * The save and cancel intents share the id and type extras, and cancel only adds the "cancel"
     * action.
     */
    private Intent save(String videoId, String type) {
        return new Intent(this, SaveService.class).putExtra("id", videoId).putExtra("type", type);
    }

    /**
     * Coordinates come in units that are multiplied by the display density, with fractions cut
     * off. For example, x 10 and width 320 at density 2 give leftMargin 20 and width 640 pixels.
     */
    private void inline(boolean visible, double x, double y, double width, double height) {
        if (!visible) {
            hideInline();
            return;
        }
        // The view is inflated once and then reused. Added as the FrameLayout's later child, it
        // draws above the WebView.
        if (inline == null) {
            inline = (PlayerView) getLayoutInflater().inflate(R.layout.inline_player, page, false);
            page.addView(inline);
        }
        float density = getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams box = new FrameLayout.LayoutParams((int) (width * density), (int) (height * density));
        box.leftMargin = (int) (x * density);
        box.topMargin = (int) (y * density);
        inline.setLayoutParams(box);
        inline.setVisibility(View.VISIBLE);
        inline.setPlayer(playback.player);
        // Registers the view as a video consumer. The tests show the player's video track enabled
        // while it is registered and disabled once hideInline unregisters it.
        playback.videoConsumer(inline, true);
    }

    private void hideInline() {
        // Does nothing before the first inline request.
        if (inline == null) return;
        inline.setVisibility(View.GONE);
        inline.setPlayer(null);
        // The service may already be unbound here, and then only the view is detached.
        if (playback != null) playback.videoConsumer(inline, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.resume();
    }

    @Override
    protected void onStop() {
        // Runs before super.onStop, so the player is taken off the view and unregistered while the
        // screen can no longer show it.
        hideInline();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        updates.close();
        profile.close();
        super.onDestroy();
    }

    final class Bridge {
        @JavascriptInterface public void load(String queue, int index, boolean play, double position, int generation) {
            call(() -> {
                // The generation is set before load, so the events this load causes carry the
                // page's number.
                playback.generation = generation;
                playback.load(new JSONArray(queue), index, play, position);
            });
        }
        @JavascriptInterface public void play() { call(() -> playback.play()); }
        /**
         * Pause goes to the player directly, while play goes through the service.
         */
        @JavascriptInterface public void pause() { call(() -> playback.player.pause()); }
        @JavascriptInterface public void next() { call(() -> playback.next()); }
        @JavascriptInterface public void previous() { call(() -> playback.previous()); }
        @JavascriptInterface public void seek(double seconds) { call(() -> playback.seek(seconds)); }
        @JavascriptInterface public void rate(double value) { call(() -> playback.rate(value)); }
        @JavascriptInterface public void configure(String settings) { call(() -> playback.configure(new JSONObject(settings))); }
        @JavascriptInterface public void presentation(String items, String language, String spoilers) {
            // Once the store has applied the settings, the media metadata and the bar's labels are
            // refreshed, since titles and language may have changed.
            call(() -> Store.get(MainActivity.this).presentation(new JSONArray(items), language, spoilers, () -> {
                if (playback != null) playback.metadata();
                relabel();
            }));
        }
        @JavascriptInterface public void save(String videoId, String type) {
            // Started as a foreground service through ContextCompat; the cancel request below uses
            // a plain startService.
            call(() -> ContextCompat.startForegroundService(MainActivity.this, MainActivity.this.save(videoId, type)));
        }
        @JavascriptInterface public void cancelSave(String videoId, String type) {
            call(() -> startService(MainActivity.this.save(videoId, type).setAction("cancel")));
        }
        @JavascriptInterface public void video(boolean pip) {
            call(() -> startActivity(new Intent(MainActivity.this, VideoActivity.class).putExtra("pip", pip)));
        }
        @JavascriptInterface public void inline(boolean visible, double x, double y, double width, double height) {
            call(() -> MainActivity.this.inline(visible, x, y, width, height));
        }
    }
}
