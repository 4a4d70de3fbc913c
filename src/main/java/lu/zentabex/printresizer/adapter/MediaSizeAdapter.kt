/*
 * Lists print media sizes, each row showing the size's label, a SizeThumbnail built from its width
 * and height, and both dimensions as text. setSizes swaps in a new list and triggers a redraw.
 * getView reads the current list, builds or reuses a row with a cached MediaSizeViewHolder, and
 * formats the thousandth-of-an-inch values through the supplied UnitSystem.
 */
package lu.zentabex.printresizer.adapter

import android.content.pm.PackageManager
import android.print.PrintAttributes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.units.UnitSystem
import lu.zentabex.printresizer.views.SizeThumbnail

class MediaSizeAdapter(
    mediaSizes: List<PrintAttributes.MediaSize>,
    private val layoutInflater: LayoutInflater,
    private val packageManager: PackageManager,
    private val unitConverter: UnitSystem
) : BaseAdapter() {

    /**
     * Replaced as a whole by setSizes; the adapter itself never modifies the list it holds.
     */
    private var sizes: List<PrintAttributes.MediaSize> = mediaSizes

    fun setSizes(mediaSizes: List<PrintAttributes.MediaSize>) {
        this.sizes = mediaSizes
        // Without this, an attached list keeps the old rows and count.
        notifyDataSetChanged()
    }

    override fun getCount(): Int = sizes.size

    override fun getItem(i: Int): Any = sizes[i]

    override fun getItemId(i: Int): Long = i.toLong()

    override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
        val holder: MediaSizeViewHolder
        // Shadows the nullable parameter with a non-null View, so the return needs no assertion.
        val convertView = if(convertView == null) {
            val outView = this.layoutInflater.inflate(R.layout.listitem_media_size, parent, false)
            holder = MediaSizeViewHolder(
                sizeThumbnail = outView.findViewById<SizeThumbnail>(R.id.sizeThumbnail),
                nameTextView = outView.findViewById<TextView>(R.id.nameTextView),
                widthTextView = outView.findViewById<TextView>(R.id.widthTextView),
                heightTextView = outView.findViewById<TextView>(R.id.heightTextView)
            )
            outView.tag = holder
            outView
        } else{
            holder = convertView.tag as MediaSizeViewHolder
            convertView
        }

        val size = sizes[i]
        // MediaSize.getLabel needs the PackageManager to resolve the label text.
        holder.nameTextView.text = size.getLabel(packageManager)
        holder.sizeThumbnail.apply {
            // Values stay in mils and are only widened to Float, e.g. 8500 becomes 8500.0f.
            setWidthValue(size.widthMils.toFloat())
            setHeightValue(size.heightMils.toFloat())
        }

        // The inflater's context is used, so the formatted text comes from the same context that
        // built the rows.
        holder.widthTextView.text = unitConverter.format(
            layoutInflater.context,
            size.widthMils.toFloat()
        )
        holder.heightTextView.text = unitConverter.format(
            layoutInflater.context,
            size.heightMils.toFloat()
        )

        return convertView
    }

    private class MediaSizeViewHolder(
        val sizeThumbnail: SizeThumbnail,
        val nameTextView: TextView,
        val widthTextView: TextView,
        val heightTextView: TextView
    )

}
