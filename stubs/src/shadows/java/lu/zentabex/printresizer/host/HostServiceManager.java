// Host stand-in (Robolectric shadow): publishes the "print" system service so getSystemService(PRINT_SERVICE) works with FEATURE_PRINTING.
package lu.zentabex.printresizer.host;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;
import android.print.IPrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * On the first lookup of the print service name, registers an IPrintManager binder under the
 * ShadowServiceManager lock, then returns the ShadowServiceManager lookup.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class HostServiceManager extends ShadowServiceManager {
    @Implementation
    protected static IBinder getService(String name) {
        synchronized (ShadowServiceManager.class) {
            if (Context.PRINT_SERVICE.equals(name) && !binderServices.containsKey(name)) {
                addBinderService(binderServices, name, IPrintManager.class);
            }
        }
        return ShadowServiceManager.getService(name);
    }
}
