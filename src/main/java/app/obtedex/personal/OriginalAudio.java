/*
 * Picks one audio stream from a list. It prefers tracks marked original and then, among the
 * candidates, M4A first and the highest average bitrate after that.
 */
package app.obtedex.personal;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.AudioTrackType;

final class OriginalAudio {
    static AudioStream select(List<AudioStream> streams) throws IOException {
        // Streams whose content is not a URL are discarded before any choice.
        List<AudioStream> available = streams.stream()
                .filter(stream -> stream.isUrl()).toList();
        List<AudioStream> original = available.stream()
                .filter(stream -> stream.getAudioTrackType()
                        == AudioTrackType.ORIGINAL).toList();
        if (original.isEmpty()) {
            boolean untyped = available.stream().allMatch(
                    stream -> stream.getAudioTrackType() == null);
            long ids = available.stream().map(
                    stream -> Objects.toString(stream.getAudioTrackId(), ""))
                    .distinct().count();
            long locales = available.stream().map(
                    stream -> Objects.toString(stream.getAudioLocale(), ""))
                    .distinct().count();
            // With no track marked original, the list is accepted only when no stream has a track
            // type and all share one track id and one locale, with null counted as empty. For
            // example, two untyped streams with locales en and fr throw.
            if (untyped && ids <= 1 && locales <= 1) {
                original = available;
            } else {
                throw new IOException("Original audio track is unavailable");
            }
        }
        // M4A outranks any other format whatever the bitrate. An empty candidate list, as when no
        // stream has a URL, throws here.
        return original.stream().max(Comparator
                .comparingInt((AudioStream value) -> value.getFormat() == MediaFormat.M4A ? 1 : 0)
                .thenComparingInt(AudioStream::getAverageBitrate))
                .orElseThrow(() -> new IOException("No original audio stream"));
    }
}
