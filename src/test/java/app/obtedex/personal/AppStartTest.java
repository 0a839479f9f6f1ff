package app.obtedex.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches the app and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void launcherOpensTheSite() throws Exception {
        MainActivity main = Host.<MainActivity>start().get();
        String screen = Host.screen(main.getWindow().getDecorView());
        System.out.print(screen);
        assertTrue(screen, screen.contains("Button: Site\nButton: Reload\nButton: Library\nButton: Update"));
        assertTrue(screen, screen.contains("WebView: " + MainActivity.SITE));
    }
}
