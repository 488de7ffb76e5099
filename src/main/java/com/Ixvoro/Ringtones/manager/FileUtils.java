/*
 * Static helpers for formatting durations, reading a clock and copying file bytes. copyFile opens
 * the source itself and hands it to copy, which then takes charge of closing it.
 */
package com.Ixvoro.Ringtones.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

public class FileUtils {

    /**
     * 65000 ms gives "01:05"; an hour or more adds the hours, "1:01:05".
     */
    public static String getDurationBreakdown(long millis) {
        // Integer division drops the remainder, so 65999 ms still shows "01:05".
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static long getDurationInSeconds(long millis) {
        return millis / 1000;
    }

    /**
     * A monotonic clock in milliseconds.
     */
    public static long getCurrentTime() {
        // nanoTime has an arbitrary origin, so only the difference between two readings means
        // anything.
        return System.nanoTime() / 1000000;
    }

    public static byte[] readFileToBytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    public static void copyFile(File src, File dst) throws IOException {
        copy(new FileInputStream(src), dst);
    }

    /**
     * Writes all of in to dst, then closes in.
     */
    public static void copy(InputStream in, File dst) throws IOException {
        // The passed stream is declared as a resource, so it is closed along with the output even
        // when a read or write throws.
        try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Only the bytes actually read are written, at most 4096 per pass.
                out.write(buffer, 0, read);
            }
        }
    }
}
