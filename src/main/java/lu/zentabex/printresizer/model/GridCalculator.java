/*
 * Picks the smallest near-square grid that holds a given number of elements, and puts the larger
 * side on the axis that matches the page orientation.
 */
package lu.zentabex.printresizer.model;

import android.graphics.Point;

public final class GridCalculator {

    private GridCalculator() {

    }

    public final Point computeGrid(float width, float height, int elementCount) {
        // When the area is taller than wide, the larger count goes into y, so the grid gets more
        // rows than columns.
        final boolean flip = height > width;

        if (elementCount <= 0)
            return new Point(0, 0);
        else if (elementCount == 1)
            return new Point(1, 1);

        // The inner side ranges from outer-1 to outer, so the two sides differ by at most one; for
        // 5 elements, 2x2=4 is too small and 3x2=6 is the first fit, giving (3,2) for landscape
        // and (2,3) for portrait.
        for (int outer = 1; outer <= elementCount; outer++) {
            for (int inner = Math.max(1, outer - 1); inner <= outer; inner++) {
                if (outer * inner >= elementCount) {
                    if (flip) {
                        return new Point(inner, outer);
                    } else {
                        return new Point(outer, inner);
                    }
                }
            }
        }
        return new Point(0, 0);
    }

    public static final GridCalculator INSTANCE = new GridCalculator();

}
