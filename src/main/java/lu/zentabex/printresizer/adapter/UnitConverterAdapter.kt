/*
 * Lists unit systems in a ListView, with each row showing the system's name and a short
 * comma-separated sample of its unit abbreviations. getView reuses rows through a holder kept in
 * the view tag. It fills the description by calling the companion formatter, which needs the
 * adapter's context to resolve the abbreviation string resources.
 */
package lu.zentabex.printresizer.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.units.UnitSystem

class UnitConverterAdapter(
    private val converters: Array<UnitSystem>,
    private val context: Context
): BaseAdapter() {

    companion object {

        // Lists the abbreviations of the first three units of a unit system
        private fun formatAbbreviations(converter: UnitSystem, context: Context): String {
            // joinToString separates with ", " by default, so units a, b, c, d yield "a, b, c",
            // and a system with only two units yields "a, b".
            return converter.units.take(3)
                .joinToString { context.getString(it.abbreviation) }
        }

    }

    /**
     * Created once from the context so every getView call inflates with the same inflater.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    class ConverterViewHolder(val nameView: TextView, val descriptionView: TextView)

    override fun getCount(): Int {
        return converters.size
    }

    override fun getItem(position: Int): Any {
        return converters[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ConverterViewHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.listitem_name_with_description, parent, false)
            val nameTextView = view.findViewById<TextView>(R.id.nameTextView)
            val descriptionTextView = view.findViewById<TextView>(R.id.descriptionTextView)
            holder = ConverterViewHolder(nameTextView, descriptionTextView)
            view.tag = holder
        } else {
            view = convertView
            // Rows recycled here were inflated by the branch above, which sets the holder tag.
            holder = view.tag as ConverterViewHolder
        }

        val converter = converters[position]
        holder.nameView.setText(converter.nameRes)
        holder.descriptionView.text = formatAbbreviations(converter, context)

        return view
    }

}
