/*
 * Base for an element made of child elements, each placed by position and size inside the group's
 * own internalSize coordinate space. Drawing, measuring and ungrouping each compute one factor,
 * the smaller of the width and height ratios between the target and internalSize, so children
 * scale together and keep the group's aspect ratio. The companion writes children to a Parcel as a
 * count followed by element, position and size triples, and reads them back in that order,
 * skipping children of the wrong type. Groups refuse rotation, flipping and manual resizing.
 */
package lu.zentabex.printresizer.element

import android.app.Activity
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.os.Parcel
import org.slf4j.LoggerFactory
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.adapter.IconWithTextAdapter
import lu.zentabex.printresizer.arguments.FormatArguments
import lu.zentabex.printresizer.context.ImageStore
import lu.zentabex.printresizer.context.PageElement
import lu.zentabex.printresizer.layout.Orientation
import lu.zentabex.printresizer.layout.RenderTarget
import lu.zentabex.printresizer.model.FloatSize
import lu.zentabex.printresizer.model.TypedUuid
import lu.zentabex.printresizer.undo.UndoableAction

abstract class ElementGroup<T : Element>(
        private val internalSize: FloatSize,
        private val elements: List<ElementHolder<T>>) : Element() {

    companion object {
        private val LOG = LoggerFactory.getLogger(ElementGroup::class.java)

        private fun <E : Element> readElement(parcel: Parcel, baseClass: Class<E>): ElementHolder<E> {
            // A null entry makes these reads throw a NullPointerException, which readElements does
            // not catch.
            val element = parcel.readParcelable<Element>(Element::class.java.classLoader)!!
            val position = parcel.readParcelable<PointF>(PointF::class.java.classLoader)!!
            val size = parcel.readParcelable<FloatSize>(FloatSize::class.java.classLoader)!!

            // A child whose class does not extend baseClass throws here. readElements logs and
            // skips that child; its three values have already been read, so the next child still
            // starts at the right place.
            if(!baseClass.isAssignableFrom(element.javaClass)) {
                throw IllegalStateException("Expected element with base type $baseClass, got ${element.javaClass}")
            }

            return ElementHolder(element as E, position, size)
        }

        fun <E : Element> readElements(parcel: Parcel, elementClass: Class<E>): List<ElementHolder<E>> {
            val count = parcel.readInt()

            val list = ArrayList<ElementHolder<E>>(count)
            // Guarding the do-while means a zero or negative count reads nothing and returns an
            // empty list.
            if(count > 0) {
                var i = 0
                do {
                    i++
                    try {
                        val loadedElement = readElement(parcel, elementClass)
                        list.add(loadedElement)
                    } catch (e: IllegalStateException) {
                        LOG.warn("Could not load element", e)
                    }
                } while (i < count)
            }

            return list
        }

        private fun writeElement(holder: ElementHolder<out Element>, dest: Parcel, flags: Int) {
            dest.writeParcelable(holder.element, flags)
            dest.writeParcelable(holder.position, flags)
            dest.writeParcelable(holder.size, flags)
        }

        fun writeElements(elements: List<ElementHolder<out Element>>, dest: Parcel, flags: Int) {
            // Order must match readElements: the count first, then element, position and size for
            // each child.
            dest.writeInt(elements.size)

            elements.forEach {
                writeElement(it, dest, flags)
            }
        }
    }

    /**
     * Immutable; the with methods return copies that change one field.
     */
    data class ElementHolder<T>(val element: T, val position: PointF, val size: FloatSize) {
        fun withElement(other: T) = ElementHolder(other, position, size)

        fun withPosition(other: PointF) = ElementHolder(element, other, size)
    }

    override fun collectItems(list: MutableList<IconWithTextAdapter.Entry>) {
        super.collectItems(list)
        list.add(IconWithTextAdapter.Entry(R.id.item_unlink, R.drawable.ic_unlink, R.string.ungroup))
    }

    override fun hasResource(resourceId: TypedUuid): Boolean {
        return elements.any { it.element.hasResource(resourceId) }
    }

    override fun draw(canvas: Canvas, dst: RectF, context: PageElement, drawContext: RenderTarget) {
        // For example, an internalSize of 100×50 and a dst of 300×300 give factors of 3 and 6. The
        // factor is 3, so the children fill 300×150 at the top-left of dst.
        val factor = Math.min(dst.width() / internalSize.width, dst.height() / internalSize.height)

        // The restore in finally undoes the translation even if a child's draw throws, so later
        // elements are not shifted.
        canvas.save()

        try {
            canvas.translate(dst.left, dst.top)
            elements.forEach {
                val left = it.position.x * factor
                val top = it.position.y * factor
                val rectF = RectF(
                        left,
                        top,
                        left + it.size.width * factor,
                        top + it.size.height * factor)
                it.element.draw(canvas, rectF, context, drawContext)
            }
        } finally {
            canvas.restore()
        }
    }

    override fun measure(projectContext: ImageStore, width: Float, height: Float): Long {
        val factor = Math.min(width / internalSize.width, height / internalSize.height)
        // Each child is measured at its scaled size, and the children's values are summed.
        return elements.sumOf {
            it.element.measure(projectContext,
                    it.size.width * factor,
                    it.size.height * factor)
        }
    }

    override fun prepareDialog(activity: Activity, context: PageElement, resizable: ResizableElement, itemId: Int): Boolean {
        if(itemId == R.id.item_unlink) {
            val imageStore = context.imageStore

            // Each child becomes a standalone page element at the group's position plus its scaled
            // offset, with its scaled size.
            val factor = Math.min(resizable.size.width / internalSize.width, resizable.size.height / internalSize.height)
            val linkedResizables = elements.map {
                context.pageContext.createElement(
                        it.element,
                        PointF(resizable.rawPosition.x + it.position.x * factor, resizable.rawPosition.y + it.position.y * factor),
                        FloatSize(it.size.width * factor, it.size.height * factor))
            }
            // The group is removed as a single undo step that records the group's state and the
            // state of every new child.
            context.removeSelf {
                UndoableAction(FormatArguments.of(R.string.ungrouped), listOf(
                        UndoableAction.Entry(1, context.pageContext.pageId, resizable.elementId, resizable.state),
                        *linkedResizables.map { resizable ->
                            UndoableAction.Entry(0, context.pageContext.pageId, resizable.elementId, resizable.state)
                        }.toTypedArray()))
            }
            imageStore.clearCache()
            return true
        } else {
            return super.prepareDialog(activity, context, resizable, itemId)
        }
    }

    /**
     * Groups report that they cannot rotate or flip, whether or not a page element is given.
     */
    override fun rotate(angle: Int, context: PageElement?) = false

    override fun flip(axis: Orientation, context: PageElement?) = false

    override fun canResizeManually() = false

}
