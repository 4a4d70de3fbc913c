package lu.zentabex.printresizer.model

import java.util.Locale

object MeasurementUnits {

    /**
     * Countries that measure in inches.
     */
    private val imperialCountries = setOf("US", "LR", "MM")

    /**
     * Returns the id of the unit system used in the locale's country, "imperial" or "metric".
     */
    fun unitSystemFor(locale: Locale): String {
        return if (locale.country.uppercase(Locale.ROOT) in imperialCountries) "imperial" else "metric"
    }

}
