// Host stand-in: resets the host shadows after each test (Robolectric calls @Resetter only on shadows its annotation processor saw).
package lu.zentabex.printresizer.host;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class HostReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        HostSurfaceView.reset();
        HostPrintManager.reset();
        // FileProvider keeps its roots per authority; each test has another cache dir
        try {
            org.robolectric.util.ReflectionHelpers.setStaticField(Class.forName("androidx.core.content.FileProvider"), "sCache", new java.util.HashMap<>());
            // Each test is a new process: no subscriber of an earlier test's activities gets this test's events
            org.robolectric.util.ReflectionHelpers.setStaticField(Class.forName("org.greenrobot.eventbus.EventBus"), "defaultInstance", null);
            // Material's snackbar queue outlives the test; a snackbar left showing would hold back the next test's
            org.robolectric.util.ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        } catch (ClassNotFoundException ignored) {
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
