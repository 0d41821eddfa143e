/*
 * Turns millisecond or second counts into clock text and byte counts into size text for the
 * screens, and scales byte counts into int progress values. formatMillis truncates to whole
 * seconds and leaves the layout to formatSeconds. The byte methods place Formatter.formatFileSize
 * output into format strings the caller supplies.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download sizes. Times read m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormatter {
    /**
     * Progress values are counted in KiB, so byte counts up to 2 TiB fit a ProgressBar's int.
     */
    private static final int BYTES_PER_PROGRESS_UNIT = 1024;

    private TimeFormatter() {
    }

    /** A position or duration in milliseconds, e.g. 83000 gives "1:23". */
    static String formatMillis(int millis) {
        // Integer division truncates, so 83999 also gives 1:23.
        return formatSeconds(millis / 1000);
    }

    /** A duration in seconds, e.g. 3725 gives "1:02:05". */
    static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        // Minutes wrap at 60 only matter when hours are shown: 3725 gives hours 1, minutes 62 % 60
        // = 2, seconds 5.
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills the one placeholder of format with the byte count, e.g. "Downloading 1.5 MB". */
    static String formatByteCount(Context context, long bytes, String format) {
        // format must hold exactly one string placeholder for the size text.
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Fills the two placeholders of format with the bytes done and the total. */
    static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** One scale for a download's progress and its maximum. */
    static int toProgressValue(long bytes) {
        // A progress bar's max and progress must both come from here to stay on one scale.
        // Example: 1572864 bytes gives 1536, and any count under 1024 bytes gives 0.
        return (int) (bytes / BYTES_PER_PROGRESS_UNIT);
    }
}
