/*
 * Tests what a launch shows, through Host: the button bar and the site's URL, resource lookups,
 * the identity cookie restored from preferences with the offline notice, and the playback
 * notification reached through a media controller. Each test starts the app afresh with
 * Host.start, and the @After method ends the screen and the service.
 */
package app.obtedex.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: launches the app and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void stop() {
        // Runs after every test, even a failed one.
        Host.stop();
    }

    @Test
    public void launcherOpensTheSite() throws Exception {
        MainActivity main = Host.<MainActivity>start().get();
        // The automatic check on start finds the served update.
        Host.until(() -> Host.screen(main.getWindow().getDecorView()).contains("Button: " + Words.update(main, 1)));
        String screen = Host.screen(main.getWindow().getDecorView());
        System.out.print(screen);
        // Checks the bar's order and default labels as well as their presence.
        assertTrue(screen, screen.contains("Button: Site\nButton: Reload\nButton: Library\nButton: Update ↓\n"));
        // Shows the site was loaded after the profile restore.
        assertTrue(screen, screen.contains("WebView: " + MainActivity.SITE));
    }

    @Test
    public void resourcesResolveByTheirIds() throws Exception {
        MainActivity main = Host.<MainActivity>start().get();
        assertEquals("ic_signal", main.getResources().getResourceEntryName(R.drawable.ic_signal));
        assertTrue(main.getLayoutInflater().inflate(R.layout.inline_player, null) instanceof androidx.media3.ui.PlayerView);
        assertEquals("AppTheme", main.getResources().getResourceEntryName(R.style.AppTheme));
        // The FileProvider with this authority maps files under the cache's updates folder to URIs
        // whose first path segment is "updates".
        assertEquals("updates", androidx.core.content.FileProvider.getUriForFile(main, "app.obtedex.personal.updates",
                new java.io.File(main.getCacheDir(), "updates/app.apk")).getPathSegments().get(0));
    }

    @Test
    public void restoresTheIdentityAndSaysWhenTheSiteIsOffline() throws Exception {
        String identity = "c".repeat(64);
        // commit writes synchronously, so the stored identity is in place before the launch
        // restores it.
        RuntimeEnvironment.getApplication().getSharedPreferences("app-profile", Context.MODE_PRIVATE).edit().putString("identity", identity).commit();
        MainActivity main = Host.<MainActivity>start().get();
        // The restore puts the stored identity into the WebView's cookie for SITE.
        assertTrue(CookieManager.getInstance().getCookie(MainActivity.SITE).contains("signal_browser=" + identity));
        WebView web = Host.find(main.getWindow().getDecorView(), WebView.class);
        // Calls the client's error handler directly with a main-frame request. The null error is
        // never read by MainActivity's handler.
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(MainActivity.SITE); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, null);
        assertTrue(Host.screen(main.getWindow().getDecorView()).contains("TextView: " + Words.offline(main)));
    }

    @Test
    public void playbackShowsItsNotification() throws Exception {
        MainActivity main = Host.<MainActivity>start().get();
        // The system's media controls connect to the session as a controller does.
        ComponentName service = new ComponentName(main, PlaybackService.class);
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(service);
        // Lets the controller bind through the media session action to the same service instance
        // Host created.
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, service, Host.playback.get().onBind(bind));
        ListenableFuture<MediaController> controller = new MediaController.Builder(main, new SessionToken(main, service)).buildAsync();
        // The controller connects before anything plays.
        Host.until(controller::isDone);
        // Loads a one-item queue straight into the service and starts playing at index 0.
        Host.playback.get().load(new org.json.JSONArray(MainActivityTest.queue("audioTrack1")), 0, true, 0);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        Host.until(() -> shadowOf(notifications).getAllNotifications().size() > 0);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("signal-playback", shown.getChannelId());
        assertEquals(R.drawable.ic_signal, shown.getSmallIcon().getResId());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
