/*
 * Identifier that pairs a UUID's 128 bits with an ObjectType tag, so ids of different kinds never
 * compare equal even when their bits match. In a Parcel it is stored as the type's ordinal byte
 * followed by the two longs. The private Parcel constructor reads them back in that order and is
 * shared by CREATOR and Factory.fromParcel, which pairs with writeFields so an enclosing object
 * can write an id inline. requireType checks the kind where an id is used, and toString gives the
 * label, a dash and the standard UUID text.
 */
package lu.zentabex.printresizer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public final class TypedUuid implements Parcelable {

    /**
     * Ordinals are what get parcelled, so reordering or inserting constants changes how existing
     * parcels decode.
     */
    public enum ObjectType {
        RESIZABLE("RZ"),
        RESOURCE("RS"),
        PAGE("PG"),
        PROJECT("PJ");

        private final String label;

        ObjectType(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return label;
        }
    }

    private final ObjectType type;
    private final long mostSignificantBits;
    private final long leastSignificantBits;

    public TypedUuid(ObjectType type, long mostSignificantBits, long leastSignificantBits) {
        super();
        if (type == null)
            throw new NullPointerException("type");
        this.type = type;
        this.mostSignificantBits = mostSignificantBits;
        this.leastSignificantBits = leastSignificantBits;
    }

    public TypedUuid(ObjectType type, UUID uuid) {
        this(type, uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    private TypedUuid(Parcel in) {
        // Arguments are evaluated left to right, so the type byte, then the high long, then the
        // low long are read, matching writeFields; an ordinal outside the enum throws
        // ArrayIndexOutOfBoundsException.
        this(ObjectType.values()[in.readByte()], in.readLong(), in.readLong());
    }

    /**
     * Returns this so it can be chained; a RESOURCE id checked for PAGE throws
     * IllegalStateException with "Expected PAGE but got RESOURCE".
     */
    public final TypedUuid requireType(ObjectType type) {
        if (type == null)
            throw new NullPointerException("type");
        if (this.type != type) {
            throw new IllegalStateException("Expected " + type + " but got " + this.type);
        }
        return this;
    }

    public final ObjectType getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the 17 raw bytes, with no class name header, so it must be read back with
     * FACTORY.fromParcel rather than readParcelable.
     */
    public final void writeFields(Parcel dest) {
        if (dest == null)
            throw new NullPointerException();
        dest.writeByte((byte) type.ordinal());
        dest.writeLong(mostSignificantBits);
        dest.writeLong(leastSignificantBits);
    }

    @Override
    public String toString() {
        return type.getLabel() + "-" + new UUID(mostSignificantBits, leastSignificantBits);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof TypedUuid))
            return false;
        TypedUuid o = (TypedUuid) other;
        if (this.type != o.type)
            return false;
        if (this.mostSignificantBits != o.mostSignificantBits)
            return false;
        return this.leastSignificantBits == o.leastSignificantBits;
    }

    @Override
    public int hashCode() {
        // Enum hashCode is identity-based, so the value is stable within one process but can
        // differ between runs.
        int result = type.hashCode();
        result = 31 * result + Long.hashCode(mostSignificantBits);
        result = 31 * result + Long.hashCode(leastSignificantBits);
        return result;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (parcel == null)
            throw new NullPointerException("parcel");
        writeFields(parcel);
    }

    /**
     * Used by Parcel.readParcelable and by ProjectStateStore-style loaders to rebuild ids written
     * through writeToParcel.
     */
    public static final Creator<TypedUuid> CREATOR = new Creator<TypedUuid>() {
        @Override
        public TypedUuid createFromParcel(Parcel parcel) {
            if (parcel == null)
                throw new NullPointerException("parcel");
            return new TypedUuid(parcel);
        }

        @Override
        public TypedUuid[] newArray(int size) {
            return new TypedUuid[size];
        }
    };

    public static final class Factory {

        private Factory() {

        }

        public final TypedUuid fromParcel(Parcel in) {
            if (in == null)
                throw new NullPointerException("in");
            return new TypedUuid(in);
        }

        public final TypedUuid create(ObjectType type) {
            if (type == null)
                throw new NullPointerException("type");
            // UUID.randomUUID gives a random version 4 UUID, so new ids of any type are not
            // ordered or derived from anything.
            return new TypedUuid(type, UUID.randomUUID());
        }

    }

    public static final Factory FACTORY = new Factory();

}
