/*
 * Stand-in for the NewPipe Extractor library (see NewPipe.java): what an audio track is to the
 * video.
 */
package org.schabi.newpipe.extractor.stream;

public enum AudioTrackType {
    ORIGINAL, DUBBED, DESCRIPTIVE
}
