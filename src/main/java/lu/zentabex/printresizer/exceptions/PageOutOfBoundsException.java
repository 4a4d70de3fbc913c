/*
 * Checked exception that keeps an offending page and the allowed maximum, both exposed by getters.
 */
package lu.zentabex.printresizer.exceptions;

public final class PageOutOfBoundsException extends Exception {
    private final int maximum;
    private final int page;

    /**
     * Arguments come as page then maximum, the reverse of the order the message uses.
     */
    public PageOutOfBoundsException(int page, int maximum) {
        super("Page out of bounds, maximum is " + maximum + ", but got " + page);
        this.page = page;
        this.maximum = maximum;
    }

    public final int getPage() {
        return this.page;
    }

    public final int getMaximum() {
        return this.maximum;
    }
}
