/*
 * Stand-in for the NewPipe Extractor library (see NewPipe.java): getInfo asks for the watch page
 * through the Downloader given to NewPipe.init and reads the streams from its answer, a JSON object
 * of "audioStreams", "videoStreams" and "videoOnlyStreams" lists (README, "Stand-ins").
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

/**
 * Builds all three stream lists once, at construction, from the fetched JSON; the getters return
 * those same lists.
 */
public final class StreamInfo {
    private final List<AudioStream> audio;
    private final List<VideoStream> video;
    private final List<VideoStream> videoOnly;

    private StreamInfo(JSONObject page) {
        audio = streams(page, "audioStreams", AudioStream::new);
        video = streams(page, "videoStreams", VideoStream::new);
        videoOnly = streams(page, "videoOnlyStreams", VideoStream::new);
    }

    /**
     * The service serves only as a name in the error text here, while the library uses it to pick
     * the extractor that reads the page.
     */
    public static StreamInfo getInfo(StreamingService service, String url) throws IOException {
        Map<String, List<String>> headers = Map.of("Accept-Language", List.of(NewPipe.getPreferredLocalization().getLocalizationCode()));
        Response response = NewPipe.getDownloader().execute(new Request("GET", url, headers, null));
        if (response.responseCode() != 200)
            throw new IOException(service.name() + " answered " + response.responseCode());
        try {
            return new StreamInfo(new JSONObject(response.responseBody()));
        } catch (JSONException invalid) {
            throw new IOException("Unreadable stream list", invalid);
        }
    }

    private static <T> List<T> streams(JSONObject page, String name, Function<JSONObject, T> stream) {
        List<T> out = new ArrayList<>();
        JSONArray list = page.optJSONArray(name);
        for (int i = 0; list != null && i < list.length(); i++) out.add(stream.apply(list.optJSONObject(i)));
        return out;
    }

    public List<AudioStream> getAudioStreams() {
        return audio;
    }

    public List<VideoStream> getVideoStreams() {
        return video;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnly;
    }
}
