/*
 * Stand-in for the NewPipe Extractor library (see NewPipe.java): one audio stream of a served
 * stream list (README, "Stand-ins"). A stream without "trackType" has no type.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;

public final class AudioStream {
    private final JSONObject source;

    public AudioStream(JSONObject source) {
        this.source = source;
    }

    public String getContent() {
        return source.optString("url");
    }

    public boolean isUrl() {
        return source.optBoolean("isUrl", true);
    }

    public MediaFormat getFormat() {
        return MediaFormat.valueOf(source.optString("format"));
    }

    public int getAverageBitrate() {
        return source.optInt("bitrate", -1);
    }

    public AudioTrackType getAudioTrackType() {
        return source.has("trackType") ? AudioTrackType.valueOf(source.optString("trackType")) : null;
    }

    public String getAudioTrackId() {
        return source.has("trackId") ? source.optString("trackId") : null;
    }

    public String getAudioLocale() {
        return source.has("locale") ? source.optString("locale") : null;
    }
}
