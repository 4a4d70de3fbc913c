/*
 * Lets the user pick a paper format and how many pages across and down the output spans, and
 * reports each change by posting a PaperFormatSelectedEvent tagged with the request key. The
 * current Paper comes from the saved state or the arguments, and each choice replaces it with an
 * updated copy. onCreateView fills a size spinner from MediaSizeRegistry, sets up two factor
 * spinners and wires a custom-size button. The button's path runs through showCustomSizeDialog,
 * setupConfirmButton and onConfirmClicked. Its callback rebuilds the size list that the spinner
 * listener reads through a shared Ref, and pauses that listener with a shared flag.
 */
package lu.zentabex.printresizer.resize

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.print.PrintAttributes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Ref
import kotlin.math.max
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.adapter.MediaSizeAdapter
import lu.zentabex.printresizer.adapter.NumberRangeAdapter
import lu.zentabex.printresizer.dialog.DialogHelper
import lu.zentabex.printresizer.dialog.ManualResizeDialog
import lu.zentabex.printresizer.events.PaperFormatSelectedEvent
import lu.zentabex.printresizer.extensions.resizeActivity
import lu.zentabex.printresizer.model.LayoutUtils
import lu.zentabex.printresizer.model.MediaSizeRegistry
import lu.zentabex.printresizer.model.Paper
import lu.zentabex.printresizer.units.Unit
import lu.zentabex.printresizer.units.UnitSystem
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.atomic.AtomicBoolean

class PaperFormatFragment : Fragment() {

    companion object{

        /**
         * The request key is copied into every event this fragment posts, so the receiver can
         * match events to its request; the Paper sets the starting selection.
         */
        fun newInstance(reqKey: String, paper: Paper): PaperFormatFragment {
            return PaperFormatFragment().apply {
                arguments = Bundle().apply {
                    putString("req_key", reqKey)
                    putParcelable("paper", paper)
                }
            }
        }

        /**
         * Runs from the dialog's show listener, because the positive button exists only once the
         * dialog is shown; replacing its click listener stops the click from dismissing the dialog
         * on its own.
         */
        private fun setupConfirmButton(model: ManualResizeDialog.ManualResizeHolder, unitConverter: UnitSystem, context: Context, callback: (PrintAttributes.MediaSize) -> kotlin.Unit, di: DialogInterface) {
            val button = (di as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                onConfirmClicked(model, unitConverter, context, callback, di, it)
            }
        }

        private fun onConfirmClicked(model: ManualResizeDialog.ManualResizeHolder, unitConverter: UnitSystem, context: Context, callback: (PrintAttributes.MediaSize) -> kotlin.Unit, di: DialogInterface, view: View) {
            // With no size in the holder the method returns before the callback and the dismiss,
            // so the dialog stays open. Width and height each carry their own unit and are
            // converted to mils separately.
            val (w, h, wu, hu) = model.size?: return
            val finalWidth = unitConverter.toMils(wu, w)
            val finalHeight = unitConverter.toMils(hu, h)
            val id = MediaSizeRegistry.customId(finalWidth, finalHeight)
            // The callback gets the new size before the dialog is dismissed, and the custom-format
            // warning is shown after that.
            callback(PrintAttributes.MediaSize(id, context.getString(R.string.custom), LayoutUtils.INSTANCE.roundUpToInt(finalWidth), LayoutUtils.INSTANCE.roundUpToInt (finalHeight)))
            di.dismiss()
            DialogHelper.INSTANCE.showFormatted(context, R.string.custom_paper_format_warning)
        }

        private fun onCancelClicked(di: DialogInterface, i: Int) {
            di.cancel()
        }

        /**
         * Opens the size dialog prefilled with the current paper size, each dimension split by the
         * user's unit system into a unit and a value. On confirm, the paper takes the new size and
         * the event is posted. The spinner list is then rebuilt as the registry order with the
         * custom size at the end, whose index equals the registry size (with 12 registry entries
         * it sits at 12). Rebuilding from the registry drops any custom entry added earlier.
         */
        private fun onCustomButtonClicked(fragment: PaperFormatFragment, context: Context, ignoreSelectionChanges: AtomicBoolean, mediaSizes: Ref.ObjectRef<List<PrintAttributes.MediaSize>>, adapter: MediaSizeAdapter, spinner: Spinner, view: View) {
            val unitSystem = fragment.resizeActivity.settings.unit
            with(fragment.paperSize) {
                val (widthUnit, width) = unitSystem.normalize(widthMils.toFloat())
                val (heightUnit, height) = unitSystem.normalize(heightMils.toFloat())
                fragment.showCustomSizeDialog(context, unitSystem, width, widthUnit, height, heightUnit) { paperSize ->
                    fragment.paper = fragment.paper.withMediaSize(paperSize)
                    EventBus.getDefault().post(PaperFormatSelectedEvent(fragment.requestKey, fragment.paper))
                    // Keep the spinner listener from reacting while the custom size is appended and selected
                    ignoreSelectionChanges.set(true)
                    try {
                        val orderedSizes = MediaSizeRegistry.orderedList
                        mediaSizes.element = orderedSizes.toMutableList().also {
                            it.add(paperSize)
                        }
                        adapter.setSizes(mediaSizes.element)
                        spinner.setSelection(orderedSizes.size)
                    }finally {
                        ignoreSelectionChanges.set(false)
                    }
                }
            }
        }

    }

    private lateinit var requestKey: String
    private lateinit var paper: Paper

    private val paperSize: PrintAttributes.MediaSize get() = paper.mediaSize

    /**
     * Width, height and their units may be null and are passed unchanged to prefill the holder.
     * The positive button gets a null listener here so that setupConfirmButton can attach the real
     * handler once the dialog is shown.
     */
    private fun showCustomSizeDialog(context: Context, unitSystem: UnitSystem, width: Float?, widthUnit: Unit?, height: Float?, heightUnit: Unit?, callback: (PrintAttributes.MediaSize) -> kotlin.Unit) {
        val holder = ManualResizeDialog.INSTANCE.createHolder(LayoutInflater.from(context), unitSystem, width, widthUnit, height, heightUnit)
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.paper_format)
        builder.setView(holder.root)
        builder.setNegativeButton(android.R.string.cancel, ::onCancelClicked)
        builder.setPositiveButton(android.R.string.ok, null)
        val dialog = builder.create()
        dialog.setOnShowListener {
            setupConfirmButton(holder, unitSystem, context, callback, it)
        }
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a request key the fragment still runs and uses this fallback key in its events.
        requestKey = arguments?.getString("req_key")?: "missingno"
        // The saved Paper takes priority over the argument, so choices made before recreation
        // survive; if neither is present the fragment throws.
        paper = savedInstanceState?.getParcelable<Paper>("paper")?: arguments?.getParcelable<Paper>(
            "paper"
        )?: throw IllegalStateException()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("paper", paper)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_paper_format, container, false)
        val context = requireContext()
        val spinner = root.findViewById<Spinner>(R.id.spinner)
        val multiplyPagesX = root.findViewById<Spinner>(R.id.multiplyPagesXSpinner)
        val multiplyPagesY = root.findViewById<Spinner>(R.id.multiplyPagesYSpinner)
        val imageButtonCustom = root.findViewById<ImageButton>(R.id.customButton)
        // The code treats spinner position p as factor p + 1, both in the listener and in the
        // initial selections below.
        multiplyPagesX.adapter = NumberRangeAdapter(inflater, 1, 5)
        multiplyPagesY.adapter = NumberRangeAdapter(inflater, 1, 5)

        // Held in a Ref so the custom-size callback can swap in a new list, which this spinner's
        // listener then reads.
        val mediaSizes: Ref.ObjectRef<List<PrintAttributes.MediaSize>> = Ref.ObjectRef()
        mediaSizes.element = MediaSizeRegistry.orderedList
        // Index of the entry whose id matches the paper's size id, or -1 when none matches.
        var selectedPosition = (mediaSizes.element.indices).firstOrNull {
            mediaSizes.element[it].id == paperSize.id
        } ?: -1
        // A paper size that is not in the registry is appended as an extra entry
        if(selectedPosition < 0) {
            selectedPosition = mediaSizes.element.size
            mediaSizes.element = mediaSizes.element.toMutableList().also {
                it.add(paperSize)
            }
        }

        // Shared with the custom-size callback, which sets it while it reprograms the spinner.
        val ignoreSelectionChanges = AtomicBoolean(false)
        val adapter = MediaSizeAdapter(mediaSizes.element, layoutInflater, context.packageManager, resizeActivity.settings.unit)
        spinner.adapter = adapter
        spinner.setSelection(selectedPosition)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The bounds check keeps lookups inside the current list, which grows when a
                // custom size is appended.
                if(ignoreSelectionChanges.get()) return
                if(position >= 0 && position < mediaSizes.element.size) {
                    val paperSize = mediaSizes.element[position]
                    paper = paper.withMediaSize(paperSize)
                    EventBus.getDefault().post(PaperFormatSelectedEvent(requestKey, paper))
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        val onPageMultiplyListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                // Only the spinner that fired supplies its new position; the other factor is read
                // from its current selection. Position 2 becomes factor 3.
                val xFactor = if (parent === multiplyPagesX) position else multiplyPagesX.selectedItemPosition
                val yFactor = if (parent === multiplyPagesY) position else multiplyPagesY.selectedItemPosition
                paper = paper.withFactors(
                    xFactor + 1,
                    yFactor + 1
                )
                EventBus.getDefault().post(PaperFormatSelectedEvent(requestKey, paper))
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
        // Restores the stored factors as positions, clamped at 0 so a factor below 1 selects the
        // first entry; a factor of 3 selects position 2.
        multiplyPagesX.setSelection(max(0, paper.xFactor - 1))
        multiplyPagesY.setSelection(max(0, paper.yFactor - 1))
        multiplyPagesX.onItemSelectedListener = onPageMultiplyListener
        multiplyPagesY.onItemSelectedListener = onPageMultiplyListener
        imageButtonCustom.setOnClickListener {
            onCustomButtonClicked(this, context, ignoreSelectionChanges, mediaSizes, adapter, spinner, it)
        }
        return root
    }


}
