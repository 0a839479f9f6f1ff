/*
 * Resolves an 11-character video id to direct YouTube media URLs through the NewPipe extractor,
 * for audio-only playback or for a video picture with its audio track. The single instance, built
 * when the class initializes, installs an OkHttp-backed downloader into NewPipe, so every
 * extractor request uses the shared client. Both resolve methods validate the id, load the stream
 * info through a per-id cache, pick a stream and pass its URL through checked, which accepts only
 * https hosts under googlevideo.com or youtube.com. Other failures reach callers as IOException,
 * and invalidate clears an id so the next call fetches fresh info.
 */
package app.obtedex.personal;

import java.io.IOException;
import java.net.URI;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

final class StreamResolver {
    /**
     * Shared client with a 20 s connect timeout and a 40 s read timeout, visible to the whole
     * package.
     */
    static final OkHttpClient HTTP = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).build();
    /**
     * Created eagerly, so NewPipe.init runs once, when the class is first loaded.
     */
    private static final StreamResolver INSTANCE = new StreamResolver();
    private final StreamCache<StreamInfo> cache = new StreamCache<>();

    static StreamResolver get() {
        return INSTANCE;
    }

    private StreamResolver() {
        NewPipe.init(new Downloader() {
            @Override
            public Response execute(Request request) throws IOException {
                okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.url());
                // Each value of a header is added on its own, so multi-valued headers keep every
                // value.
                for (Map.Entry<String, List<String>> header: request.headers().entrySet())
                    for (String value: header.getValue())
                        builder.addHeader(header.getKey(), value);
                byte[] bytes = request.dataToSend();
                // The body has no content type; NewPipe's own headers are the only ones sent.
                RequestBody body = bytes == null ? null : RequestBody.create(bytes, null);
                // OkHttp rejects these methods without a body
                if (body == null && Set.of("POST", "PUT", "PATCH").contains(request.httpMethod()))
                    body = RequestBody.create(new byte[0], null);
                builder.method(request.httpMethod(), body);
                // The body is read into a string before try-with-resources closes the response. A
                // missing body becomes "", and the URL reported is the final one after any
                // redirects.
                try (okhttp3.Response response = HTTP.newCall(builder.build()).execute()) {
                    return new Response(response.code(), response.message(), response.headers().toMultimap(), response.body() == null ? "" : response.body().string(), response.request().url().toString());
                }
            }
        }, new Localization("en", "US"));
    }

    void invalidate(String videoId) {
        cache.invalidate(videoId);
    }

    Source resolveAudio(String videoId) throws IOException {
        if (!Track.validVideo(videoId))
            throw new IOException("Invalid video");
        try {
            AudioStream selected = OriginalAudio.select(info(videoId).getAudioStreams());
            // M4A maps to audio/mp4 and every other format to audio/webm; video is false because
            // this source carries sound only.
            return checked(selected.getContent(), selected.getFormat() == MediaFormat.M4A ? "audio/mp4" : "audio/webm", false);
        } catch (IOException error) {
            // IOExceptions such as "Unexpected media origin" pass through unchanged, and only
            // other extractor errors are wrapped.
            throw error;
        } catch (Exception error) {
            throw new IOException("Could not resolve public video", error);
        }
    }

    private StreamInfo info(String videoId) throws Exception {
        // On a cache miss the loader fetches info from the watch URL. The id is already limited to
        // URL-safe characters, so it needs no escaping.
        return cache.get(videoId, id -> StreamInfo.getInfo(ServiceList.YouTube, "https://www.youtube.com/watch?v=" + id));
    }

    VideoSource playbackVideo(String videoId) throws IOException {
        if (!Track.validVideo(videoId))
            throw new IOException("Invalid video");
        try {
            StreamInfo info = info(videoId);
            // Fallback: the highest-resolution MPEG-4 stream with a direct URL from the combined
            // audio-and-video list.
            VideoStream progressive = info.getVideoStreams().stream().filter(stream -> stream.isUrl() && stream.getFormat() == MediaFormat.MPEG_4).max(Comparator.comparingInt(stream -> resolution(stream.getResolution()))).orElse(null);
            // Preferred: the best video-only MPEG-4 stream at or under 1080 lines. For example,
            // from 720p, 1080p and 1440p it picks 1080p, and if none qualifies it falls back to
            // the progressive stream, which may be null.
            VideoStream video = info.getVideoOnlyStreams().stream().filter(stream -> stream.isUrl() && stream.getFormat() == MediaFormat.MPEG_4 && resolution(stream.getResolution()) <= 1080).max(Comparator.comparingInt(stream -> resolution(stream.getResolution()))).orElse(progressive);
            if (video == null)
                throw new IOException("No supported video stream");
            // Fails early when no usable audio track exists
            resolveAudio(videoId);
            // Every VideoSource returned here has separateAudio set to true.
            return new VideoSource(checked(video.getContent(), "video/mp4", true), true);
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("Could not resolve public video", error);
        }
    }

    /**
     * Reads the leading digits of a resolution label, so "720p60" gives 720 and "1080p" gives
     * 1080. A label with no leading digit gives 0, and a null label makes the matcher throw, which
     * is caught and also gives 0.
     */
    static int resolution(String value) {
        try {
            Matcher matcher = Pattern.compile("^(\\d+)").matcher(value);
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static Source checked(String url, String mime, boolean video) throws IOException {
        // A malformed URL makes URI.create throw IllegalArgumentException, which the callers wrap
        // into an IOException.
        URI uri = URI.create(url);
        String host = uri.getHost();
        // The suffix check needs a subdomain: rr1.googlevideo.com passes, but a bare
        // googlevideo.com host or any http URL fails.
        if (!"https".equals(uri.getScheme()) || host == null || (!host.endsWith(".googlevideo.com") && !host.endsWith(".youtube.com")))
            throw new IOException("Unexpected media origin");
        return new Source(url, mime, video);
    }

    record Source(String url, String mime, boolean video) {
    }

    record VideoSource(Source picture, boolean separateAudio) {
    }
}
