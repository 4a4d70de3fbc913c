/*
 * Holds the five shared unit instances, two imperial and three metric, reached through the
 * INSTANCE singleton.
 */
package lu.zentabex.printresizer.units;

import lu.zentabex.printresizer.R;

public final class Units {

    public static final Units INSTANCE = new Units();

    /**
     * The unit systems compare units with == and !=, so these exact instances must be passed to
     * them; a separately built but equal Unit is rejected as unsupported.
     */
    private static final Unit MIL = new Unit("mil", R.string.unit_imperial_mil_abbr, R.string.unit_imperial_mil_label);
    private static final Unit INCH = new Unit("inch", R.string.unit_imperial_inch_abbr, R.string.unit_imperial_inch_label);
    private static final Unit MM = new Unit("mm", R.string.unit_metric_mm_abbr, R.string.unit_metric_mm_label);
    private static final Unit CM = new Unit("cm", R.string.unit_metric_cm_abbr, R.string.unit_metric_cm_label);
    private static final Unit M = new Unit("m", R.string.unit_metric_m_abbr, R.string.unit_metric_m_label);

    private Units() {
        //  Nothing to do here
    }

    public final Unit getCentimeter() {
        return CM;
    }

    public final Unit getInch() {
        return INCH;
    }

    public final Unit getMeter() {
        return M;
    }

    public final Unit getMil() {
        return MIL;
    }

    public final Unit getMillimeter() {
        return MM;
    }
}
