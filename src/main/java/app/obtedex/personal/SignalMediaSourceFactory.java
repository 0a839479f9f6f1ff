package app.obtedex.personal;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.FilteringMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.File;
import java.io.IOException;
import java.util.Map;

final class SignalMediaSourceFactory implements MediaSource.Factory {
    private final DefaultMediaSourceFactory delegate;
    private final Store store;
    private final Map<String, StreamResolver.VideoSource> plans;

    SignalMediaSourceFactory(Context context, Store store, Map<String, StreamResolver.VideoSource> plans) {
        this.store = store;
        this.plans = plans;
        // Runs whenever a data spec is opened; it checks the scheme and video id, throws
        // IOException if either is wrong, and otherwise rewrites the URI.
        ResolvingDataSource.Factory source = new ResolvingDataSource.Factory(new DefaultDataSource.Factory(context), spec -> {
            if (!"signal".equals(spec.uri.getScheme())) {
                throw new IOException("Unexpected source");
            }
            String videoId = spec.uri.getHost();
            String path = spec.uri.getPath();
            // Only /video and /video-picture count as video; every other path, including /audio,
            // resolves as audio.
            boolean video = "/video".equals(path) || "/video-picture".equals(path);
            if (!Track.validVideo(videoId)) {
                throw new IOException("Invalid video");
            }
            // For an audio request Store.saved also accepts a saved video file, so one download
            // can serve both kinds.
            File saved = store.saved(videoId, video);
            if (saved != null) {
                return spec.withUri(Uri.fromFile(saved));
            }
            StreamResolver resolver = StreamResolver.get();
            // With no saved copy, the video case uses the picture stream from playbackVideo and
            // the audio case uses resolveAudio.
            return spec.withUri(Uri.parse((video ? resolver.playbackVideo(videoId).picture() : resolver.resolveAudio(videoId)).url()));
        });
        delegate = new DefaultMediaSourceFactory(source);
    }

    @Override public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider p) {
        delegate.setDrmSessionManagerProvider(p);
        return this;
    }

    @Override public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy p) {
        delegate.setLoadErrorHandlingPolicy(p);
        return this;
    }

    @Override public int[] getSupportedTypes() {
        return delegate.getSupportedTypes();
    }

    @Override public MediaSource createMediaSource(MediaItem item) {
        Uri uri = item.localConfiguration.uri;
        String videoId = uri.getHost();
        StreamResolver.VideoSource plan = plans.get(videoId);
        // Merging happens only for the /video path when no video is saved and the plan reports
        // separate audio; /video-picture items always go straight to the delegate.
        if ("/video".equals(uri.getPath()) && !store.hasSavedVideo(videoId) && plan != null && plan.separateAudio()) {
            // Play the video-only stream together with its separate audio stream.
            MediaItem companion = item.buildUpon().setUri("signal://" + videoId + "/audio").build();
            // The filter keeps only video tracks from the picture stream, so audio comes only from
            // the companion, which resolves through the same rewriting data source.
            return new MergingMediaSource(true,
                new FilteringMediaSource(delegate.createMediaSource(item), C.TRACK_TYPE_VIDEO),
                delegate.createMediaSource(companion));
        }
        return delegate.createMediaSource(item);
    }
}
