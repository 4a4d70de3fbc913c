/*
 * Defines a concrete element group over a size and a list of element holders, and compares, hashes
 * and parcels itself by exactly those two values.
 */
package lu.zentabex.printresizer.element

import android.os.Parcel
import lu.zentabex.printresizer.model.FloatSize

class ElementGroup2(private val size: FloatSize,
                    private val elements: List<ElementGroup.ElementHolder<Element>>):
    ElementGroup<Element>(size, elements) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ElementGroup2

        if (size != other.size) return false
        if (elements != other.elements) return false

        return true
    }

    override fun hashCode(): Int {
        var result = size.hashCode()
        result = 31 * result + elements.hashCode()
        return result
    }

    override fun writeExtra(dest: Parcel, flags: Int) {
        dest.writeParcelable(size, flags)
        ElementGroup.writeElements(elements, dest, flags)
    }

    /**
     * Reads the size first and then the elements, the same order writeExtra writes them. If no
     * size was written, the !! fails here with a NullPointerException.
     */
    constructor(parcel: Parcel): this(
        parcel.readParcelable(FloatSize::class.java.classLoader)!!,
        ElementGroup.readElements(parcel, Element::class.java)
    )

}
