/*
 * Stores a boolean in a Parcel as one byte, 1 for true and 0 for false; reading treats any nonzero
 * byte as true. Reads and writes must pair up in the same order.
 */
package lu.zentabex.printresizer.extensions;

import android.os.Parcel;

import kotlin.jvm.internal.Intrinsics;

public final class ParcelKt {
    public static final boolean readBoolean(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "<this>");
        return parcel.readByte() != 0;
    }

    public static final void writeBoolean(Parcel parcel, boolean value) {
        Intrinsics.checkNotNullParameter(parcel, "<this>");
        parcel.writeByte(value ? (byte) 1 : 0);
    }
}
