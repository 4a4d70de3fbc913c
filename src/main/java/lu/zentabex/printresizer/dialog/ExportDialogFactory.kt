/*
 * Builds a paged export dialog that walks the user through picking a file format, a quality level
 * for lossy formats, and whether to save the result to a file or share it. ExportOptionsAdapter
 * holds these choices as mutable state. It rebuilds its pages whenever the format changes, because
 * lossy formats add a quality page. createExportDialog wires the adapter to a ViewPager and takes
 * over the positive button, so that the button advances one page at a time and, on the last page,
 * passes the collected choices to the ExportListener and dismisses the dialog.
 */
package lu.zentabex.printresizer.dialog

import android.app.AlertDialog
import android.app.Service
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.adapter.SingleChoiceAdapter
import lu.zentabex.printresizer.adapter.ViewPagerAdapter

object ExportDialogFactory {

    /**
     * Receives the final choices: quality is the seek bar value from 0 to 100, and shared is true
     * when the share row was picked.
     */
    interface ExportListener {
        fun onExport(format: ExportFormat, quality: Int, shared: Boolean)
    }

    /**
     * Declaration order matters, because the format page lists values() in this order and maps a
     * clicked row index back through values().
     */
    enum class ExportFormat(
        @StringRes val titleRes: Int,
        @StringRes val descriptionRes: Int,
        val lossy: Boolean,
        val compressFormat: Bitmap.CompressFormat?,
        val mimeType: String
    ) {
        /**
         * PDF alone has no Bitmap compress format, so its compressFormat is null.
         */
        PDF(
            R.string.format_pdf,
            R.string.format_pdf_description,
            lossy = false,
            compressFormat = null,
            mimeType = "application/pdf",
        ),
        PNG(
            R.string.format_png,
            R.string.format_png_description,
            lossy = false,
            compressFormat = Bitmap.CompressFormat.PNG,
            mimeType = "image/png",
        ),
        JPEG(
            R.string.format_jpeg,
            R.string.format_jpeg_description,
            lossy = true,
            compressFormat = Bitmap.CompressFormat.JPEG,
            mimeType = "image/jpeg",
        ),
        WEBP(
            R.string.format_webp,
            R.string.format_webp_description,
            lossy = true,
            compressFormat = Bitmap.CompressFormat.WEBP,
            mimeType = "image/webp",
        );

        /**
         * Taken from the MIME subtype: "image/jpeg" gives "jpeg" and "application/pdf" gives
         * "pdf"; a type without a slash is returned whole.
         */
        val extension: String
            get() {
                val s = mimeType.indexOf('/')
                if (s >= 0) {
                    return mimeType.substring(s+1)
                } else {
                    return mimeType
                }
            }

    }

    class ExportOptionsAdapter(private val inflater: LayoutInflater) : ViewPagerAdapter() {

        /**
         * The defaults are save to file, PDF and full quality. Quality stays at its last value
         * when a lossless format is chosen, since only the quality page changes it.
         */
        private var shared = false
        private var format = ExportFormat.PDF
        private var quality = 100

        val selectedFormat: ExportFormat
            get() = format


        val isShared: Boolean
            get() = shared

        val currentQuality: Int
            get() = quality

        override fun getCount(): Int {
            // Lossy formats add a quality page at position 1, so JPEG gives format, quality and
            // destination pages, while PDF gives format and destination pages.
            return if (format.lossy) 3 else 2
        }

        override fun createView(parent: ViewGroup, position: Int): View {
            if (position == 0) {
                val list = ExportFormat.values().map {
                    SingleChoiceAdapter.ChoiceEntry(it.titleRes, it.descriptionRes)
                }
                val adapter = SingleChoiceAdapter(inflater, list)
                adapter.setSelectedIndex(format.ordinal)
                val listView = ListView(inflater.context)
                listView.adapter = adapter
                // A new format can change getCount, so notifyDataSetChanged runs and, because
                // getItemPosition returns POSITION_NONE, the pager rebuilds every page.
                listView.setOnItemClickListener { _, _, which, _ ->
                    format = ExportFormat.values()[which]
                    notifyDataSetChanged()
                    adapter.setSelectedIndex(which)
                }
                return listView
            } else if (position == 1 && format.lossy) {
                // Position 1 is the quality page only for lossy formats; for lossless ones it
                // falls through to the destination page below.
                val view = inflater.inflate(R.layout.export_options_general, parent, false)
                val bar = view.findViewById<SeekBar>(R.id.qualitySeekBar)
                // Progress maps straight to the quality value, 0 to 100.
                bar.max = 100
                val qualityTextView = view.findViewById<TextView>(R.id.qualityTextView)
                bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        quality = progress
                        // A progress of 75 shows "75%", since %% yields a literal percent sign.
                        qualityTextView.text = String.format("%s%%", progress)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {

                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {

                    }
                })
                // Set after the listener is attached, so a change from the bar's starting value
                // also updates the label.
                bar.progress = quality
                return view
            } else {
                val list = listOf(
                    SingleChoiceAdapter.ChoiceEntry(
                        R.string.export_as_file,
                        R.string.export_as_file_description
                    ),
                    SingleChoiceAdapter.ChoiceEntry(
                        R.string.export_as_shared,
                        R.string.export_as_shared_description
                    )
                )
                val adapter = SingleChoiceAdapter(inflater, list)
                // Row 0 is save as file and row 1 is share, matching the list order above.
                adapter.setSelectedIndex(if (shared) 1 else 0)
                val listView = ListView(inflater.context)
                listView.adapter = adapter
                listView.setOnItemClickListener { _, _, which, _ ->
                    shared = which == 1
                    adapter.setSelectedIndex(which)
                }
                return listView
            }
        }

        // Pages are rebuilt whenever the data set changes, since the page count depends on the format
        override fun getItemPosition(item: Any): Int {
            return POSITION_NONE
        }

    }

    /**
     * Returns the dialog without showing it. The positive button is wired in the show listener,
     * because AlertDialog creates its buttons only when the dialog is shown.
     */
    fun createExportDialog(context: Context, listener: ExportListener): AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.export)
        val resources = context.resources
        val paddingHorizontal = resources.getDimension(R.dimen.screen_padding_horizontal).toInt()
        val paddingVertical = resources.getDimension(R.dimen.screen_padding_vertical).toInt()
        val viewPager = ViewPager(context)
        viewPager.setPadding(
            paddingHorizontal,
            paddingVertical,
            paddingHorizontal,
            paddingVertical
        )
        val inflater =
            context.getSystemService(Service.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val adapter = ExportOptionsAdapter(inflater)
        viewPager.adapter = adapter
        viewPager.currentItem = 0
        builder.setView(viewPager)
        builder.setNeutralButton(android.R.string.cancel) { di, _ -> di.cancel() }
        // No listener is passed here; the click handler set on show replaces the default one, so
        // pressing Next does not auto-dismiss the dialog between pages.
        builder.setPositiveButton(R.string.next, null)
        val dialog = builder.create()
        dialog.setOnShowListener { di: DialogInterface ->
            val button = (di as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
            button.setOnClickListener {
                // The last page depends on the format: index 1 for PDF or PNG, index 2 for JPEG or
                // WEBP.
                if (viewPager.currentItem == adapter.count - 1) {
                    listener.onExport(
                        adapter.selectedFormat,
                        adapter.currentQuality,
                        adapter.isShared
                    )
                    di.dismiss()
                } else {
                    viewPager.currentItem = (viewPager.currentItem + 1)
                }
            }
            // Keeps the button label in step with the page, including after swipes, and shows
            // Export only on the last page.
            viewPager.addOnPageChangeListener(object : OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    if (position == adapter.count - 1) {
                        button.setText(R.string.export)
                    } else {
                        button.setText(R.string.next)
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })
        }
        return dialog
    }

}
