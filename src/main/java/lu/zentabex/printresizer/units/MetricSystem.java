/*
 * Implements the metric unit system over millimetre, centimetre and metre, keeping lengths in mils
 * as the shared base. toMils multiplies by fixed mils-per-unit factors, and convert moves between
 * the three metric units by powers of ten. normalize and format go the other way: they turn mils
 * into millimetres with the factor 0.0254, then choose the largest unit whose value is at least 1.
 * Any unit outside these three makes toMils and convert throw IllegalArgumentException.
 */
package lu.zentabex.printresizer.units;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.util.Pair;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.model.LayoutUtils;

public final class MetricSystem implements UnitSystem {

    public MetricSystem() {
        //  Nothing to do here
    }

    @Override
    public float toMils(final Unit from, final float value) {
        final float mils;
        // Only the three metric units are accepted, so mil and inch fall through to the exception
        // even though mils is the result unit.
        if(from == Units.INSTANCE.getMillimeter()) {
            // One millimetre is about 39.3701 mils, so 2 cm gives about 787.4 mils.
            mils = value * 39.3701f;
        } else if(from == Units.INSTANCE.getCentimeter()) {
            // The centimetre and metre factors are the millimetre factor times 10 and 1000, so 1 m
            // gives 39370.1 mils.
            mils = value * 393.701f;
        } else if(from == Units.INSTANCE.getMeter()) {
            mils = value * 39370.1f;
        } else throw new IllegalArgumentException("Unsupported input unit: " + from.getId());
        return mils;
    }

    @Override
    public float convert(final Unit from, final Unit to, final float value) {
        float output = value;
        // Same-unit conversion skips every check and returns the input, so 5 cm to cm stays 5.
        if(from != to) {
            if(from == Units.INSTANCE.getMillimeter()) {
                if(to == Units.INSTANCE.getCentimeter()) {
                    output = output / 10.0f;
                } else if(to == Units.INSTANCE.getMeter()) {
                    output = output / 1000.0f;
                } else throw new IllegalArgumentException("Unsupported output unit: " + to.getId());
            } else if(from == Units.INSTANCE.getCentimeter()) {
                if(to == Units.INSTANCE.getMillimeter()) {
                    output = output * 10.0f;
                } else if(to == Units.INSTANCE.getMeter()) {
                    output = output / 100.0f;
                } else throw new IllegalArgumentException("Unsupported output unit: " + to.getId());
            } else if(from == Units.INSTANCE.getMeter()) {
                if(to == Units.INSTANCE.getMillimeter()) {
                    output = output * 1000.0f;
                } else if(to == Units.INSTANCE.getCentimeter()) {
                    output = output * 100.0f;
                } else throw new IllegalArgumentException("Unsupported output unit: " + to.getId());
            } else throw new IllegalArgumentException("Unsupported input unit: " + from.getId());
        }
        return output;
    }

    @Override
    public Pair<Unit, Float> normalize(final float mils) {
        // 0.0254 mm per mil is the inverse of the 39.3701 factor, so 1000 mils become 25.4 mm.
        float converted = mils * 0.0254f;
        final Pair<Unit, Float> result;
        // The thresholds are in millimetres. 25.4 mm passes the 10 mm test and comes back as 2.54
        // cm, while 9 mm stays in millimetres.
        if(converted >= 1000.0f) {
            result = Pair.create(Units.INSTANCE.getMeter(), converted / 1000.0f);
        } else if(converted >= 10.0f) {
            result = Pair.create(Units.INSTANCE.getCentimeter(), converted / 10.0f);
        } else {
            result = Pair.create(Units.INSTANCE.getMillimeter(), converted);
        }
        return result;
    }

    @Override
    public Unit[] getUnits() {
        return new Unit[] {
                Units.INSTANCE.getMillimeter(),
                Units.INSTANCE.getCentimeter(),
                Units.INSTANCE.getMeter()
        };
    }

    @Override
    public String format(Context context, float mils) {
        final String text;
        final Resources resources = context.getResources();
        // Uses the same conversion and thresholds as normalize, so both methods choose the same
        // unit for a given mils value.
        final float converted = mils * 0.0254f;
        if (converted >= 1000.0f) {
            final float meters = converted / 1000.0f;
            // LayoutUtils.roundUpToInt of the converted value picks the plural form, while the
            // unrounded float is what appears in the text.
            text = resources.getQuantityString(R.plurals.unit_metric_meter, LayoutUtils.INSTANCE.roundUpToInt(meters), meters);
        } else if (converted >= 10.0f) {
            final float centimeters = converted / 10.0f;
            text = resources.getQuantityString(R.plurals.unit_metric_centimeter, LayoutUtils.INSTANCE.roundUpToInt(centimeters), centimeters);
        } else {
            text = resources.getQuantityString(R.plurals.unit_metric_millimeter, LayoutUtils.INSTANCE.roundUpToInt(converted), converted);
        }
        return text;
    }

    @Override
    public int getSwitchLabelRes() {
        return R.string.unit_switch_to_metric;
    }

    @Override
    public String getId() {
        return "metric";
    }

    @Override
    public int getNameRes() {
        return R.string.unit_metric;
    }
}
