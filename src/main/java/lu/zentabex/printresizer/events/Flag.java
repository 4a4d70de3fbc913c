/*
 * Immutable holder of one enabled state, fixed at construction and read through getEnabled.
 */
package lu.zentabex.printresizer.events;

public final class Flag {
    private final boolean enabled;

    public Flag(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }
}
