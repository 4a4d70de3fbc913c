/*
 * Implements the imperial unit system over two units, mil and inch, using mils as the common base,
 * with one inch equal to 1000 mils. toMils and convert accept only these two units and throw
 * IllegalArgumentException for any other. normalize and format both choose inch at 1000 mils or
 * more and mil below that, so values under one inch are shown in mils.
 */
package lu.zentabex.printresizer.units;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.util.Pair;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.model.LayoutUtils;

public final class ImperialSystem implements UnitSystem {

    public ImperialSystem() {
        //  Nothing to do here
    }

    @Override
    public float toMils(final Unit from, final float value) {
        float output = value;
        // Mil values pass through unchanged and inch values are multiplied by 1000, so 2.5 inches
        // become 2500 mils.
        if(from != Units.INSTANCE.getMil()) {
            if(from == Units.INSTANCE.getInch()) {
                output *= 1000f;
            } else throw new IllegalArgumentException("Unsupported input unit: " + from.getId());
        }
        return output;
    }

    @Override
    public float convert(final Unit from, final Unit to, final float value) {
        float output = value;
        // Identical units return the value untouched before any unit check, so even an unsupported
        // unit converted to itself does not throw.
        if(from != to) {
            if(from == Units.INSTANCE.getInch()) {
                if(to == Units.INSTANCE.getMil()) {
                    output *= 1000f;
                } else throw new IllegalArgumentException("Unsupported output unit: " + to.getId());
            } else if(from == Units.INSTANCE.getMil()) {
                if(to == Units.INSTANCE.getInch()) {
                    output /= 1000f;
                } else throw new IllegalArgumentException("Unsupported output unit: " + to.getId());
            } else throw new  IllegalArgumentException("Unsupported input unit: " + from.getId());
        }
        return output;
    }

    @Override
    public Pair<Unit, Float> normalize(final float mils) {
        final Pair<Unit, Float> result;
        // Exactly 1000 mils becomes 1 inch, while 999 mils stays as 999 mils.
        if(mils >= 1000.0f) {
            result = Pair.create(Units.INSTANCE.getInch(), mils / 1000.0f);
        } else {
            result = Pair.create(Units.INSTANCE.getMil(), mils);
        }
        return result;
    }

    @Override
    public Unit[] getUnits() {
        return new Unit[] {
                Units.INSTANCE.getMil(),
                Units.INSTANCE.getInch()
        };
    }

    @Override
    public String format(Context context, float mils) {
        String text;
        final Resources resources = context.getResources();
        if (mils >= 1000.0f) {
            final float converted = mils / 1000.0f;
            // LayoutUtils.roundUpToInt supplies the quantity that picks the plural form, while the
            // unrounded float is what gets formatted into the text.
            text = resources.getQuantityString(R.plurals.unit_imperial_inch, LayoutUtils.INSTANCE.roundUpToInt(converted), converted);
        } else {
            text = resources.getQuantityString(R.plurals.unit_imperial_mil, LayoutUtils.INSTANCE.roundUpToInt(mils), mils);
        }
        return text;
    }

    @Override
    public int getSwitchLabelRes() {
        return R.string.unit_switch_to_imperial;
    }

    @Override
    public String getId() {
        return "imperial";
    }

    @Override
    public int getNameRes() {
        return R.string.unit_imperial;
    }
}
