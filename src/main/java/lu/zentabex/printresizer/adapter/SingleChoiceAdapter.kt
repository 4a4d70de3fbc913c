/*
 * Backs a ListView with title/subtitle rows where at most one row shows a checked box. The adapter
 * copies the given entries and keeps one selected index, which callers set through
 * setSelectedIndex. getView binds each recycled or freshly inflated row through a holder kept in
 * the view's tag, and checks only the row whose position equals that index.
 */
package lu.zentabex.printresizer.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import lu.zentabex.printresizer.R

class SingleChoiceAdapter(
    private val inflater: LayoutInflater,
    entries: List<ChoiceEntry>
): BaseAdapter() {

    private val entries: MutableList<ChoiceEntry> = ArrayList(entries)
    /**
     * -1 matches no position, so no row is checked until setSelectedIndex is called.
     */
    private var selectedIndex = -1

    override fun getCount(): Int {
        return entries.size
    }

    override fun getItem(position: Int): Any {
        return entries[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        // Redraws the visible rows so the old check clears and the new one shows; the index is not
        // range-checked.
        notifyDataSetChanged()
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: SingleChoiceViewHolder
        if (convertView != null) {
            view = convertView
            // Recycled rows come from the else branch, which stores the holder in the tag.
            holder = convertView.tag as SingleChoiceViewHolder
        } else {
            view = inflater.inflate(R.layout.listitem_choice, parent, false)
            val titleView = view.findViewById<TextView>(R.id.titleTextView)
            val subtitleView = view.findViewById<TextView>(R.id.subTitleTextView)
            val checkBox = view.findViewById<CheckBox>(R.id.checkBox)
            holder = SingleChoiceViewHolder(titleView, subtitleView, checkBox)
            view.tag = holder
        }

        val entry = entries[position]

        holder.titleView.setText(entry.titleRes)
        // A null subtitle hides the view with GONE, so a recycled row that had one shows neither
        // stale text nor a blank gap.
        entry.subtitleRes.let {
            if (it == null) {
                holder.subtitleView.visibility = View.GONE
            } else {
                holder.subtitleView.visibility = View.VISIBLE
                holder.subtitleView.setText(it)
            }
        }

        holder.checkBox.isChecked = position == selectedIndex

        // Keeps the check box from taking focus, so row clicks still reach the list's item click
        // listener.
        holder.checkBox.isFocusable = false

        return view
    }

    class ChoiceEntry(val titleRes: Int, val subtitleRes: Int?)

    private class SingleChoiceViewHolder(val titleView: TextView, val subtitleView: TextView, val checkBox: CheckBox)

}
