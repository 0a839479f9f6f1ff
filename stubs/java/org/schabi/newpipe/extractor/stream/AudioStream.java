/*
 * Stand-in for the NewPipe Extractor library (see NewPipe.java): one audio stream. A stream without
 * "trackType" has no type.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;

public final class AudioStream extends Stream {
    public AudioStream(JSONObject source) {
        super(source);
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
