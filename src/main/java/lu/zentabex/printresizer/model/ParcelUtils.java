/*
 * Writes a list to a Parcel as an int count followed by each element through writeParcelable, and
 * reads the same layout back into a list supplied by the caller. readList and writeList must be
 * used as a pair, with the same element type, at the same parcel position.
 */
package lu.zentabex.printresizer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class ParcelUtils {

    private ParcelUtils() {
    }

    public final <T extends Parcelable> List<T> readList(Parcel inParcel, List<T> outList, Class<T> clazz) {
        if (inParcel == null)
            throw new NullPointerException("inParcel");
        if (outList == null)
            throw new NullPointerException("outList");
        if (clazz == null)
            throw new NullPointerException("clazz");
        // The count is read first; a zero or negative count adds nothing and leaves outList
        // unchanged.
        final int size = inParcel.readInt();
        for (int i = 0; i < size; i++) {
            // The class loader of clazz resolves the written element class; a null entry throws
            // after the earlier elements were already added, so outList can be left partly filled.
            final T element = inParcel.readParcelable(clazz.getClassLoader());
            if (element == null)
                throw new NullPointerException();
            outList.add(element);
        }
        // Returns the same list that was passed in, already filled.
        return outList;
    }

    public final <T extends Parcelable> void writeList(Parcel outParcel, List<? extends T> inList, int flags) {
        if (outParcel == null)
            throw new NullPointerException("outParcel");
        if (inList == null)
            throw new NullPointerException("inList");
        outParcel.writeInt(inList.size());
        for (T element : inList) {
            outParcel.writeParcelable(element, flags);
        }
    }

    public static final ParcelUtils INSTANCE = new ParcelUtils();

}
