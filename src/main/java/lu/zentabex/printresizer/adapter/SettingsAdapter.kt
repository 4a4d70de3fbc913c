/*
 * Shows settings rows, each with a title and either a switch or a value text, chosen by the
 * entry's subclass through bind. getView inflates or reuses a row with a cached
 * SettingsViewHolder, sets the title, lets the entry fill the rest, then colors the title.
 * setSelectedValue dims every row whose value differs from the chosen one, and -1 gives all rows
 * full color again.
 */
package lu.zentabex.printresizer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import lu.zentabex.printresizer.R

class SettingsAdapter(context: Context, private val entries: List<SettingsEntry>): BaseAdapter() {

    private val inflater: LayoutInflater
    private val primaryColor: Int
    private val disabledColor: Int
    /**
     * -1 means nothing is selected, so every title uses the primary color.
     */
    private var selectedValue = -1

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        primaryColor = ContextCompat.getColor(context, R.color.textColorPrimary)
        disabledColor = ContextCompat.getColor(context, R.color.textColorDisabled)
    }

    fun getEntry(i: Int): SettingsEntry {
        return entries[i]
    }

    fun setSelectedValue(value: Int) {
        selectedValue = value
        // The redraw applies the new coloring to rows already on screen.
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return entries.size
    }

    override fun getItem(i: Int): Any {
        return entries[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
        val holder: SettingsViewHolder
        var convertView = convertView
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_settings_entry, parent, false)
            holder = SettingsViewHolder(
                textView = convertView.findViewById(R.id.textView),
                switchView = convertView.findViewById(R.id.switchView),
                valueTextView = convertView.findViewById(R.id.valueTextView)
            )
            convertView.tag = holder
        }else{
            holder = convertView.tag as SettingsViewHolder
        }

        val entry = entries[i]

        holder.textView.setText(entry.titleRes)

        // bind sets both views' visibility each time, which recycled rows depend on because a row
        // may have shown the other kind of entry before.
        entry.bind(holder)

        val textColor: Int
        // With selectedValue 2, an entry of value 2 keeps the primary color and one of value 5
        // gets the disabled color.
        if(selectedValue == -1 || selectedValue == entry.value) {
            textColor = this.primaryColor
        }else{
            textColor = this.disabledColor
        }

        holder.textView.setTextColor(textColor)

        return convertView!!
    }

    /**
     * value is what setSelectedValue compares against, and titleRes is the string resource shown
     * as the title.
     */
    abstract class SettingsEntry protected constructor(val value: Int, @param:StringRes val titleRes: Int) {
        abstract fun bind(viewHolder: SettingsViewHolder)
    }

    abstract class SwitchEntry(value: Int, @StringRes titleRes: Int) : SettingsEntry(value, titleRes) {
        override fun bind(viewHolder: SettingsViewHolder) {
            viewHolder.valueTextView.visibility = View.GONE
            viewHolder.switchView.visibility = View.VISIBLE
            // isChecked is read on every bind, so a subclass can derive it from current state.
            viewHolder.switchView.isChecked = isChecked
        }

        protected abstract val isChecked: Boolean
    }

    abstract class TextEntry(value: Int, @StringRes titleRes: Int) : SettingsEntry(value, titleRes) {
        override fun bind(viewHolder: SettingsViewHolder) {
            viewHolder.switchView.visibility = View.GONE
            viewHolder.valueTextView.visibility = View.VISIBLE
            // text is likewise read on every bind.
            viewHolder.valueTextView.text = text
        }

        protected abstract val text: String
    }

    class SettingsViewHolder (
        val textView: TextView,
        val switchView: SwitchCompat,
        val valueTextView: TextView
    )
}
