/*
 * Reports whether the app runs as an instant app, caching the answer under the class lock for the
 * application context it was computed with. From Android O it asks the PackageManager; before
 * that, a loadable instant-apps runtime class counts as the sign.
 */
package b4;

import com.google.android.gms.common.util.PlatformVersion;

import android.content.Context;

public class InstantAppChecker {
    private static Context appContext;
    private static Boolean cachedResult;

    public static synchronized boolean isInstantApp(final Context unsafeContext) {
        Context applicationContext = unsafeContext.getApplicationContext();
        // Compared by identity; a different application context discards the cache and recomputes.
        if (appContext != null && cachedResult != null && appContext == applicationContext) {
            // Reuse the result cached for this application context
            return cachedResult;
        }

        cachedResult = null;
        if (PlatformVersion.isAtLeastO()) {
            cachedResult = applicationContext.getPackageManager().isInstantApp();
        } else {
            try {
                unsafeContext.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedResult = true;
            } catch (final ClassNotFoundException ex) {
                cachedResult = false;
            }
        }
        appContext = applicationContext;
        return cachedResult;
    }
}
