/*
 * Shows the shared player's video under Close and PiP buttons. When the playback connection
 * arrives, it attaches the player and registers as video consumer only if Store reveals the
 * current track's video, and otherwise finishes. It detaches in onStop and onDestroy and
 * reattaches in onStart. A state update showing that the current video is no longer revealed also
 * detaches it and closes the screen.
 */
package app.obtedex.personal;

import android.app.PictureInPictureParams;
import android.os.Bundle;
import android.util.Rational;
import android.widget.LinearLayout;

import androidx.media3.ui.PlayerView;

import org.json.JSONObject;

public final class VideoActivity extends ConnectedActivity {
    private PlayerView view;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = column();
        root.addView(button(Words.close(this), this::finish));
        root.addView(button("PiP", this::pip));
        view = new PlayerView(this);
        // Match-parent width with zero height and weight 1, so the player fills the space left
        // below the buttons.
        root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    @Override
    void connected() {
        // With no current track, or one Store does not reveal, there is nothing to show, so the
        // screen closes at once.
        if (playback.current() == null || !Store.get(this).reveal(playback.current().videoId)) {
            finish();
            return;
        }
        view.setPlayer(playback.player);
        playback.videoConsumer(this, true);
        playback.video();
        // A pip extra requests picture-in-picture, entered 500 ms later through the view's queue
        // rather than immediately.
        if (getIntent().getBooleanExtra("pip", false))
            view.postDelayed(this::pip, 500);
    }

    private void pip() {
        if (playback != null && playback.current() != null && Store.get(this).reveal(playback.current().videoId))
            try { enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9)).build()); } catch (Exception ignored) {}
    }

    @Override
    void state(JSONObject body) {
        if (playback != null && playback.current() != null && !Store.get(this).reveal(playback.current().videoId)) {
            if (view != null) view.setPlayer(null);
            playback.videoConsumer(this, false);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Before the connection arrives playback is null and connected() does the first attach, so
        // this only reattaches on return.
        if (playback != null) {
            view.setPlayer(playback.player);
            playback.videoConsumer(this, true);
        }
    }

    @Override
    protected void onStop() {
        // The view drops the player before the activity unregisters as consumer.
        if (view != null) view.setPlayer(null);
        if (playback != null) playback.videoConsumer(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (view != null) view.setPlayer(null);
        if (playback != null) playback.videoConsumer(this, false);
        super.onDestroy();
    }
}
