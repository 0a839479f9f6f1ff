/*
 * Stand-in for the NewPipe Extractor library (see NewPipe.java): what audio and video streams of a
 * served stream list (README, "Stand-ins") share.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream {
    final JSONObject source;

    Stream(JSONObject source) {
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
}
