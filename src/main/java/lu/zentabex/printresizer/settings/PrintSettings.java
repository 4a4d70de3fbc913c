package lu.zentabex.printresizer.settings;

import lu.zentabex.printresizer.units.UnitSystem;

/**
 * Settings that control the rendering resolution and the unit system used.
 */
public interface PrintSettings {

    /**
     * @return The pixels that shall be rendered for an inch
     */
    int getPixelsPerInch();

    UnitSystem getUnit();
}
