/*
 * Registry of one metric and one imperial system, exposed through the INSTANCE singleton both as
 * an array and as a lookup keyed by id.
 */
package lu.zentabex.printresizer.units;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class UnitSystems {

    public static final UnitSystems INSTANCE = new UnitSystems();

    private static final UnitSystem METRIC = new MetricSystem();
    private static final UnitSystem IMPERIAL = new ImperialSystem();

    private static final UnitSystem[] SYSTEMS = new UnitSystem[] {
            METRIC,
            IMPERIAL
    };

    private static final Map<String, UnitSystem> byId;
    static {
        // Keys come from each system's getId, giving "metric" and "imperial", and a duplicate id
        // would let the later system replace the earlier.
        Map<String, UnitSystem> idMap = new HashMap<>();
        for(UnitSystem system : SYSTEMS) {
            idMap.put(system.getId(), system);
        }
        byId = Collections.unmodifiableMap(idMap);
    }

    private UnitSystems() {
        //  Nothing to do here
    }

    public final UnitSystem[] getSystems() {
        // Returns the shared array itself, so a change made by one caller is seen by every later
        // caller.
        return SYSTEMS;
    }

    public final Map<String, UnitSystem> getById() {
        return byId;
    }

    public final UnitSystem getMetric() {
        return METRIC;
    }
}
