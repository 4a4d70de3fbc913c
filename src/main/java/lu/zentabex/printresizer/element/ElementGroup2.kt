package lu.zentabex.printresizer.element

import android.os.Parcel
import lu.zentabex.printresizer.model.FloatSize

class ElementGroup2(private val size: FloatSize,
                    private val elements2: List<ElementGroup.ElementHolder<Element>>):
    ElementGroup<Element>(size, elements2) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ElementGroup2

        if (size != other.size) return false
        if (elements2 != other.elements2) return false

        return true
    }

    override fun hashCode(): Int {
        var result = size.hashCode()
        result = 31 * result + elements2.hashCode()
        return result
    }

    override fun writeExtra(dest: Parcel, flags: Int) {
        dest.writeParcelable(size, flags)
        ElementGroup.writeElements(elements2, dest, flags)
    }

    constructor(parcel: Parcel): this(
        parcel.readParcelable(FloatSize::class.java.classLoader)!!,
        ElementGroup.readElements(parcel, Element::class.java)
    )

}
