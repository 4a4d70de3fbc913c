/*
 * Contract for a unit system that converts its units to and from mils, the shared base, and
 * formats mils for display.
 */
package lu.zentabex.printresizer.units;

import android.content.Context;

import androidx.core.util.Pair;

public interface UnitSystem {

    String getId();

    int getNameRes();

    int getSwitchLabelRes();

    float toMils(Unit from, float value);

    Unit[] getUnits();

    Pair<Unit, Float> normalize(float mils);

    float convert(Unit from, Unit to, float value);

    String format(Context context, float mils);

}
