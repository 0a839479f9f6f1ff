/*
 * Stand-in for the NewPipe Extractor library (see NewPipe.java): one video or video-only stream of
 * a served stream list (README, "Stand-ins").
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;

public final class VideoStream {
    private final JSONObject source;

    public VideoStream(JSONObject source) {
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

    public String getResolution() {
        return source.optString("resolution");
    }
}
