/*
 * Stand-in for the NewPipe Extractor library (see NewPipe.java): the container formats that the
 * served stream lists name.
 */
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4, WEBM, M4A, WEBMA
}
