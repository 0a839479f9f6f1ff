/*
 * Stand-in for the NewPipe Extractor library (see NewPipe.java): a service that streams are read
 * from, known by its name.
 */
package org.schabi.newpipe.extractor;

public record StreamingService(String name) {
}
