package lu.zentabex.printresizer;

import android.content.res.Resources;
import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.project.Project;

@RunWith(RobolectricTestRunner.class)
public class SettingsDebugTest {
    static void dump(android.view.View v, String ind) {
        System.out.println("V " + ind + v.getClass().getSimpleName() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }
    @Test
    @Config(qualifiers = "en-rUS")
    public void dbg() throws Exception {
        System.out.println("SYSLOCALE " + Resources.getSystem().getConfiguration().getLocales().get(0) + " default " + java.util.Locale.getDefault());
        SettingsTest.settings().setLastCheckedUnitLocale("de_DE");
        SettingsTest.settings().setLastVersion(821);
        System.out.println("COMPAT " + androidx.core.os.ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0));
        org.robolectric.android.controller.ActivityController<ResizeActivity> c = org.robolectric.Robolectric.buildActivity(ResizeActivity.class);
        c.create();
        System.out.println("AFTER CREATE " + SettingsTest.settings().getLastCheckedUnitLocale());
        c.start();
        System.out.println("AFTER START " + SettingsTest.settings().getLastCheckedUnitLocale());
        dump(c.get().getWindow().getDecorView(), "");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println("AFTER IDLE0");
        dump(c.get().getWindow().getDecorView(), "");
        c.postCreate(null).resume().visible();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ResizeActivity a = c.get();
        System.out.println("LASTCHECKED " + SettingsTest.settings().getLastCheckedUnitLocale() + " unit " + SettingsTest.settings().getUnit().getId());
        dump(a.getWindow().getDecorView(), "");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        System.out.println("AFTER IDLE " + lu.zentabex.printresizer.units.UnitSystems.INSTANCE.getById());
        SettingsTest.settings().setLastCheckedUnitLocale("de_DE");
        java.lang.reflect.Method m = ResizeActivity.class.getDeclaredMethod("applyLocale", java.util.Locale.class, boolean.class);
        m.setAccessible(true);
        m.invoke(a, java.util.Locale.US, true);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        dump(a.getWindow().getDecorView(), "");
        Project p = a.getProject();
        Parcel out = Parcel.obtain();
        try {
            p.writeToParcel(out, 0);
            byte[] data = out.marshall();
            System.out.println("PARCEL " + data.length);
        } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
