package lu.zentabex.printresizer.model;

import android.graphics.Color;

/**
 * One packed ARGB colour split into its channels, e.g. -1 is opaque white.
 */
public final class ArgbColor {

    private final int argb;

    public ArgbColor(int argb) {
        this.argb = argb;
    }

    public final int getAlpha() {
        return Color.alpha(argb);
    }

    public final int getRed() {
        return Color.red(argb);
    }

    public final int getGreen() {
        return Color.green(argb);
    }

    public final int getBlue() {
        return Color.blue(argb);
    }
}
