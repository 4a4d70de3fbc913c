/*
 * Shows a size editor prefilled with an element's current size and, on OK, converts the entered
 * width and height to mils and resizes the element within its page element. The OK click handler
 * is set after the dialog is shown, so input that yields no size leaves the dialog open.
 */
package lu.zentabex.printresizer.dialog

import android.content.Context
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.element.ResizableElement
import lu.zentabex.printresizer.context.PageElement
import lu.zentabex.printresizer.units.UnitSystem

object ResizeDialog {

    fun show(context: Context, resizableContext: PageElement, unitConverter: UnitSystem, resizable: ResizableElement) {
        val size = resizable.getSize()
        // Each dimension is normalized through the unit system, and the pair's parts are passed to
        // the holder in second, first order.
        val width = unitConverter.normalize(size.width)
        val height = unitConverter.normalize(size.height)
        val model = ManualResizeDialog.INSTANCE.createHolder(LayoutInflater.from(context), unitConverter, width.second, width.first, height.second, height.first)

        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.modify_size)
        builder.setView(model.root)
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }
        builder.setPositiveButton(android.R.string.ok, null)

        val dialog = builder.create()
        dialog.setOnShowListener {
            it as AlertDialog
            it.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view ->
                val size = model.size ?: return@setOnClickListener
                val widthMils = unitConverter.toMils(size.widthUnit, size.width)
                val heightMils = unitConverter.toMils(size.heightUnit, size.height)

                // The dialog closes before resize runs.
                dialog.dismiss()

                resizable.resize(widthMils, heightMils, resizableContext)
            }
        }
        dialog.show()
    }

}
