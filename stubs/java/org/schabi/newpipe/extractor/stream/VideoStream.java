/*
 * Stand-in for the NewPipe Extractor library (see NewPipe.java): one video or video-only stream.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;

public final class VideoStream extends Stream {
    public VideoStream(JSONObject source) {
        super(source);
    }

    public String getResolution() {
        return source.optString("resolution");
    }
}
