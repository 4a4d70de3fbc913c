/*
 * Presents every integer from min to max inclusive as a text row, computing each value from its
 * position instead of storing a list.
 */
package lu.zentabex.printresizer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import lu.zentabex.printresizer.R

class NumberRangeAdapter(
    private val layoutInflater: LayoutInflater,
    private val min: Int,
    private val max: Int
) : BaseAdapter() {
    override fun getItem(i: Int) = min + i

    override fun getItemId(i: Int) = i.toLong()

    /**
     * Inclusive range: min 1 and max 5 give 5 rows, and max below min gives 0 rather than a
     * negative count.
     */
    override fun getCount() = if(max >= min) 1 + max - min else 0

    override fun getView(i: Int, convertView: View?, group: ViewGroup): View {
        val textView: TextView = if(convertView == null) {
            // The row layout's root must be a TextView, since fresh and recycled views are both
            // cast to it.
            layoutInflater.inflate(R.layout.listitem_text, group, false) as TextView
        } else convertView as TextView
        textView.text = getItem(i).toString()
        return textView
    }
}
