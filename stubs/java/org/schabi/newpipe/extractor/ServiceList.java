/*
 * Stand-in for the NewPipe Extractor library (see NewPipe.java): the one service the app reads.
 */
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService("YouTube");

    private ServiceList() { }
}
