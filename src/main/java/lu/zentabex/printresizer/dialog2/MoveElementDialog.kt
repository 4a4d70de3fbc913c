/*
 * Shows a dialog where the user picks one of nine anchor positions for an element, enters margins
 * in the app's current unit, and sends the result to the hosting ResizeActivity. newInstance
 * stores the element and page ids in the fragment arguments. createDialogView builds the spinner
 * and inputs, so it must run before the anchor or margins getters are read. Spinner selections
 * call updateInputs to show only the relevant fields. The Move button then reads the anchor,
 * margins, checkbox and ids together and passes them to applyMargins. The entry ids 0 to 8 link
 * the spinner, updateInputs, anchor and margins.
 */
package lu.zentabex.printresizer.dialog2

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.activities.ResizeActivity
import lu.zentabex.printresizer.adapter.IconWithTextAdapter
import lu.zentabex.printresizer.extensions.resizeActivity
import lu.zentabex.printresizer.layout.Anchor
import lu.zentabex.printresizer.model.FloatRect
import lu.zentabex.printresizer.model.TypedUuid
import lu.zentabex.printresizer.units.Unit
import lu.zentabex.printresizer.views.SizeInput

class MoveElementDialog: BaseAlertDialogFragment() {

    companion object {
        /**
         * The ids are stored under "resizableId" and "pageId", and onMoveConfirmed reads them back
         * with !!. A dialog built without these arguments therefore throws when the user confirms.
         */
        fun newInstance(resizableId: TypedUuid, pageId: TypedUuid): MoveElementDialog{
            val dialog = MoveElementDialog()
            val args = Bundle()
            args.putParcelable("resizableId", resizableId)
            args.putParcelable("pageId", pageId)
            dialog.arguments = args
            return dialog
        }
    }

    /**
     * These views and the adapter are assigned only in createDialogView. Reading anchor or margins
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var spinner: Spinner
    private lateinit var inputHorizontal: SizeInput
    private lateinit var inputVertical: SizeInput
    private lateinit var checkBoxFitToPage: CheckBox

    // Guards against re-entrant selection callbacks
    private var updating = false

    private lateinit var adapter: IconWithTextAdapter

    /**
     * Slots are left, top, right, bottom: the horizontal value goes left for ids 1, 7 and 8 and
     * right for 3, 4 and 5, matching the input hints. For example, id 5 with 10 and 20 gives (0,
     * 0, toMils(10), toMils(20)).
     */
    private val margins: FloatRect get() {
        // With no selection, selectedItemPosition is negative, so the takeIf turns it into an
        // early return of an all-zero rect. The id comes from the adapter entry rather than the
        // raw position.
        return when(spinner.selectedItemPosition.takeIf { it >= 0 }?.let{ adapter.getEntry(it).id } ?: return FloatRect(0f, 0f, 0f, 0f)){
            1 -> FloatRect(toMils(inputHorizontal.sizeWithUnit), toMils(inputVertical.sizeWithUnit), 0f, 0f)
            2 -> FloatRect(0f, toMils(inputVertical.sizeWithUnit), 0f, 0f)
            3 -> FloatRect(0f, toMils(inputVertical.sizeWithUnit), toMils(inputHorizontal.sizeWithUnit), 0f)
            4 -> FloatRect(0f, 0f, toMils(inputHorizontal.sizeWithUnit), 0f)
            5 -> FloatRect(0f, 0f, toMils(inputHorizontal.sizeWithUnit), toMils(inputVertical.sizeWithUnit))
            6 -> FloatRect(0f, 0f, 0f, toMils(inputVertical.sizeWithUnit))
            7 -> FloatRect(toMils(inputHorizontal.sizeWithUnit), 0f, 0f, toMils(inputVertical.sizeWithUnit))
            8 -> FloatRect(toMils(inputHorizontal.sizeWithUnit), 0f, 0f, 0f)
            else -> FloatRect(0f, 0f, 0f, 0f)
        }
    }

    /**
     * The value pair is (amount, unit). It is converted with the activity's configured unit, so
     * this only works when the dialog is hosted by a ResizeActivity. A null value gives 0, so that
     * side gets no margin.
     */
    private fun toMils(value: Pair<Float, Unit>?): Float
    {
        if(value == null) return 0f
        return (activity as ResizeActivity).settings.unit.toMils(value.second, value.first)
    }

    /**
     * Uses the same lookup as margins. No selection or id 0 gives CENTER. For example, id 4 gives
     * RIGHT, and margins then fills only the right slot.
     */
    private val anchor: Anchor get() {
        return when(spinner.selectedItemPosition.takeIf { it >= 0 }?.let{ adapter.getEntry(it).id } ?: return Anchor.CENTER){
            1 -> Anchor.TOP_LEFT
            2 -> Anchor.TOP
            3 -> Anchor.TOP_RIGHT
            4 -> Anchor.RIGHT
            5 -> Anchor.BOTTOM_RIGHT
            6 -> Anchor.BOTTOM
            7 -> Anchor.BOTTOM_LEFT
            8 -> Anchor.LEFT
            else -> Anchor.CENTER
        }
    }

    /**
     * The horizontal field shows only for ids with a left or right part (1, 3, 4, 5, 7, 8), and
     * the vertical field only for ids with a top or bottom part. Hints change only for the fields
     * that become visible. For example, id 4 shows just the horizontal field with the right-margin
     * hint, while id 0 hides both fields and shows the fit-to-page checkbox.
     */
    private fun updateInputs(id: Int)
    {
        val positionAllowsHorizontalInput = id == 1 || id == 8 || id == 7 || id == 3 || id == 4 || id == 5
        val positionAllowsVerticalInput = id == 1 || id == 2 || id == 3 || id == 7 || id == 6 || id == 5
        inputHorizontal.visibility = if(positionAllowsHorizontalInput) View.VISIBLE else View.GONE
        inputVertical.visibility = if(positionAllowsVerticalInput) View.VISIBLE else View.GONE
        when(id){
            1, 7, 8 -> inputHorizontal.hint = getString(R.string.margin_left)
            3, 4, 5 -> inputHorizontal.hint = getString(R.string.margin_right)
            else -> {}
        }
        when(id){
            1, 2, 3 -> inputVertical.hint = getString(R.string.margin_top)
            5, 6, 7 -> inputVertical.hint = getString(R.string.margin_bottom)
            else -> {}
        }
        // Hiding the checkbox does not clear it. onMoveConfirmed reads isChecked whatever is
        // selected.
        checkBoxFitToPage.visibility = if(id == 0) View.VISIBLE else View.GONE
    }

    override fun createDialogBuilder(savedInstanceState: Bundle?): AlertDialog.Builder
    {
        return super.createDialogBuilder(savedInstanceState).also {
            it.setTitle(R.string.move_element)
            // Both buttons go through method references, so the confirm logic runs in
            // onMoveConfirmed with the dialog's current values.
            it.setPositiveButton(R.string.move, this::onMoveConfirmed)
            it.setNegativeButton(android.R.string.cancel, this::onMoveCancelled)
        }
    }

    override fun createDialogView(inflater: LayoutInflater, savedInstanceState: Bundle?): View
    {
        // Each entry id equals its list position. The ids, not the positions, drive updateInputs,
        // anchor and margins.
        val adapterData = listOf(
            IconWithTextAdapter.Entry(0, R.drawable.ic_move_center, R.string.centered),
            IconWithTextAdapter.Entry(1, R.drawable.ic_move_top_left, R.string.top_left),
            IconWithTextAdapter.Entry(2, R.drawable.ic_move_top_center, R.string.top_centered),
            IconWithTextAdapter.Entry(3, R.drawable.ic_move_top_right, R.string.top_right),
            IconWithTextAdapter.Entry(4, R.drawable.ic_move_center_right, R.string.centered_right),
            IconWithTextAdapter.Entry(5, R.drawable.ic_move_bottom_right, R.string.bottom_right),
            IconWithTextAdapter.Entry(6, R.drawable.ic_move_bottom_center, R.string.bottom_centered),
            IconWithTextAdapter.Entry(7, R.drawable.ic_move_bottom_left, R.string.bottom_left),
            IconWithTextAdapter.Entry(8, R.drawable.ic_move_center_left, R.string.centered_left)
        )
        adapter = IconWithTextAdapter(requireContext(), adapterData)
        val view = inflater.inflate(R.layout.alert_move_element, null)
        spinner = view.findViewById(R.id.positionSpinner)
        spinner.adapter = adapter
        inputVertical = view.findViewById(R.id.sizeInputVertical)
        inputHorizontal = view.findViewById(R.id.sizeInputHorizontal)
        (activity as ResizeActivity).let {
            // The inputs use the user's configured unit for entry. toMils later converts the
            // entered pair back to mils.
            inputVertical.setUnitConverter(it.settings.unit, null)
            inputHorizontal.setUnitConverter(it.settings.unit, null)
        }
        checkBoxFitToPage = view.findViewById(R.id.checkBoxFitToPage)

        // The spinner starts on the centered entry, id 0.
        spinner.setSelection(0)

        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                itemView: View?,
                position: Int,
                itemId: Long
            ) {
                if(updating) return
                updating = true
                // The position is mapped to its entry id before the visibility of the inputs is
                // updated.
                updateInputs(adapter.getEntry(position).id)
                updating = false
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        return view
    }

    private fun onMoveConfirmed(di: DialogInterface, i: Int)
    {
        val activity = resizeActivity
        // Anchor and margins are evaluated here, at click time, from the current spinner and field
        // values.
        activity.applyMargins(anchor, margins, checkBoxFitToPage.isChecked, arguments?.getParcelable("resizableId")!!, arguments?.getParcelable("pageId")!!)
        di.dismiss()
    }

    private fun onMoveCancelled(di: DialogInterface, i: Int)
    {
        // Calling cancel rather than dismiss also triggers the dialog's cancel handling.
        di.cancel()
    }

}
