package com.solmeto.downmanager;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * All members are static. clearLog, readLog and writeLog share the class lock.
 */
public class AppLogger {

    public static class CacheDirs {

        /**
         * resolveCacheDir returns its directory and never stores it here.
         */
        public static File cacheDir;

        /**
         * Prefers `getExternalCacheDir` and falls back to `getCacheDir`
         */
        public static File resolveCacheDir(Context context) {
            File cacheDir = context.getExternalCacheDir();

            // fallback to non-external cache dir
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }

            return cacheDir;
        }
    }

    /**
     * Platform line separator, "\n" on Android.
     */
    private static final String lineSeparator = System.getProperty("line.separator");
    static File logFile = null;

    /**
     * The log file is resolved from CacheDirs.cacheDir on each use.
     */
    private static File getLogFile() {
        logFile = new File(CacheDirs.cacheDir, "log.txt");
        return logFile;
    }

    public static synchronized void clearLog() {
        try {
            new FileWriter(getLogFile(), false).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the lines that contain type, each ending with lineSeparator. "" matches every line.
     */
    public static synchronized String readLog(String type) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(getLogFile()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(type)) {
                    builder.append(line).append(lineSeparator);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Appends one line: the local time, a space, then str.
     */
    public static synchronized void writeLog(String str) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            writer.write(time + " " + str + lineSeparator);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
        writeLog(tag + ": " + message);
    }

    /**
     * Writes the whole log as the single entry log.txt of a zip. The stream is finished but not
     * closed.
     */
    static void writeStream(OutputStream out) {
        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("log.txt"));
            zip.write(readLog("").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
