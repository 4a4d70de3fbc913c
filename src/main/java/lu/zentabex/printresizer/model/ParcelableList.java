/*
 * Stores items in a CopyOnWriteArrayList, so each add or remove copies the backing array.
 * Iteration, including the id lookups, runs over the contents as they were when it began. Lookup
 * by id is a linear scan with equals that returns the first match, and nothing prevents two items
 * from sharing an id. The parcel form is an item count followed by each item through
 * writeParcelable, read back in the same order.
 */
package lu.zentabex.printresizer.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ordered list of parcelables that can also be looked up by id. Iterators walk a snapshot.
 */
public final class ParcelableList<T extends Parcelable & ParcelableList.Identifiable<K>, K> implements Iterable<T>, Parcelable {

    public interface Identifiable<K> {
        K getId();
    }

    private final CopyOnWriteArrayList<T> items = new CopyOnWriteArrayList<>();

    public ParcelableList() {
    }

    public void add(T item) {
        items.add(item);
    }

    /**
     * Returns null when no item has this id.
     */
    public T get(K id) {
        for (T item : items) {
            // The item's id is the receiver of equals, so a null id argument simply matches
            // nothing.
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public T get(int index) {
        return items.get(index);
    }

    /**
     * Removes only the first item with this id, found by the scan above, and returns false when no
     * item matches.
     */
    public boolean remove(K id) {
        final T item = get(id);
        return item != null && items.remove(item);
    }

    public int size() {
        return items.size();
    }

    /**
     * Same value as size().
     */
    public int getSize() {
        return items.size();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (T item : items) {
            dest.writeParcelable(item, flags);
        }
    }

    /**
     * Reads the layout written by writeToParcel and resolves item classes with this class's class
     * loader.
     */
    @SuppressWarnings("unchecked")
    private ParcelableList(Parcel in) {
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // The cast is unchecked, so an element of another type is only noticed when a caller
            // uses it as T.
            items.add((T) in.readParcelable(ParcelableList.class.getClassLoader()));
        }
    }

    @SuppressWarnings("rawtypes")
    public static final Creator<ParcelableList> CREATOR = new Creator<ParcelableList>() {
        @Override
        public ParcelableList createFromParcel(Parcel source) {
            return new ParcelableList(source);
        }

        @Override
        public ParcelableList[] newArray(int size) {
            return new ParcelableList[size];
        }
    };
}
