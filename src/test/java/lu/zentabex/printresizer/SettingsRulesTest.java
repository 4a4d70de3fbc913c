/*
 * Checks the rules behind the settings screens without driving those screens. It covers paper size
 * ids resolved through the media size registry, conversions and formatting in the metric and
 * imperial unit systems, the choice of unit system by locale, and the one-time unit choice made on
 * first start. Every length is measured in mils, thousandths of an inch, so each expected value is
 * a mils figure traced through a unit. The last test starts the real activity through the helpers
 * of SettingsTest and must switch the printing feature on first.
 */
package lu.zentabex.printresizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.print.PrintAttributes.MediaSize;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lu.zentabex.printresizer.activities.ResizeActivity;
import lu.zentabex.printresizer.model.MeasurementUnits;
import lu.zentabex.printresizer.model.MediaSizeRegistry;
import lu.zentabex.printresizer.units.Unit;
import lu.zentabex.printresizer.units.UnitSystem;
import lu.zentabex.printresizer.units.UnitSystems;
import lu.zentabex.printresizer.units.Units;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    private static final Units U = Units.INSTANCE;

    @Test
    public void mediaSizeIdsResolveToTheRegistry() {
        assertSame(MediaSize.ISO_A5, MediaSizeRegistry.INSTANCE.resolve("ISO_A5"));
        assertSame(MediaSize.NA_LETTER, MediaSizeRegistry.INSTANCE.resolve("NA_LETTER"));
        // An id the registry does not know resolves to null, while resolveOr falls back to the
        // size it is given.
        assertNull(MediaSizeRegistry.INSTANCE.resolve("ISO_A99"));
        assertSame(MediaSize.ISO_A4, MediaSizeRegistry.INSTANCE.resolveOr("ISO_A99", MediaSize.ISO_A4));
        assertTrue(MediaSizeRegistry.INSTANCE.getOrderedList().contains(MediaSize.JIS_B5));
        // Every listed size must have a known id; the id is passed as the assertion message, so a
        // failure names the size.
        for (MediaSize size : MediaSizeRegistry.INSTANCE.getOrderedList()) {
            assertTrue(size.getId(), !size.getId().startsWith("UNKNOWN_"));
        }
    }

    @Test
    public void customSizesKeepTheirIdAndRoundUp() {
        // 3937.01 and 5905.5 mils are 10 cm by 15 cm. The id keeps both floats with six decimals,
        // and resolving it rounds each side up to whole mils, giving 3938 by 5906.
        String id = MediaSizeRegistry.INSTANCE.customId(3937.01f, 5905.5f);
        assertEquals("CUSTOM[3937.010010;5905.500000]", id);
        MediaSize size = MediaSizeRegistry.INSTANCE.resolve(id);
        assertEquals(id, size.getId());
        assertEquals(3938, size.getWidthMils());
        assertEquals(5906, size.getHeightMils());
        assertEquals("Custom", size.getLabel(RuntimeEnvironment.getApplication().getPackageManager()));
        // A plain integer id needs no rounding: 100 stays 100 mils.
        assertEquals(100, MediaSizeRegistry.INSTANCE.resolve("CUSTOM[100;200]").getWidthMils());
        // Signs, exponents, commas and trailing text are no custom ids.
        assertNull(MediaSizeRegistry.INSTANCE.resolve("CUSTOM[-100;200]"));
        assertNull(MediaSizeRegistry.INSTANCE.resolve("CUSTOM[1e3;200]"));
        assertNull(MediaSizeRegistry.INSTANCE.resolve("CUSTOM[100,5;200]"));
        assertNull(MediaSizeRegistry.INSTANCE.resolve("CUSTOM[100;200]x"));
    }

    @Test
    public void metricConvertsThroughMils() {
        UnitSystem metric = UnitSystems.INSTANCE.getById().get("metric");
        // 2.54 cm is one inch, so 1000 mils; one meter is 39370.1 mils.
        assertEquals(1000f, metric.toMils(U.getCentimeter(), 2.54f), 0.01f);
        assertEquals(39370.1f, metric.toMils(U.getMeter(), 1f), 0.01f);
        assertEquals(25f, metric.convert(U.getMeter(), U.getMillimeter(), 0.025f), 0.001f);
        // normalize picks the unit by size: 100 mils reads as 2.54 mm, 1000 as 2.54 cm and 40000
        // as 1.016 m.
        assertNormalized(U.getMillimeter(), 2.54f, metric, 100f);
        assertNormalized(U.getCentimeter(), 2.54f, metric, 1000f);
        assertNormalized(U.getMeter(), 1.016f, metric, 40000f);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("21.0 cm", metric.format(context, MediaSize.ISO_A4.getWidthMils()));
        // An inch is not part of the metric system and is rejected with an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> metric.toMils(U.getInch(), 1f));
    }

    @Test
    public void imperialConvertsThroughMils() {
        UnitSystem imperial = UnitSystems.INSTANCE.getById().get("imperial");
        // Inches convert exactly, hence the zero tolerance: 2.5 inches are 2500 mils, and 500 mils
        // are half an inch.
        assertEquals(2500f, imperial.toMils(U.getInch(), 2.5f), 0f);
        assertEquals(0.5f, imperial.convert(U.getMil(), U.getInch(), 500f), 0f);
        // 999 mils stay in mils, while 1500 mils switch to 1.5 inches.
        assertNormalized(U.getMil(), 999f, imperial, 999f);
        assertNormalized(U.getInch(), 1.5f, imperial, 1500f);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("8.50 inches", imperial.format(context, MediaSize.NA_LETTER.getWidthMils()));
        // A single mil is written in the singular.
        assertEquals("1 mil", imperial.format(context, 1f));
        assertThrows(IllegalArgumentException.class, () -> imperial.convert(U.getMillimeter(), U.getInch(), 1f));
    }

    private static void assertNormalized(Unit unit, float value, UnitSystem system, float mils) {
        // Shared check: the unit chosen for the mils value is compared by identity with the
        // expected unit, and its amount within 0.001.
        androidx.core.util.Pair<Unit, Float> normalized = system.normalize(mils);
        assertSame(unit, normalized.first);
        assertEquals(value, normalized.second, 0.001f);
    }

    @Test
    public void localeCountryChoosesTheUnitSystem() {
        assertEquals("imperial", MeasurementUnits.INSTANCE.unitSystemFor(Locale.US));
        // Only the country decides. Liberia and Myanmar count as imperial, Myanmar even with a
        // lower-case country code, while the United Kingdom and a locale without a country get
        // metric.
        assertEquals("imperial", MeasurementUnits.INSTANCE.unitSystemFor(new Locale("en", "LR")));
        assertEquals("imperial", MeasurementUnits.INSTANCE.unitSystemFor(new Locale("my", "mm")));
        assertEquals("metric", MeasurementUnits.INSTANCE.unitSystemFor(Locale.UK));
        assertEquals("metric", MeasurementUnits.INSTANCE.unitSystemFor(Locale.ENGLISH));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void firstStartAppliesTheLocaleSilentlyAndOnlyOnce() {
        // This class stores no checked locale, so this is a first start under the US locale
        // configured above.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        ResizeActivity activity = SettingsTest.start();
        assertEquals("imperial", SettingsTest.settings().getUnit().getId());
        // The first start switches to imperial without asking.
        assertNull(SettingsTest.findText(activity.getWindow().getDecorView(), "Switch to imperial units?"));
        activity.finish();

        // Once the locale has been checked, a later start keeps a manual metric choice and does
        // not ask again.
        SettingsTest.settings().setUnit(UnitSystems.INSTANCE.getMetric());
        activity = SettingsTest.start();
        assertNull(SettingsTest.findText(activity.getWindow().getDecorView(), "Switch to imperial units?"));
        assertEquals("metric", SettingsTest.settings().getUnit().getId());
    }
}
