/*
 * Stand-in for the NewPipe Extractor library, which no registry here serves: only the members
 * that StreamResolver and OriginalAudio call, written from those callers. NewPipe keeps the
 * Downloader and Localization that the app hands to init, for StreamInfo.getInfo to use.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static Downloader downloader;
    private static Localization localization;

    private NewPipe() { }

    public static void init(Downloader given, Localization preferred) {
        downloader = given;
        localization = preferred;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    public static Localization getPreferredLocalization() {
        return localization;
    }
}
