/*
 * Carries a format string resource id and its argument values across an Android Parcel.
 * writeToParcel writes the id, the argument count and then each tagged value, and the private
 * Parcel constructor reads them back in that same order through readArray and readValue. Values
 * other than Byte, Short, Int, Long, Float and Double are sent as their toString text, so they
 * come back as Strings. equals and hashCode compare the argument arrays element by element.
 */
package lu.zentabex.printresizer.arguments

import android.os.Parcel
import android.os.Parcelable

/**
 * Pairs a format string resource with argument values and parcels each value behind a one-byte
 * type tag, so the values come back as the same primitive types.
 */
class FormatArguments private constructor(
    private val formatRes: Int,
    private val args: Array<out Any>
) : Parcelable {

    /**
     * Reads formatRes, then the count and values, in the same order writeToParcel writes them.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt(), readArray(parcel)) {
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<FormatArguments> {
            override fun createFromParcel(parcel: Parcel): FormatArguments {
                return FormatArguments(parcel)
            }

            override fun newArray(size: Int): Array<FormatArguments?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The only public way to build one, since the primary constructor is private; for example,
         * of(res, 3, "x") holds an Int 3 and a String "x".
         */
        fun of(formatRes: Int, vararg args: Any): FormatArguments = FormatArguments(formatRes, args)

        private fun readArray(parcel: Parcel): Array<Any> {
            val len = parcel.readInt()
            return Array(len) {
                readValue(parcel)
            }
        }

        // Each value is preceded by a type descriptor byte
        private fun readValue(parcel: Parcel): Any {
            val type = parcel.readByte()
            return when(type.toInt()) {
                // Tag 0 is the text fallback, and a null string read back here becomes "?".
                0 -> parcel.readString() ?: "?"
                1 -> parcel.readByte()
                // A Short travels as a full Int under tag 2 and is narrowed back here.
                2 -> parcel.readInt().toShort()
                3 -> parcel.readInt()
                4 -> parcel.readLong()
                5 -> parcel.readFloat()
                6 -> parcel.readDouble()
                else -> throw IllegalStateException("Invalid argument type descriptor: $type")
            }
        }

        private fun writeValue(parcel: Parcel, o: Any) {
            when(o) {
                is Byte -> {
                    parcel.writeByte(1)
                    parcel.writeByte(o)
                }
                is Short -> {
                    parcel.writeByte(2)
                    parcel.writeInt(o.toInt())
                }
                is Int -> {
                    parcel.writeByte(3)
                    parcel.writeInt(o)
                }
                is Long -> {
                    parcel.writeByte(4)
                    parcel.writeLong(o)
                }
                is Float -> {
                    parcel.writeByte(5)
                    parcel.writeFloat(o)
                }
                is Double -> {
                    parcel.writeByte(6)
                    parcel.writeDouble(o)
                }
                else -> {
                    // Any other type, such as Boolean or Char, is sent as text, so true comes back
                    // as the String "true" and no longer equals the original arguments.
                    parcel.writeByte(0)
                    parcel.writeString(o.toString())
                }
            }
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FormatArguments

        if (formatRes != other.formatRes) return false
        // contentEquals compares the elements, not the array references.
        if (!args.contentEquals(other.args)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = formatRes
        result = 31 * result + args.contentHashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This order must match the Parcel constructor: the id, then the count, then one tagged
        // value per argument.
        dest.writeInt(formatRes)
        dest.writeInt(args.size)
        args.forEach{
            writeValue(dest, it)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

}
