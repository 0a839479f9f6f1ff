/*
 * Holds one playlist entry, an external id plus an 11-character video id, and converts it to and
 * from JSON. An entry that is not revealed keeps a fixed placeholder title and an empty artist
 * instead of the given values, so json() never writes them out.
 */
package app.obtedex.personal;

import org.json.JSONObject;

final class Track {
    final String id;
    final String videoId;
    final boolean revealed;
    final String title;
    final String artist;

    Track(String externalId, String video, String rawTitle, String rawArtist, boolean ready) {
        if (!validVideo(video))
            throw new IllegalArgumentException("Invalid video ID");
        // The id is cut to 200 characters, and a null externalId throws NullPointerException.
        id = externalId.length() > 200 ? externalId.substring(0, 200) : externalId;
        videoId = video;
        revealed = ready;
        title = ready ? limit(rawTitle) : "NIKKE SIGNAL";
        artist = ready ? limit(rawArtist) : "";
    }

    static boolean validVideo(String value) {
        // The whole string must be exactly 11 letters, digits, underscores or hyphens.
        return value != null && value.matches("[A-Za-z0-9_-]{11}");
    }

    static String limit(String value) {
        if (value == null)
            return "";
        // Titles and artists are cut to 300 characters, and null becomes "".
        return value.substring(0, Math.min(value.length(), 300));
    }

    static Track from(JSONObject source) {
        // Missing keys read as "" and revealed defaults to false, so an entry without a valid
        // videoId makes the constructor throw.
        return new Track(source.optString("id"), source.optString("videoId"), source.optString("title"), source.optString("artist"), source.optBoolean("revealed", false));
    }

    JSONObject json() {
        JSONObject out = new JSONObject();
        try {
            out.put("id", id);
            out.put("videoId", videoId);
            out.put("title", title);
            out.put("artist", artist);
            out.put("revealed", revealed);
        } catch (Exception ignored) {}
        return out;
    }
}
