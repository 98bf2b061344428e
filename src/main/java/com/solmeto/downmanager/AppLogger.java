package com.solmeto.downmanager;

import android.content.Context;

import java.io.File;
import java.io.OutputStream;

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

    public static synchronized void clearLog() {
    }

    public static synchronized String readLog(String type) {
        return "";
    }

    public static synchronized void writeLog(String str) {
    }

    public static void logDebug(String type, String str) {
    }

    public static void logError(String type, String str) {
    }

    static void writeStream(OutputStream str) {
    }

}
