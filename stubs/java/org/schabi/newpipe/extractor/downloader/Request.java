/*
 * Stand-in for the NewPipe Extractor library (see NewPipe.java): one HTTP request.
 */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public record Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend) {
}
