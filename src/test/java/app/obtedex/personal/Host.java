package app.obtedex.personal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import hosts.HostServer;

/**
 * The app's host here: starts the app as the launcher would, with the stand-in servers running, and
 * does what Android does that Robolectric leaves out: it creates PlaybackService for the screens
 * that bind to it and delivers the services' start intents.
 */
final class Host {
    static ServiceController<PlaybackService> playback;
    static ServiceController<SaveService> save;
    private static ActivityController<? extends Activity> main;
    static int starts;

    private Host() { }

    static <T extends Activity> ActivityController<T> start() throws Exception {
        // A look-up that a released player interrupts fails; the JVM must not remember that failure.
        java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");
        HostServer.start(new File("target/hosts"));
        freshStore();
        save = null;
        Application app = RuntimeEnvironment.getApplication();
        playback = Robolectric.buildService(PlaybackService.class).create();
        Intent bind = new Intent(app, PlaybackService.class).setAction(PlaybackService.BIND_UI);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), playback.get().onBind(bind));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(launch.getComponent().getClassName());
        ActivityController<T> started = Robolectric.buildActivity(type, launch).setup();
        main = started;
        idle();
        return started;
    }

    /** Robolectric gives every run a new Application; the store must not outlive it. */
    static void freshStore() throws Exception {
        Field store = Store.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
    }

    /**
     * Ends the run's main screen, so that no work of its posts into the next run, and its
     * PlaybackService: media3 keeps session ids for the whole JVM.
     */
    static void stop() {
        if (main != null) main.pause().stop().destroy();
        main = null;
        playback.destroy();
        playback = null;
    }

    /** Runs the main looper for a moment of the app's time and hands on started services. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SaveService.class.getName())) {
                if (save == null) save = Robolectric.buildService(SaveService.class, intent).create();
                save.withIntent(intent).startCommand(0, ++starts);
            } else if (playback != null) playback.withIntent(intent).startCommand(0, ++starts);
        }
    }

    interface Check { boolean met() throws Exception; }

    static void until(Check condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !condition.met(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** What the screen shows: each text in the view tree, one a line. */
    static String screen(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView text) out.append(view.getClass().getSimpleName()).append(": ").append(text.getText()).append('\n');
        if (view instanceof android.webkit.WebView web) out.append("WebView: ").append(web.getUrl()).append('\n');
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) out.append(screen(group.getChildAt(i)));
        return out.toString();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
