/*
 * Checks AppPackageHelper's permission, label, icon, package-info and uid lookups against the
 * app's own package under Robolectric, and shows that InstantAppChecker keeps its first answer.
 */
package b4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPackageHelperTest {
    /** The helpers look up the app's own package; the instant-app answer is cached per application. */
    @Test
    public void looksUpOwnPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        AppPackageHelper helper = new AppPackageHelper(app);
        // The same package gets INTERNET granted and CAMERA denied.
        assertEquals(PackageManager.PERMISSION_GRANTED, helper.checkPackagePermission(Manifest.permission.INTERNET, pkg));
        assertEquals(PackageManager.PERMISSION_DENIED, helper.checkPackagePermission(Manifest.permission.CAMERA, pkg));
        // The calling check follows runtime grants, so granting CAMERA through the shadow flips it
        // from denied to granted.
        assertEquals(PackageManager.PERMISSION_DENIED, helper.hasCallingPermission(Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, helper.hasCallingPermission(Manifest.permission.CAMERA));
        // The expected label is resolved from the application's labelRes, so both label lookups
        // must give that same text.
        String label = app.getString(app.getApplicationInfo().labelRes);
        assertEquals(label, helper.getAppLabel(pkg).toString());
        assertEquals(label, helper.getAppLabelAndIcon(pkg).first.toString());
        assertNotNull(helper.getAppLabelAndIcon(pkg).second);
        assertEquals(pkg, helper.getPackageInfo(pkg, 0).packageName);
        // An unknown package throws NameNotFoundException instead of giving a null label.
        assertThrows(PackageManager.NameNotFoundException.class, () -> helper.getAppLabel("no.such.app"));
        assertTrue(helper.isPackageOfUid(Process.myUid(), pkg));
        assertFalse(helper.isPackageOfUid(Process.myUid(), "no.such.app"));
        assertFalse(InstantAppChecker.isInstantApp(app));
        // Sets the instant flag on the package manager's own record. isInstantApp then turns true
        // there, while the checker still returns its earlier false.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo;
        info.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        assertTrue(app.getPackageManager().isInstantApp());
        assertFalse(InstantAppChecker.isInstantApp(app));
        // The helper's caller check also stays false after the flag change.
        assertFalse(helper.isCallerInstantApp());
    }
}
