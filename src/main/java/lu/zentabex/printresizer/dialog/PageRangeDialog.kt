/*
 * Walks a list of image requests one dialog at a time, letting the user accept or skip each one
 * and, for requests whose extras ask for it, edit a page range first. PendingLoadables is the
 * cursor and result list shared across the chain. showDialog takes the next request and shows its
 * dialog; OK or Skip call showDialog again until the list is exhausted, and then the accepted
 * requests go to the callback. Page range edits are written straight into the request's own extras
 * map, so the accepted request carries the chosen range.
 */
package lu.zentabex.printresizer.dialog

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.exceptions.InvalidNumberingException
import lu.zentabex.printresizer.exceptions.InvalidPageRangeException
import lu.zentabex.printresizer.exceptions.PageOutOfBoundsException
import lu.zentabex.printresizer.loading.ImageRequest
import lu.zentabex.printresizer.model.PageRangeParser
import java.util.concurrent.atomic.AtomicReference

object PageRangeDialog {

    /**
     * Cursor over the input requests plus the accepted ones; next may only be called after hasNext
     * returned true.
     */
    private class PendingLoadables(private val inLoadables: List<ImageRequest>) {
        private var nextIndex = 0
        /**
         * Accepted requests in input order; skipped ones never enter.
         */
        val results = ArrayList<ImageRequest>(inLoadables.size)

        fun hasNext(): Boolean {
            return nextIndex < inLoadables.size
        }

        fun next(): ImageRequest {
            return inLoadables[nextIndex++]
        }
    }

    private fun getIntOrDefault(map: Map<String, Any>, key: String, defaultValue: Int): Int {
        // Only a value that is already an Int counts; a missing key or a value of any other type
        // yields the default.
        return when(val value = map[key]) {
            is Int -> value
            else -> defaultValue
        }
    }

    private fun getStringOrDefault(map: Map<String, Any>, key: String, defaultValue: String): String {
        return (map[key] as? String)?.toString() ?: defaultValue
    }

    private fun createPageRangeView(inflater: LayoutInflater, btnOk: AtomicReference<Button?>, currentExtras: MutableMap<String, Any>): View {
        val root = inflater.inflate(R.layout.loadable_interaction_pdf_pages, null)
        val pageCountTextView = root.findViewById<TextView>(R.id.pageCountTextView)
        val pageRangeEditText = root.findViewById<EditText>(R.id.pageRangeEditText)

        // Without an Int under "outPageCount" the maximum is 0.
        val maxPageCount = getIntOrDefault(currentExtras, "outPageCount", 0)
        val pageRange = getStringOrDefault(currentExtras, "inPage", "1")
        // Written back so the extras hold a range even if the user never edits the field.
        currentExtras["inPage"] = pageRange

        val ctx = inflater.context
        // Before any edit is parsed, the label shows 1 page of the maximum.
        pageCountTextView.text = ctx.getString(R.string.page_count, 1, maxPageCount)
        pageRangeEditText.setText(pageRange)

        pageRangeEditText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // On success the block returns early; each catch instead yields a message string
                // that falls through to the error display below.
                val parsedPages = try {
                    val pageRangeText = pageRangeEditText.text.toString()
                    val parsedPages = PageRangeParser.parse(pageRangeText, maxPage = maxPageCount)
                    // Only text that parses is stored, so after an invalid edit the extras keep
                    // the last valid range.
                    currentExtras["inPage"] = pageRangeEditText.text.toString()
                    pageCountTextView.text = ctx.getString(R.string.page_count, parsedPages.size, maxPageCount)
                    pageCountTextView.setTextColor(ctx.resources.getColor(R.color.defaultTextValue))
                    // The reference is empty until the dialog is shown, so edits made before that
                    // change only the label.
                    btnOk.get()?.isEnabled = true
                    return
                } catch (e: InvalidNumberingException) {
                    ctx.getString(R.string.numbering_starts_at_n, e.start)
                } catch (e: InvalidPageRangeException) {
                    ctx.getString(R.string.invalid_page_range, e.rangeStr)
                } catch (e: PageOutOfBoundsException) {
                    ctx.getString(R.string.page_out_of_bounds, e.page, e.maximum)
                } catch (t: Throwable) {
                    ctx.getString(R.string.unexpected_error)
                }

                // Here parsedPages holds the error message, which is shown in the error colour
                // while OK stays disabled until the text parses again.
                pageCountTextView.text = parsedPages
                pageCountTextView.setTextColor(ctx.resources.getColor(R.color.colorError))
                btnOk.get()?.isEnabled = false
            }
        })

        return root
    }

    private fun showDialog(context: Context, state: PendingLoadables, callback: (List<ImageRequest>) -> Unit) {
        // Base case: once every request has been seen, the accepted ones go to the callback.
        if(!state.hasNext()) {
            callback(state.results)
            return
        }

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.interaction_required)

        val loadableUri = state.next()

        val extras = loadableUri.extras
        // Compared with the Int 1 below; a missing entry or any other value or type gets the plain
        // view.
        val interaction = extras?.get("outInteraction")

        // Filled by the show listener; only the page range view uses it to toggle OK.
        val okButtonRef = AtomicReference<Button?>()

        // Interaction type 1 lets the user pick a page range
        val view = if(extras == null || interaction != 1) {
            inflater.inflate(R.layout.loadable_interaction_none, null)
        } else {
            createPageRangeView(inflater, okButtonRef, extras)
        }

        builder.setView(view)

        // Skip moves on to the next request without adding this one.
        builder.setNeutralButton(R.string.skip) { dialog, _ ->
            showDialog(context, state, callback)
            dialog.dismiss()
        }
        // Cancel ends the chain, and the callback is not called for it.
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }
        // The request is added with whatever range its extras now hold, and then the next dialog
        // opens.
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            state.results.add(loadableUri)
            showDialog(context, state, callback)
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.setOnShowListener {
            if(it is AlertDialog) {
                okButtonRef.set(it.getButton(AlertDialog.BUTTON_POSITIVE))
            }
        }
        dialog.show()
    }

    fun show(context: Context, loadables: List<ImageRequest>, callback: (List<ImageRequest>) -> Unit) {
        // An empty list calls back at once with an empty result and shows no dialog.
        showDialog(context, PendingLoadables(loadables), callback)
    }

}
