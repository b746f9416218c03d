package com.mivorio.dev468896.app479696;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats times, durations and byte counts for display.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative values count as 0.
     * Example: 65000 gives "1:05", 3725000 gives "1:02:05".
     */
    public static String formatTime(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Seconds in the same form as formatTime.
     */
    public static String formatDuration(int seconds) {
        // Multiplies as long so large counts don't overflow int. For example, 3000000 s is
        // 3000000000 ms, past the int range.
        return formatTime(seconds * 1000L);
    }

    /**
     * Fills format (two string arguments) with the received and the total size, e.g. "1.2 MB".
     */
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Fills format (one string argument) with the size, e.g. "340 kB".
     */
    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Byte count in KiB, so sizes past 2 GB still fit an int progress bar; scale both the
     * progress and the total with it.
     */
    public static int scaleBytes(long bytes) {
        // In KiB an int holds sizes up to about 2 TiB; larger values clamp to Integer.MAX_VALUE.
        // Example: 3221225472 bytes (3 GiB) gives 3145728.
        return (int) Math.min(Integer.MAX_VALUE, bytes / 1024);
    }
}
