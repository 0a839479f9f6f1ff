/*
 * Remuxes the first video track of one file and the first audio track of another into a new MP4
 * without re-encoding, then syncs the output and returns its size in bytes. The whole video track
 * is copied before the audio track, with cancellation checked before each sample. The extractors
 * and the muxer are released in a finally block, and unchecked media errors become IOExceptions.
 */
package app.obtedex.personal;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

final class OriginalVideoFile {
    static long combine(File video, File audio, File output, RangeDownloader.Cancellation cancel)
            throws IOException {
        MediaExtractor source = new MediaExtractor();
        MediaExtractor sound = new MediaExtractor();
        MediaMuxer muxer = null;
        // Records whether a stop is still owed, so that after a failure or cancellation the
        // finally block stops a started muxer before releasing it.
        boolean started = false;
        try {
            source.setDataSource(video.getPath());
            sound.setDataSource(audio.getPath());
            int videoTrack = find(source, "video/");
            int audioTrack = find(sound, "audio/");
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat videoFormat = source.getTrackFormat(videoTrack);
            MediaFormat audioFormat = sound.getTrackFormat(audioTrack);
            // Only AAC audio is accepted; any other audio codec is refused before a track is
            // added.
            if (!"audio/mp4a-latm".equals(audioFormat.getString(MediaFormat.KEY_MIME))) {
                throw new IOException("Original MP4 audio is unavailable");
            }
            // Carries the source rotation into the output container.
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION));
            }
            // Tracks must be added before start, and samples may only be written after it.
            int videoOut = muxer.addTrack(videoFormat);
            int audioOut = muxer.addTrack(audioFormat);
            muxer.start();
            started = true;
            copy(source, videoTrack, muxer, videoOut, cancel);
            copy(sound, audioTrack, muxer, audioOut, cancel);
            // A final check, so a cancel during the last samples still aborts before the file is
            // finalized.
            cancel.check();
            muxer.stop();
            // Already stopped; only release is left
            started = false;
        } catch (RuntimeException error) {
            // Unchecked failures from MediaExtractor and MediaMuxer are wrapped, while
            // IOExceptions pass through unchanged.
            throw new IOException("Could not combine original audio and video", error);
        } finally {
            source.release();
            sound.release();
            if (muxer != null) {
                if (started) {
                    try {
                        // A stop after a failure may itself throw; it is ignored so that release
                        // still runs.
                        muxer.stop();
                    } catch (Exception ignored) {
                    }
                }
                muxer.release();
            }
        }
        // The output is synced to storage before its length is reported.
        try (RandomAccessFile result = new RandomAccessFile(output, "rw")) {
            result.getFD().sync();
            return result.length();
        }
    }

    /**
     * Returns the first track whose MIME type starts with the prefix, so "video/" matches
     * "video/avc".
     */
    private static int find(MediaExtractor reader, String prefix) throws IOException {
        for (int index = 0; index < reader.getTrackCount(); index++) {
            String mime = reader.getTrackFormat(index).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) return index;
        }
        throw new IOException("Missing media track");
    }

    private static void copy(
            MediaExtractor reader,
            int input,
            MediaMuxer writer,
            int output,
            RangeDownloader.Cancellation cancel) throws IOException {
        reader.selectTrack(input);
        MediaFormat format = reader.getTrackFormat(input);
        // The buffer follows the track's max input size, or 8 MiB when absent. Anything above 32
        // MiB is refused, and at least 1 MiB is allocated, so a 200 KiB maximum still gets 1 MiB.
        int capacity = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 8 << 20;
        if (capacity > 32 << 20) throw new IOException("Media sample is too large");
        ByteBuffer buffer = ByteBuffer.allocateDirect(Math.max(1 << 20, capacity));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sampled = false;
        while (true) {
            cancel.check();
            buffer.clear();
            int size = reader.readSampleData(buffer, 0);
            // A negative size marks the end of the selected track.
            if (size < 0) break;
            if ((reader.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
                throw new IOException("Encrypted media is unsupported");
            }
            // Only the sync flag is passed on, so the muxer marks key frames, and the source
            // timestamp is kept.
            info.set(
                    0,
                    size,
                    reader.getSampleTime(),
                    reader.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC);
            writer.writeSampleData(output, buffer, info);
            sampled = true;
            reader.advance();
        }
        // A track without any samples is an error rather than an empty output track.
        if (!sampled) throw new IOException("Empty media track");
    }
}
