package b4;

import com.google.android.gms.common.util.PlatformVersion;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Process;

import androidx.core.util.Pair;

/**
 * Provides support for retrieving info based on the package name of an app.
 */
public class AppPackageHelper {
    protected final Context context;

    public AppPackageHelper(Context context) {
        this.context = context;
    }

    /**
     * Checks whether the calling process or this process has been granted a permission.
     *
     * @param permission Name of the permission to check
     * @return {@link PackageManager#PERMISSION_GRANTED} or {@link PackageManager#PERMISSION_DENIED}
     */
    public int hasCallingPermission(String permission) {
        return context.checkCallingOrSelfPermission(permission);
    }

    /**
     * Check whether a given package has been granted a permission.
     *
     * @param permission Name of the permission to check
     * @param packageName Name of the package to check
     * @return {@link PackageManager#PERMISSION_GRANTED} or {@link PackageManager#PERMISSION_DENIED}
     */
    public int checkPackagePermission(String permission, String packageName) {
        return context.getPackageManager().checkPermission(permission, packageName);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException
    {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Flags 0 request only the base application info, which is enough for the label. An
        // unknown package throws NameNotFoundException.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public Pair<CharSequence, Drawable> getAppLabelAndIcon(String packageName)
            throws PackageManager.NameNotFoundException
    {
        // One lookup serves both the label and the icon.
        final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
        return Pair.create(
                context.getPackageManager().getApplicationLabel(appInfo),
                context.getPackageManager().getApplicationIcon(appInfo));
    }

    public PackageInfo getPackageInfo(final String packageName, final int flags)
            throws PackageManager.NameNotFoundException
    {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * A call from this same process uses the cached local check. For another caller, its package
     * can be looked up only on O and later. Before O, or for a UID with no name, the result is
     * false.
     */
    public boolean isCallerInstantApp() {
        if (Binder.getCallingUid() == Process.myUid()) {
            return InstantAppChecker.isInstantApp(context);
        } else if (PlatformVersion.isAtLeastO()) {
            final String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (packageName != null) {
                return context.getPackageManager().isInstantApp(packageName);
            }
        }
        return false;
    }

    /**
     * Checks whether the given package belongs to the given UID.
     *
     * @param uid UID to check
     * @param packageName Package name expected to belong to the UID
     * @return true if the package belongs to the UID
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isPackageOfUid(final int uid, final String packageName) {
        // On KitKat and later, checkPackage throws SecurityException when the package is not owned
        // by the UID, and that becomes false. A missing AppOps service raises
        // NullPointerException, which is not caught here and reaches the caller.
        if (PlatformVersion.isAtLeastKitKat()) {
            try {
                final AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager != null) {
                    appOpsManager.checkPackage(uid, packageName);
                    return true; // packageName is owner of UID
                } else {
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                }
            } catch (final SecurityException ex) {
                return false; // packageName is not owner of UID
            }
        } else {
            // Before KitKat, the packages sharing the UID are scanned one by one. A null package
            // name or a UID with no packages gives false.
            final String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if (packageName != null && packages != null) {
                for (int i = 0 ; i < packages.length ; ++i) {
                    if (packageName.equals(packages[i])) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
