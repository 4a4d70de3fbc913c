/*
 * Keeps resizable elements both in an ordered list and in a map keyed by element id, so lookups by
 * id are direct while iteration, reordering and parcelling follow list order. The mutating and
 * lookup methods are synchronized on the instance and keep the two structures in step: add rejects
 * a repeated id and remove drops the element from both. Iterators come from the copy-on-write
 * list, so they see a snapshot and keep working while other threads change the collection. Only
 * the list goes into a Parcel; the map is rebuilt from it when reading.
 */
package lu.zentabex.printresizer.project;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.model.ParcelUtils;
import lu.zentabex.printresizer.model.ReadOnlyListIterator;
import lu.zentabex.printresizer.model.TypedUuid;

public final class ResizableCollection implements Iterable<ResizableElement>, Parcelable {
    public static final Creator CREATOR = new Creator(null);
    /**
     * Must hold exactly the ids of the elements in the list, one entry per element.
     */
    private final HashMap<TypedUuid, ResizableElement> resizablesById = new HashMap<>();
    /**
     * List order is the iteration order, and it is the order that moveUp and moveDown change.
     */
    private final CopyOnWriteArrayList<ResizableElement> resizables = new CopyOnWriteArrayList<>();

    public ResizableCollection() {
    }

    public final synchronized void add(@NotNull ResizableElement resizable) {
        Intrinsics.checkNotNullParameter(resizable, "resizable");
        // The duplicate check runs before either structure changes, so a rejected add leaves the
        // collection as it was.
        if(resizablesById.containsKey(resizable.getElementId())) throw new IllegalArgumentException("A resizable with UUID " + resizable.getElementId() + " already exists");
        resizablesById.put(resizable.getElementId(), resizable);
        resizables.add(resizable);
    }

    public final synchronized boolean contains(@NotNull TypedUuid resizableId) {
        Intrinsics.checkNotNullParameter(resizableId, "resizableId");
        return resizablesById.containsKey(resizableId);
    }

    @Nullable
    public final synchronized ResizableElement get(@NotNull TypedUuid id) {
        Intrinsics.checkNotNullParameter(id, "id");
        return resizablesById.get(id);
    }

    public final synchronized int size() {
        return resizables.size();
    }

    // Walks the elements from the last one back to the first one
    @NotNull
    public final synchronized Iterator<ResizableElement> reverseIterator() {
        // Positions a list iterator after the last element; because it comes from the
        // copy-on-write list, it walks a snapshot taken now.
        ListIterator<ResizableElement> listIter = resizables.listIterator(resizables.size());
        Intrinsics.checkNotNullExpressionValue(listIter, "allStates.listIterator(allStates.size)");
        return new ReadOnlyListIterator<>(listIter);
    }

    public final synchronized boolean hasResource(@NotNull TypedUuid resourceId) {
        Intrinsics.checkNotNullParameter(resourceId, "resourceId");
        // Linear scan that stops at the first element that reports using the resource.
        for(ResizableElement next : resizables) {
            if(next.usesResource(resourceId)) return true;
        }

        return false;
    }

    public final synchronized void moveUp(@NotNull ResizableElement resizable)
    {
        Intrinsics.checkNotNullParameter(resizable, "resizable");
        // Matches by equality and takes the first match.
        int searchIndex = resizables.indexOf(resizable);
        // Index 0 (already first) and -1 (absent) change nothing; for [A, B, C], moving C up swaps
        // indices 2 and 1 to give [A, C, B].
        if(searchIndex <= 0) return;
        ResizableElement other = resizables.get(searchIndex - 1);
        resizables.set(searchIndex - 1, resizable);
        resizables.set(searchIndex, other);
    }

    public final synchronized void moveDown(@NotNull ResizableElement resizable)
    {
        Intrinsics.checkNotNullParameter(resizable, "resizable");

        int searchIndex = resizables.indexOf(resizable);

        // An absent element or the last one stays where it is; for [A, B, C], moving A down gives
        // [B, A, C].
        if(searchIndex < 0 || searchIndex >= resizables.size() - 1)
        {
            return;
        }

        ResizableElement other = resizables.get(searchIndex + 1);
        resizables.set(searchIndex + 1, resizable);
        resizables.set(searchIndex, other);
    }

    @NotNull
    @Override
    public synchronized Iterator<ResizableElement> iterator() {
        // The lock covers only creating the iterator, and the snapshot it walks does not reflect
        // later changes or support removal through the iterator.
        Iterator<ResizableElement> iterator = resizables.iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "allStates.iterator()");
        return iterator;
    }

    public final synchronized boolean remove(@NotNull ResizableElement resizable)
    {
        Intrinsics.checkNotNullParameter(resizable, "resizable");
        // The map entry is dropped by id and the list entry by equality; the return value reports
        // only whether the list changed.
        resizablesById.remove(resizable.getElementId());
        return resizables.remove(resizable);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(@NotNull Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        // Only the list is written, in its current order, which preserves element order across the
        // parcel.
        ParcelUtils.INSTANCE.writeList(dest, resizables, flags);
    }

    private ResizableCollection(Parcel parcel) {
        // Restores the list first, then rebuilds the map from it; a repeated id in the parcel
        // throws instead of silently replacing an element.
        ParcelUtils.INSTANCE.readList(parcel, resizables, ResizableElement.class);
        for(ResizableElement resizable : resizables)
        {
            if(resizablesById.containsKey(resizable.getElementId()))
            {
                throw new IllegalArgumentException("Duplicate resource UUID " + resizable.getElementId() + " detected");
            }
            TypedUuid elementId = resizable.getElementId();
            Intrinsics.checkNotNullExpressionValue(resizable, "resizable");
            resizablesById.put(elementId, resizable);
        }
    }

    /**
     * Constructor taking a marker argument, used by the Creator; the marker is ignored.
     */
    public ResizableCollection(Parcel parcel, DefaultConstructorMarker marker) {
        this(parcel);
    }

    /**
     * Parcelable factory that rebuilds collections through the parcel constructor.
     */
    public static final class Creator implements Parcelable.Creator<ResizableCollection> {
        private Creator() {
        }

        public Creator(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        @Override
        public ResizableCollection createFromParcel(@NotNull Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new ResizableCollection(parcel, null);
        }

        @NotNull
        @Override
        public ResizableCollection[] newArray(int size) {
            return new ResizableCollection[size];
        }
    }
}
