package lu.zentabex.printresizer.model;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Holds at most capacity entries; pushing onto a full buffer drops the oldest. Iterates oldest
 * first.
 */
public final class RingBuffer<T> implements Iterable<T> {

    private final int capacity;
    private final ArrayDeque<T> entries = new ArrayDeque<>();

    public RingBuffer(int capacity) {
        this.capacity = capacity;
    }

    public void push(T entry) {
        if (entries.size() >= capacity) {
            entries.removeFirst();
        }
        entries.addLast(entry);
    }

    /**
     * Removes and returns the newest entry.
     */
    public T pop() {
        return entries.removeLast();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return entries.iterator();
    }
}
