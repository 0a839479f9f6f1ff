/*
 * Stand-in for the NewPipe Extractor library (see NewPipe.java): the language and country that
 * requests ask for.
 */
package org.schabi.newpipe.extractor.localization;

public record Localization(String languageCode, String countryCode) {
    public String getLocalizationCode() {
        return languageCode + "-" + countryCode;
    }
}
