/*
 * Turns feed date text into a Date. The shape of the text picks one pattern list, and each pattern
 * in that list is tried in order, strictly and in UTC, until one consumes the whole string.
 */
package com.ralsator.sourateyasinraadalkurdi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of podcast feeds: RFC 822 (RSS pubDate, e.g. "Tue, 10 Jun 2025 04:00:00 GMT")
 * and ISO 8601 (e.g. "2025-06-10T04:00:00Z", "2025-06-10").
 */
final class DateParser {
    private static final String[] RFC822 = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z"};
    private static final String[] ISO8601 = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private DateParser() {
    }

    /**
     * @return the date, or null when the text is null or in neither format.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // Trimming matters because the full-length check below would otherwise reject text with
        // surrounding whitespace or line breaks from the feed.
        text = text.trim();
        String[] patterns = RFC822;
        // Text that starts like "2025-06-10" takes the ISO list; everything else, including
        // unparseable text, is tried against the RFC 822 list.
        if (text.matches("\\d{4}-\\d\\d-\\d\\d.*")) {
            patterns = ISO8601;
            // "Z" and "+hh:mm" become "+0000" and "+hhmm", which the Z pattern reads.
            text = text.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        }
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient, so an out-of-range field such as month 13 fails instead of rolling over
            // into the next year.
            format.setLenient(false);
            // UTC only applies to patterns without a zone, such as "yyyy-MM-dd"; text that carries
            // an offset keeps that offset.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // A pattern that matches only a prefix is rejected. For example, "2025-06-10 extra"
            // parses with "yyyy-MM-dd" up to index 10, but the length is 16, so no pattern
            // qualifies and the method returns null.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
