/*
 * Value type for a width and a height whose init check runs for every instance, including results
 * of scaled and objects read back from a Parcel. It is parcelled as width then height, and CREATOR
 * reads them back in that order through the constructor, so a parcel holding a bad value throws
 * instead of producing an invalid size.
 */
package lu.zentabex.printresizer.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Immutable width and height in paper units. NaN, infinite and negative values are rejected with
 * IllegalArgumentException; zero is allowed.
 */
data class FloatSize(val width: Float, val height: Float) : Parcelable {

    init {
        require(width.isFinite() && width >= 0f && height.isFinite() && height >= 0f) { "Unusable size: w=$width, h=$height" }
    }

    /**
     * The result goes through the same init check. For example, (10, 5) scaled by 2 gives (20, 10)
     * and scaled by 0 gives (0, 0). A negative or NaN factor, or a product that overflows to
     * infinity, throws IllegalArgumentException.
     */
    fun scaled(factor: Float): FloatSize = FloatSize(width * factor, height * factor)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(width)
        dest.writeFloat(height)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FloatSize> {
            override fun createFromParcel(parcel: Parcel): FloatSize = FloatSize(parcel.readFloat(), parcel.readFloat())

            override fun newArray(size: Int): Array<FloatSize?> = arrayOfNulls(size)
        }
    }
}
