/*
 * Shows the host activity's paper and print settings as a list and changes them when an entry is
 * tapped. Each entry reads its text or switch state from the activity's project and settings at
 * the moment it is drawn, so the fragment calls notifyDataSetChanged after any change to redraw
 * the list. A tap runs onOptionSelected, which toggles a flag, opens a picker dialog, or swaps in
 * a PaperFormatFragment. That fragment's choice comes back through EventBus to
 * onPaperFormatSelected. Registration lasts from onCreate to onDestroy, so events still arrive
 * while this fragment sits on the back stack without a view.
 */
package lu.zentabex.printresizer.resize

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.adapter.SettingsAdapter
import lu.zentabex.printresizer.adapter.SettingsAdapter.SwitchEntry
import lu.zentabex.printresizer.adapter.SettingsAdapter.TextEntry
import lu.zentabex.printresizer.dialog.DialogHelper
import lu.zentabex.printresizer.events.PaperFormatSelectedEvent
import lu.zentabex.printresizer.extensions.resizeActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PaperSettingsFragment : Fragment() {
    /**
     * The adapter is assigned in onCreateView. The click handler and the dialog callbacks rely on
     * it being set there.
     */
    private lateinit var adapter: SettingsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fullscreen_listview, container, false)
        val listView = root.findViewById<ListView>(R.id.listView)

        val context = requireContext()

        // The value stays -1 when no argument carries a highlight. It is then handed to
        // setSelectedValue.
        var highlight = -1
        arguments?.let { args ->
            highlight = args.getInt("hghlght", highlight)
        }

        // Every getter reads resizeActivity each time it is evaluated, so a redraw shows the
        // current state without rebuilding the entries.
        val entries = mutableListOf<SettingsAdapter.SettingsEntry>(
                object : TextEntry(R.id.paper_option_format, R.string.paper_format) {
                    override val text: String
                        get() {
                            val paper = resizeActivity.project.paper
                            val pm = context.packageManager
                            val paperLabel = paper.getLabel(pm)
                            // For example, xFactor 2 and yFactor 1 give "2x1 " followed by the
                            // label. Factors of 1 and 1 give the label alone.
                            return if (paper.xFactor > 1 || paper.yFactor > 1) "${paper.xFactor}x${paper.yFactor} $paperLabel" else paperLabel
                        }
                },
                object : TextEntry(R.id.paper_option_unit, R.string.unit_system) {
                    override val text: String
                        get() = context.getString(resizeActivity.settings.unit.nameRes)
                },
                object : SwitchEntry(R.id.paper_option_landscape, R.string.landscape) {
                    override val isChecked: Boolean
                        get() = resizeActivity.project.paper.isLandscape
                },
                object : SwitchEntry(R.id.paper_option_lock_boundaries, R.string.lock_boundaries) {
                    override val isChecked: Boolean
                        get() = resizeActivity.project.paper.applyFactors
                },
                object : SwitchEntry(R.id.paper_option_limit_dimensions, R.string.limit_displ_dimen) {
                    override val isChecked: Boolean
                        get() = resizeActivity.settings.isDisplayDimensionLimited

                },
                object : TextEntry(R.id.setting_print_quality, R.string.print_quality) {
                    override val text: String
                        get() {
                            val ppi = resizeActivity.settings.pixelsPerInch
                            // Any value of zero or below shows the automatic text. A value of 300
                            // is formatted into the pixels_per_inch string.
                            return if (ppi <= 0) context.getString(R.string.automatic) else context.getString(R.string.pixels_per_inch, ppi)
                        }
                }
        )

        // The multi-page switch appears only on API level 21 exactly. Every other version shows
        // the page-switch-icon switch instead, so the list holds one of the two but never both.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            entries.add(object : SwitchEntry(R.id.setting_multi_page_support, R.string.multi_page_support) {
                override val isChecked: Boolean
                    get() = resizeActivity.settings.isMultipageEnabled
            })
        } else {
            entries.add(object : SwitchEntry(R.id.setting_show_page_switch_icon, R.string.setting_show_page_switcher_icon) {
                override val isChecked: Boolean
                    get() = resizeActivity.settings.isShowPageSwitchIcon
            })
        }

        adapter = SettingsAdapter(context, entries)
        // The highlight applies to the entry whose option id matches, or to none when it is -1.
        adapter.setSelectedValue(highlight)

        listView.adapter = adapter
        listView.setOnItemClickListener { parent, view, position, id -> onItemClicked(parent, view, position, id) }
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onPaperFormatSelected(event: PaperFormatSelectedEvent) {
        // Only events tagged with the key passed to PaperFormatFragment.newInstance below are
        // handled; events for other requests are ignored.
        if (event.reqKey == "opt_sel_paper_format") {
            resizeActivity.setPaper(event.paper)
        }
    }

    private fun onItemClicked(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The entry's value is the option id that the when block in onOptionSelected dispatches
        // on.
        val entry = adapter.getEntry(position)
        onOptionSelected(adapter, entry.value)
        // This redraw covers the changes made synchronously. The dialog callbacks redraw again,
        // because their answers arrive after this line has already run.
        adapter.notifyDataSetChanged()
    }

    private fun onOptionSelected(settingsAdapter: SettingsAdapter, optionId: Int) {
        val activity = resizeActivity
        val settings = activity.settings
        val project = activity.project
        val paper = project.paper

        when (optionId) {
            R.id.paper_option_format -> {
                // When the fragment manager is null, as happens when the fragment is detached, the
                // tap does nothing.
                val fragmentManager = fragmentManager
                if (fragmentManager != null) {
                    val transaction = fragmentManager.beginTransaction()
                    transaction.setCustomAnimations(
                            R.anim.slide_in,
                            R.anim.fade_out,
                            R.anim.fade_in,
                            R.anim.slide_out)
                    transaction.replace(R.id.rootContainer, PaperFormatFragment.newInstance("opt_sel_paper_format", paper))
                    // Adding to the back stack lets back return to this list, and the last two
                    // animations play on that pop.
                    transaction.addToBackStack("resize_stack")
                    transaction.setBreadCrumbTitle(R.string.paper_format)
                    transaction.commit()
                }
            }
            // Landscape is toggled by building the rotated paper and setting it on the project
            // with the activity's imageStore. A format change instead goes through
            // activity.setPaper.
            R.id.paper_option_landscape -> project.setPaper(if (paper.isLandscape) paper.toPortrait() else paper.toLandscape(), activity.imageStore)
            R.id.paper_option_limit_dimensions -> settings.isDisplayDimensionLimited = !settings.isDisplayDimensionLimited
            R.id.paper_option_lock_boundaries -> activity.toggleBoundariesLock()
            R.id.paper_option_unit -> DialogHelper.INSTANCE.showUnitSystemPicker(activity, settings.unit) { unit ->
                settings.unit = unit
                settingsAdapter.notifyDataSetChanged()
            }
            // Turning multi-page support off takes effect at once. Turning it on first needs the
            // user to confirm a warning, and a refusal leaves it off.
            R.id.setting_multi_page_support -> if (settings.isMultipageEnabled) {
                settings.isMultipageEnabled = false
            } else {
                DialogHelper.INSTANCE.askConfirmation(activity, R.string.multi_page_support_lollipop_warning) { confirmed ->
                    if (confirmed) {
                        settings.isMultipageEnabled = true
                        settingsAdapter.notifyDataSetChanged()
                    }
                }
            }
            R.id.setting_print_quality -> showPrintQualityDialog()
            R.id.setting_show_page_switch_icon -> settings.isShowPageSwitchIcon = !settings.isShowPageSwitchIcon
        }
    }

    private fun showPrintQualityDialog() {
        val activity = resizeActivity
        val settings = activity.settings
        // Here -1 stands for automatic, which matches the check for zero or below in the
        // print-quality entry.
        val values = arrayOf(-1, 100, 150, 200, 250, 300)
        var selectedIndex = -1
        val strings = values
                .map { ppi ->
                    if (ppi == -1)
                        activity.getString(R.string.automatic)
                    else
                        activity.getString(R.string.pixels_per_inch, ppi)
                }
                .toTypedArray()
        val current = settings.pixelsPerInch

        // A stored value missing from this list, such as 120, leaves selectedIndex at -1.
        for (i in values.indices) {
            if (values[i] == current) {
                selectedIndex = i
                break
            }
        }
        DialogHelper.INSTANCE.showChoice(activity, R.string.print_quality, strings, selectedIndex) { which ->
            settings.pixelsPerInch = values[which]
            adapter.notifyDataSetChanged()
        }
    }

    companion object {

        /**
         * A null highlight leaves the key out of the arguments, so onCreateView falls back to -1.
         */
        fun newInstance(@IdRes highlight: Int?): PaperSettingsFragment {
            val fragment = PaperSettingsFragment()
            val args = Bundle()
            if (highlight != null) {
                args.putInt("hghlght", highlight)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
