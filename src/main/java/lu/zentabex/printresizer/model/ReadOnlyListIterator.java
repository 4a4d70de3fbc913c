package lu.zentabex.printresizer.model;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * Walks a list iterator backwards, from its position towards the first element. Removal is not
 * supported.
 */
public final class ReadOnlyListIterator<T> implements Iterator<T> {

    private final ListIterator<T> iterator;

    public ReadOnlyListIterator(ListIterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasPrevious();
    }

    @Override
    public T next() {
        return iterator.previous();
    }
}
