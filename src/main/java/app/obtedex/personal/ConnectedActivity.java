/*
 * Base activity that binds to PlaybackService on creation, keeps the service in playback, and
 * forwards every published event to state(). Subclasses override connected() for work that needs
 * the service, and state() to react to events; both run only after the connection arrives. It also
 * supplies dark column, label and button builders, and unsubscribes and unbinds on destroy.
 */
package app.obtedex.personal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

abstract class ConnectedActivity extends Activity {
   PlaybackService playback;
   private boolean bound;
   /**
    * Held in one field so that unsubscribe receives the same Consumer instance that was
    * subscribed, since a fresh this::state could be a different object.
    */
   private final Consumer<JSONObject> listener = this::state;
   final ServiceConnection connection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder service) {
         playback = ((PlaybackService.LocalBinder) service).service();
         playback.subscribe(listener);
         connected();
      }
      // Only clears the reference and leaves the listener subscribed.
      @Override public void onServiceDisconnected(ComponentName name) { playback = null; }
   };

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent intent = new Intent(this, PlaybackService.class).setAction("app.obtedex.personal.BIND_UI");
      // bound records whether binding started, so onDestroy unbinds only when bindService returned
      // true.
      bound = bindService(intent, connection, BIND_AUTO_CREATE);
   }

   void connected() {}
   void state(JSONObject event) {}

   LinearLayout column() {
      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(0xff101719);
      root.setPadding(14, 14, 14, 14);
      // Pads the column by the system bar insets plus 8 px, so a 24 px status bar gives a top
      // padding of 32. API 30 and later read systemBars(), and older releases read the legacy
      // window insets.
      root.setOnApplyWindowInsetsListener((view, insets) -> {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets system = insets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(14, system.top + 8, 14, system.bottom + 8);
         } else view.setPadding(14, insets.getSystemWindowInsetTop() + 8, 14, insets.getSystemWindowInsetBottom() + 8);
         return insets;
      });
      return root;
   }

   TextView label(String text) {
      TextView view = new TextView(this);
      view.setText(text);
      view.setTextSize(16);
      view.setTextColor(0xffdae4e0);
      view.setPadding(10, 16, 10, 16);
      return view;
   }

   Button button(String text, Runnable action) {
      Button button = new Button(this);
      button.setText(text);
      button.setAllCaps(false);
      button.setOnClickListener(view -> action.run());
      return button;
   }

   @Override protected void onDestroy() {
      // Unsubscribes before unbinding so that the service no longer holds this activity's
      // listener.
      if (playback != null) playback.unsubscribe(listener);
      if (bound) unbindService(connection);
      super.onDestroy();
   }
}
