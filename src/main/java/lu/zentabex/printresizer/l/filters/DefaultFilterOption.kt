/*
 * Offers one fixed image filter as a choice, with a confirmation dialog that previews the current
 * element with that filter applied. The constructor fixes the key, title resource and preview flag
 * that the Filter overrides return. showDialog inflates a preview view, gives it the page context,
 * the element from the supplier and the filter. On apply it stops the preview from drawing and
 * then passes the filter to the callback. Cancel stops the drawing and closes the dialog without
 * calling the callback.
 */
package lu.zentabex.printresizer.l.filters

import android.content.Context
import android.view.LayoutInflater
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.element.ResizableElement
import lu.zentabex.printresizer.extensions.cancelQuietly
import lu.zentabex.printresizer.extensions.dismissQuietly
import lu.zentabex.printresizer.filter.ImageFilter
import lu.zentabex.printresizer.context.PageContext
import lu.zentabex.printresizer.views.ResizablePreviewView

class DefaultFilterOption @JvmOverloads constructor(private val id: String, private val imageFilter: ImageFilter, @param:StringRes @field:StringRes @get:StringRes
                          private val titleRes: Int, private val previewable: Boolean = true) : Filter() {

    override fun getKey(): String = id
    override fun getTitleRes(): Int = titleRes
    override fun isPreviewable(): Boolean = previewable

    override fun showDialog(context: Context, pageContext: PageContext, resizableSupplier: () -> ResizableElement, callback: (ImageFilter?) -> Unit) {
        val builderAlert = AlertDialog.Builder(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout's root must itself be a ResizablePreviewView, or this cast throws.
        val view = inflater.inflate(R.layout.filter_default_preview, null, false) as ResizablePreviewView

        view.setPageContext(pageContext)
        builderAlert.setView(view)

        // The supplier is called once per dialog, so the preview keeps that element even if the
        // supplier would later return another one.
        view.setResizable(resizableSupplier())
        view.setImageFilter(imageFilter)

        // Drawing is stopped before the callback runs, so the preview no longer renders once the
        // filter is handed on.
        builderAlert.setPositiveButton(R.string.apply) { dialog, which ->
            view.stopDrawing()
            callback(imageFilter)
            dialog.dismissQuietly()
        }
        builderAlert.setNegativeButton(android.R.string.cancel) { dialog, which ->
            view.stopDrawing()
            dialog.cancelQuietly()
        }
        builderAlert.create().show()
    }

}
