/*
 * Holds a fixed set of filter options in display order, plus a read-only map from each option's
 * key to the option. Both are built once when the class initializes.
 */
package lu.zentabex.printresizer.l.filters;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.filter.AntiAliasFilter;
import lu.zentabex.printresizer.filter.GrayscaleFilter;
import lu.zentabex.printresizer.imaging.InvertFilter;

public final class FilterRegistry {

    public final static FilterRegistry INSTANCE = new FilterRegistry();

    private final static Filter NONE = new DefaultFilterOption("none", new AntiAliasFilter(), R.string.filter_none, false);

    private final static Filter GRAYSCALE = new DefaultFilterOption("grayscale", new GrayscaleFilter(), R.string.filter_grayscale);

    private final static Filter SATURATION = new SaturationFilterOption();

    private final static Filter INVERT = new DefaultFilterOption("invert", new InvertFilter(), R.string.filter_invert);

    private final static Filter BRIGHTNESS_CONTRAST = new BrightnessContrastFilter();

    private final static Filter[] FILTERS = new Filter[] {NONE, GRAYSCALE, SATURATION, INVERT, BRIGHTNESS_CONTRAST};

    /**
     * Must stay declared after FILTERS. Static fields initialize in textual order, and toIndex
     * iterates FILTERS, which would still be null otherwise.
     */
    private final static Map<String, Filter> INDEX = toIndex();

    private FilterRegistry() { }

    private static Map<String, Filter> toIndex() {
        final Map<String, Filter> map = new HashMap<>();
        // A later option with a repeated key would replace the earlier one in the map.
        for(Filter item : FILTERS) {
            map.put(item.getKey(), item);
        }
        return Collections.unmodifiableMap(map);
    }

    public Filter[] getFilters() {
        // Returns the shared array itself, not a copy.
        return FILTERS;
    }
}
