/*
 * Immutable pairing of an enabled state with an ImageFilter; getEnabled exposes the state.
 */
package lu.zentabex.printresizer.events;

import kotlin.jvm.internal.Intrinsics;

import lu.zentabex.printresizer.filter.ImageFilter;

public final class FilterFlag {
    private final boolean enabled;
    private final ImageFilter filter;

    public FilterFlag(boolean enabled, ImageFilter imageFilter) {
        // A null filter throws NullPointerException before either field is assigned.
        Intrinsics.checkNotNullParameter(imageFilter, "imageFilter");
        this.enabled = enabled;
        this.filter = imageFilter;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }
}
