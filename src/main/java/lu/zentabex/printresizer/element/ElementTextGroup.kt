/*
 * Groups text elements placed inside a box of internalSize, and applies menu actions to all of its
 * members at once. Style toggles first work out whether every member shares the style, colour
 * changes open a picker seeded with the shared colour if there is one, and alignment recomputes
 * each member's x position. Every action builds a new group through withElements and passes it to
 * PageElement.update, followed by clearing the image store cache. A Parcel round trip writes the
 * size and then the elements, and the Parcel constructor reads them back in the same order.
 */
package lu.zentabex.printresizer.element

import android.app.Activity
import android.graphics.Color
import android.graphics.PointF
import android.os.Parcel
import com.pes.androidmaterialcolorpickerdialog.ColorPicker
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.adapter.IconWithTextAdapter
import lu.zentabex.printresizer.arguments.FormatArguments
import lu.zentabex.printresizer.element.ElementGroup.ElementHolder
import lu.zentabex.printresizer.model.FloatSize
import lu.zentabex.printresizer.context.PageElement

/**
 * Both values are also passed to ElementGroup. Equality and hashing use this class's own copies of
 * them.
 */
class ElementTextGroup(val internalSize: FloatSize, val elements: List<ElementHolder<ElementText>>): ElementGroup<ElementText>(internalSize, elements) {

    /**
     * Two groups are equal when their size and member lists are equal. List equality compares the
     * holders in order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ElementTextGroup

        if (internalSize != other.internalSize) return false
        if (elements != other.elements) return false

        return true
    }

    /**
     * The alignment entries come first, then the same colour and style entries as a single
     * ElementText offers.
     */
    override fun collectItems(outList: MutableList<IconWithTextAdapter.Entry>) {
        super.collectItems(outList)
        outList.add(IconWithTextAdapter.Entry(R.id.item_text_align_left, R.drawable.ic_format_align_left, R.string.align_left))
        outList.add(IconWithTextAdapter.Entry(R.id.item_text_align_center, R.drawable.ic_format_align_center, R.string.align_center))
        outList.add(IconWithTextAdapter.Entry(R.id.item_text_align_right, R.drawable.ic_format_align_right, R.string.align_right))
        outList.add(IconWithTextAdapter.Entry(R.id.item_text_change_color, R.drawable.ic_color_lens, R.string.change_text_color))
        outList.add(IconWithTextAdapter.Entry(R.id.item_text_toggle_bold, R.drawable.ic_format_bold, R.string.toggle_bold))
        outList.add(IconWithTextAdapter.Entry(R.id.item_text_toggle_italic, R.drawable.ic_format_italic, R.string.toggle_italic))
        outList.add(IconWithTextAdapter.Entry(R.id.item_text_toggle_underline, R.drawable.ic_format_underlined, R.string.toggle_underlined))
        outList.add(IconWithTextAdapter.Entry(R.id.item_text_toggle_strikethrough, R.drawable.ic_format_strikethrough_variant, R.string.toggle_strikethrough))
    }

    override fun hashCode(): Int {
        var result = internalSize.hashCode()
        result = 31 * result + elements.hashCode()
        return result
    }

    override fun prepareDialog(activity: Activity, resizableContext: PageElement, resizable: ResizableElement, id: Int): Boolean {
        when (id) {
            // For the toggles, the shared state is null if the elements differ, in which case the style gets activated
            R.id.item_text_toggle_bold -> {
                // Gives the shared bold state, or null. For example, [bold, bold] gives true, so
                // bold is switched off; [bold, plain] gives null and an empty list gives null, and
                // in both cases bold is switched on.
                val activate = elements.takeIf { it.isNotEmpty() }?.first()?.element?.bold?.let { b ->
                    for (i in 1 until elements.size) {
                        if (elements[i].element.bold != b) {
                            return@let null
                        }
                    }
                    return@let b
                }
                // The style is turned off only when every element already has it. Mixed or all-off
                // elements all get it turned on. An empty list still goes through update with no
                // elements.
                val newList = elements.map { it.withElement(it.element.withBold(activate != true)) }
                resizableContext.update(withElements(newList), null, null, FormatArguments.of(R.string.toggled_bold))
                resizableContext.imageStore.clearCache()
            }
            R.id.item_text_toggle_italic -> {
                val activate = elements.takeIf { it.isNotEmpty() }?.first()?.element?.italic?.let { b ->
                    for (i in 1 until elements.size) {
                        if (elements[i].element.italic != b) {
                            return@let null
                        }
                    }
                    return@let b
                }
                val newList = elements.map { it.withElement(it.element.withItalic(activate != true)) }
                resizableContext.update(withElements(newList), null, null, FormatArguments.of(R.string.toggled_italic))
                resizableContext.imageStore.clearCache()
            }
            R.id.item_text_toggle_underline -> {
                val activate = elements.takeIf { it.isNotEmpty() }?.first()?.element?.underline?.let { b ->
                    for (i in 1 until elements.size) {
                        if (elements[i].element.underline != b) {
                            return@let null
                        }
                    }
                    return@let b
                }
                val newList = elements.map { it.withElement(it.element.withUnderline(activate != true)) }
                resizableContext.update(withElements(newList), null, null, FormatArguments.of(R.string.toggled_underlined))
                resizableContext.imageStore.clearCache()
            }
            R.id.item_text_toggle_strikethrough -> {
                val activate = elements.takeIf { it.isNotEmpty() }?.first()?.element?.strikethrough?.let { b ->
                    for (i in 1 until elements.size) {
                        if (elements[i].element.strikethrough != b) {
                            return@let null
                        }
                    }
                    return@let b
                }
                val newList = elements.map { it.withElement(it.element.withStrikethrough(activate != true)) }
                resizableContext.update(withElements(newList), null, null, FormatArguments.of(R.string.toggled_strikethrough))
                resizableContext.imageStore.clearCache()
            }
            R.id.item_text_change_color -> {
                // Gives the shared colour, or null when any member differs. For example, [red,
                // red] gives red and [red, blue] gives null. With an empty list it starts as null
                // and the loop does not run.
                var color: Int? = elements.takeIf { it.isNotEmpty() }?.first()?.element?.color
                for (i in 1 until elements.size) {
                    if (elements[i].element.color != color) {
                        color = null
                        break
                    }
                }
                (if (color == null) {
                    // With no shared colour, the picker starts from zero red, green and blue.
                    ColorPicker(activity, 0, 0, 0)
                } else {
                    ColorPicker(activity, Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color))
                }).apply {
                    enableAutoClose()
                    // The callback runs after the dialog closes and recolours the members of this
                    // group as they were when it opened.
                    setCallback { changeColorOfAll(this@ElementTextGroup, resizableContext, it) }
                }.show()
            }
            R.id.item_text_align_left -> {
                // Moves every member to x = 0 and keeps its y.
                val newList = elements.map { it.withPosition((PointF(0f, it.position.y))) }
                resizableContext.update(withElements(newList), null, null, FormatArguments.of(R.string.alignment))
                resizableContext.imageStore.clearCache()
            }
            R.id.item_text_align_center -> {
                // Centres each member horizontally. For example, a group width of 400 and a member
                // width of 100 give x = 150.
                val newList = elements.map { it.withPosition((PointF((internalSize.width - it.size.width) / 2f, it.position.y))) }
                resizableContext.update(withElements(newList), null, null, FormatArguments.of(R.string.alignment))
                resizableContext.imageStore.clearCache()
            }
            R.id.item_text_align_right -> {
                // Right-aligns each member. A group width of 400 and a member width of 100 give x
                // = 300; a member wider than the group gets a negative x.
                val newList = elements.map { it.withPosition((PointF(internalSize.width - it.size.width, it.position.y))) }
                resizableContext.update(withElements(newList), null, null, FormatArguments.of(R.string.alignment))
                resizableContext.imageStore.clearCache()
            }
            else -> return super.prepareDialog(activity, resizableContext, resizable, id)
        }
        return true
    }

    /**
     * The order must match the Parcel constructor: the size first, then the elements.
     */
    override fun writeExtra(dest: Parcel, flags: Int) {
        dest.writeParcelable(internalSize, flags)
        ElementGroup.writeElements(elements, dest, flags)
    }

    /**
     * Keeps this group's internalSize and replaces only the member list.
     */
    private fun withElements(elements: List<ElementHolder<ElementText>>) =
            ElementTextGroup(internalSize, elements)

    /**
     * Recolours every member of the given group to the picked colour, then updates the page and
     * clears the cache, like the toggles.
     */
    private fun changeColorOfAll(elementGroup: ElementTextGroup, resizableContext: PageElement, color: Int) {
        val editedElements = elementGroup.elements.map {
            it.withElement(it.element.withColor(color))
        }
        resizableContext.update(elementGroup.withElements(editedElements), null, null, FormatArguments.of(R.string.text_color_changed))
        resizableContext.imageStore.clearCache()
    }

    /**
     * The !! throws if no FloatSize is stored. The members are read back as ElementText.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable<FloatSize>(FloatSize::class.java.classLoader)!!,
            ElementGroup.readElements(parcel, ElementText::class.java)
    )

}
