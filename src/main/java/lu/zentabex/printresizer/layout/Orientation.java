/*
 * Declares two orientation constants, horizontal and vertical, with no further state.
 */
package lu.zentabex.printresizer.layout;

public enum Orientation {

    HORIZONTAL,
    VERTICAL

}
