// Host stand-in (Robolectric shadow): the framework package "android" answers with the system resources, as on a device (MediaSize labels).
package lu.zentabex.printresizer.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected Resources getResourcesForApplication(String appPackageName) throws NameNotFoundException {
        return "android".equals(appPackageName) ? Resources.getSystem() : super.getResourcesForApplication(appPackageName);
    }
}
