/*
 * Holds a pixel width and height fixed at construction. No range check is made, so zero or
 * negative values are kept exactly as given.
 */
package lu.zentabex.printresizer.model;

/**
 * Immutable pixel width and height.
 */
public final class IntSize {

    private final int width;
    private final int height;

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
