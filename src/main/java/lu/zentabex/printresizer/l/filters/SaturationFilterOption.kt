/*
 * Lets the user pick a saturation level with a slider and watch it applied to the current element
 * before confirming. showDialog builds the dialog from a layout that holds a preview, a percentage
 * label and a seek bar. SeekBarListener reacts to each slider move by updating the label and
 * giving the preview a new SaturationFilter. On apply, the preview stops drawing and the callback
 * receives a filter built from the final slider position. Cancel stops the drawing without calling
 * the callback.
 */
package lu.zentabex.printresizer.l.filters

import android.content.Context
import android.view.LayoutInflater
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.element.ResizableElement
import lu.zentabex.printresizer.filter.ImageFilter
import lu.zentabex.printresizer.filter.SaturationFilter
import lu.zentabex.printresizer.context.PageContext
import lu.zentabex.printresizer.views.ResizablePreviewView

class SaturationFilterOption : Filter() {

    override fun showDialog(context: Context, pageContext: PageContext, resizableSupplier: () -> ResizableElement, callback: (ImageFilter?) -> Unit) {
        val builderAlert = AlertDialog.Builder(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.filter_saturation_alert, null, false)
        val preview = view.findViewById<ResizablePreviewView>(R.id.resizablePreview)
        preview.setPageContext(pageContext)

        val textView = view.findViewById<TextView>(R.id.percentageTextView)
        val seekBar = view.findViewById<SeekBar>(R.id.seekBar)

        builderAlert.setView(view)

        val resizable = resizableSupplier()

        // A maximum of 1000 gives steps of 0.1 percent, which matches the one-decimal label. The
        // starting progress equals the maximum, so the saturation starts at 1.0.
        seekBar.max = 1000
        seekBar.progress = seekBar.max

        preview.setResizable(resizable)
        // The label is set by hand because the listener is attached only afterwards and so misses
        // the initial progress. Until the user moves the slider, the preview has no filter set.
        textView.text = "100%"

        seekBar.setOnSeekBarChangeListener(SeekBarListener(textView, preview))

        builderAlert.setPositiveButton(R.string.apply) { dialog, which ->
            preview.stopDrawing()

            // The ratio is the chosen saturation; for example, progress 250 of 1000 gives 0.25.
            val saturation = seekBar.progress.toFloat() / seekBar.max.toFloat()
            callback(SaturationFilter(saturation))
            dialog.dismiss()
        }
        builderAlert.setNegativeButton(android.R.string.cancel) { dialog, which ->
            preview.stopDrawing()
            dialog.cancel()
        }
        builderAlert.create().show()
    }

    /**
     * The key is fixed, so every instance of this option has the same key.
     */
    override fun getKey(): String = "saturation"

    override fun getTitleRes(): Int = R.string.filter_saturation

    /**
     * Each slider change builds a fresh SaturationFilter for the preview, so the preview always
     * shows the current position.
     */
    class SeekBarListener(private val percentageView: TextView, private val previewView: ResizablePreviewView) : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // For example, progress 333 gives 0.333, and the label then reads "33.3%".
            val saturation = progress.toFloat() / seekBar.max.toFloat()
            // String.format uses the default locale, so the decimal separator may be a comma.
            percentageView.text = String.format("%.1f%%", saturation * 100f)
            previewView.setImageFilter(SaturationFilter(saturation))
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            //Not used
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            //Not used
        }
    }

}
