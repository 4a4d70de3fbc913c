/*
 * Immutable rectangle given by four float edges, with equality and hashing over all four edges so
 * instances can be compared by value or used as map keys. The constructor enforces no ordering
 * between edges, so left may exceed right.
 */
package lu.zentabex.printresizer.model;

import java.util.Objects;

public final class FloatRect {

    private final float left;
    private final float top;
    private final float right;
    private final float bottom;

    public FloatRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final float getLeft() {
        return left;
    }

    public final float getTop() {
        return top;
    }

    public final float getRight() {
        return right;
    }

    public final float getBottom() {
        return bottom;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof FloatRect))
            return false;
        FloatRect o = (FloatRect) other;
        // Objects.equals boxes each float and defers to Float.equals, so NaN edges compare equal
        // to each other and 0.0f differs from -0.0f, unlike a plain == test.
        if (!Objects.equals(this.left, o.left))
            return false;
        if (!Objects.equals(this.top, o.top))
            return false;
        if (!Objects.equals(this.right, o.right))
            return false;
        return Objects.equals(this.bottom, o.bottom);
    }

    @Override
    public int hashCode() {
        // Float.hashCode agrees with the Float.equals comparison above, so rects that are equal
        // always hash alike; the edges are folded in with the usual multiply-by-31 pattern.
        int result = Float.hashCode(left);
        result = 31 * result + Float.hashCode(top);
        result = 31 * result + Float.hashCode(right);
        result = 31 * result + Float.hashCode(bottom);
        return result;
    }

    @Override
    public String toString() {
        return "Rectangle(left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + ")";
    }


}
