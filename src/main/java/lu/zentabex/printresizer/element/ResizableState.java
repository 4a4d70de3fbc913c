/*
 * An immutable value that holds an element's content, position, size, optional background color
 * and lock flag. Each with* method returns a copy that differs in one field, which lets
 * ResizableElement keep the old state for undo. equals and hashCode cover all five fields, and
 * parcelling writes them in a fixed order that the parcel constructor reads back.
 */
package lu.zentabex.printresizer.element;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

import lu.zentabex.printresizer.extensions.ParcelKt;
import lu.zentabex.printresizer.model.FloatSize;

public final class ResizableState implements Parcelable {

    /**
     * Parcelable factory looked up by this field name during unparcelling.
     */
    public static final ResizableStateCreator CREATOR = new ResizableStateCreator();

    @NonNull
    private final Element element;

    @NonNull
    private final PointF position;

    @NonNull
    private final FloatSize size;

    /**
     * Null means no background fill is drawn.
     */
    @Nullable
    private final Integer backgroundColor;

    /**
     * Toggled only through withLocked; it takes part in equals, so a lock change counts as a state
     * change.
     */
    private final boolean locked;

    /**
     * Stores the arguments as given, without copying the PointF.
     */
    public ResizableState(@NonNull Element element, @NonNull PointF position, @NonNull FloatSize size, @Nullable Integer backgroundColor, boolean locked) {
        this.element = element;
        this.position = position;
        this.size = size;
        this.backgroundColor = backgroundColor;
        this.locked = locked;
    }

    public final Integer getBackgroundColor() {
        return backgroundColor;
    }

    public final Element getContent() {
        return element;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final PointF getPosition() {
        return position;
    }

    public final FloatSize getSize() {
        return size;
    }

    /**
     * Each with* method always builds a new instance even for an equal value, so reference checks
     * see a change while equals may not.
     */
    public final ResizableState withBackgroundColor(Integer backgroundColor) {
        return new ResizableState(element, position, size, backgroundColor, locked);
    }

    public final ResizableState withContent(@NonNull Element content) {
        return new ResizableState(content, position, size, backgroundColor, locked);
    }

    public final ResizableState withLocked(boolean locked) {
        return new ResizableState(element, position, size, backgroundColor, locked);
    }

    public final ResizableState withPosition(@NonNull PointF position) {
        return new ResizableState(element, position, size, backgroundColor, locked);
    }

    public final ResizableState withSize(@NonNull FloatSize size) {
        return new ResizableState(element, position, size, backgroundColor, locked);
    }

    //region Parcelling logic

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must match the parcel constructor. writeValue is used for the color so that
        // null survives the round trip.
        parcel.writeParcelable(element, flags);
        parcel.writeParcelable(position, flags);
        parcel.writeParcelable(size, flags);
        parcel.writeValue(backgroundColor);
        ParcelKt.writeBoolean(parcel, locked);
    }

    public static final class ResizableStateCreator implements Parcelable.Creator<ResizableState> {
        @Override
        public ResizableState createFromParcel(@NotNull Parcel parcel) {
            return new ResizableState(parcel);
        }

        @Override
        public ResizableState[] newArray(int size) {
            return new ResizableState[size];
        }

        private ResizableStateCreator() {
        }

    }

    /**
     * Throws NullPointerException if any of element, position or size is missing.
     */
    public ResizableState(@NotNull Parcel parcel) {
        android.os.Parcelable element = parcel.readParcelable(Element.class.getClassLoader());
        Objects.requireNonNull(element);
        android.os.Parcelable position = parcel.readParcelable(PointF.class.getClassLoader());
        Objects.requireNonNull(position);
        android.os.Parcelable size = parcel.readParcelable(FloatSize.class.getClassLoader());
        Objects.requireNonNull(size);
        // Integer.TYPE is the primitive int class, whose getClassLoader returns null.
        Object value = parcel.readValue(Integer.TYPE.getClassLoader());
        this.element = (Element) element;
        this.position = (PointF) position;
        this.size = (FloatSize) size;
        // Anything that is not an Integer, including null, is treated as no background color.
        this.backgroundColor = value instanceof Integer ? (Integer) value : null;
        this.locked = ParcelKt.readBoolean(parcel);
    }

    @Override
    public boolean equals(Object other) {
        // Compares every field, so applyPendingChanges can skip commits when a preview matches the
        // current state.
        if(this == other) return true;
        if(!(other instanceof ResizableState)) return false;
        ResizableState o = (ResizableState)other;
        if(!Objects.equals(element, o.element)) return false;
        if(!Objects.equals(position, o.position)) return false;
        if(!Objects.equals(size, o.size)) return false;
        if(!Objects.equals(backgroundColor, o.backgroundColor)) return false;
        return locked == o.locked;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals and calls hashCode directly on element and position,
        // relying on both being non-null.
        int result = 31 * element.hashCode() + position.hashCode();
        result = 31 * result + size.hashCode();
        result = 31 * result + (backgroundColor == null ? 0 : backgroundColor.hashCode());
        result = 31 * result + (locked ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Lists all five fields, for logging and debugging.
        return "ResizableInternalState(element=" + element + ", position=" + position + ", size=" + size + ", backgroundColor=" + backgroundColor + ", locked=" + locked + ")";
    }

    //endregion

}
