/*
 * Declares nine anchor constants: four corners, four edges and the centre.
 */
package lu.zentabex.printresizer.layout;

public enum Anchor {

    TOP_LEFT,
    TOP,
    TOP_RIGHT,
    RIGHT,
    BOTTOM_RIGHT,
    BOTTOM,
    BOTTOM_LEFT,
    LEFT,
    CENTER

}
