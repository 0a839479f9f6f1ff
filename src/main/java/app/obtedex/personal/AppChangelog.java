/*
 * Builds and shows a scrollable changelog dialog over the given activity, with one bold heading
 * and one body paragraph for each entry returned by Words.history.
 */
package app.obtedex.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class AppChangelog {
   static void show(Activity activity) {
      // Returns without showing anything when the activity is finishing or destroyed, because its
      // window can no longer host a dialog.
      if (activity.isFinishing() || activity.isDestroyed()) return;
      // Converts 20 dp to pixels. At density 2.0 this gives 40 px, which is used as the outer
      // padding and halved to 20 px between a heading and its body.
      int pixels = Math.round(20 * activity.getResources().getDisplayMetrics().density);
      ScrollView scroll = new ScrollView(activity);
      LinearLayout content = new LinearLayout(activity);
      content.setOrientation(LinearLayout.VERTICAL);
      content.setPadding(pixels, pixels, pixels, pixels);
      scroll.addView(content);
      for (String[] row : Words.history(activity)) {
         TextView title = new TextView(activity);
         // Each row is read as date, version, notes. A row starting "2026.11.10", "0.1.3" gives
         // the heading "2026.11.10 · v0.1.3".
         title.setText(row[0] + " · v" + row[1]);
         title.setTextSize(18);
         title.setTypeface(null, Typeface.BOLD);
         content.addView(title);
         TextView body = new TextView(activity);
         body.setText(row[2]);
         body.setTextSize(15);
         body.setLineSpacing(5, 1);
         body.setPadding(0, pixels / 2, 0, pixels);
         content.addView(body);
      }
      new AlertDialog.Builder(activity).setTitle(Words.changes(activity)).setView(scroll)
            .setPositiveButton(Words.close(activity), null).show();
   }
}
