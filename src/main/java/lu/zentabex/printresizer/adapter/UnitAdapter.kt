/*
 * Shows each unit of the given array as one row holding only the unit's abbreviation string
 * resource, with the row's position used as its id.
 */
package lu.zentabex.printresizer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.units.Unit

class UnitAdapter(
    private val units: Array<Unit>,
    private val inflater: LayoutInflater
) : BaseAdapter() {

    override fun getCount(): Int = units.size

    override fun getItem(position: Int): Any = units[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view = convertView ?: inflater.inflate(R.layout.listitem_unit, parent, false)

        // The cast assumes the root of listitem_unit is a TextView; recycled views come from the
        // same layout.
        val textView = view as TextView

        textView.setText(units[position].abbreviation)

        return textView
    }
}
