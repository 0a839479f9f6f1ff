/*
 * Lists what the Store holds as saved, after the store reports ready, as one label and one row of
 * play and delete buttons per entry, or a single empty message. Every draw clears and rebuilds the
 * whole list from store.entries(). A delete that the store confirms triggers another draw. Play
 * turns every entry into a queue and hands it to the bound playback service.
 */
package app.obtedex.personal;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saved items: a row each with its title and state, a play and a delete button, or Words.empty
 * when nothing is saved.
 */
public final class LibraryActivity extends ConnectedActivity {
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = column();
        root.addView(label(Words.library(this)));
        root.addView(button(Words.close(this), this::finish));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        // Width -1 matches the parent, and height 0 with weight 1 lets the scroll view take the
        // height left under the heading and close button.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        Store.get(this).ready(this::draw);
    }

    private void draw() {
        // The ready or remove callback can arrive after the screen is gone, and then nothing is
        // drawn.
        if (isDestroyed()) return;
        Store store = Store.get(this);
        JSONArray entries = store.entries();
        // Old rows go first, so a redraw after a delete does not stack a second copy of the list.
        list.removeAllViews();
        if (entries.length() == 0) list.addView(label(Words.empty(this)));
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            String videoId = entry.optString("videoId"), type = entry.optString("type");
            // A copy of i that the play lambda can capture.
            int index = i;
            list.addView(label(store.title(videoId) + " · " + type + " · " + Words.saved(this)));
            LinearLayout row = new LinearLayout(this);
            row.addView(button(Words.play(this), () -> play(entries, index)));
            row.addView(button(Words.remove(this), () -> store.remove(videoId, type, removed -> {
                // The redraw re-reads the entries, so the indexes held by the play buttons match
                // the new list.
                if (removed) draw();
            })));
            list.addView(row);
        }
    }

    /** Plays the saved items from the chosen one; SignalMediaSourceFactory finds their files. */
    private void play(JSONArray entries, int index) {
        // A tap before the service is bound does nothing.
        if (playback == null) return;
        JSONArray queue = new JSONArray();
        for (int i = 0; i < entries.length(); i++)
            queue.put(Store.get(this).track(entries.optJSONObject(i).optString("videoId")).json());
        playback.load(queue, index, true, 0);
    }
}
