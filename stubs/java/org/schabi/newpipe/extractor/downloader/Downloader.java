/*
 * Stand-in for the NewPipe Extractor library (see NewPipe.java): what carries the library's
 * requests, supplied by the app.
 */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
