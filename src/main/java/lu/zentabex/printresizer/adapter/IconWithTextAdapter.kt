/*
 * Backs a list view with rows of one icon and one text label, both given as resource ids in a
 * fixed list of Entry values. Each row is inflated once, and its two child views are cached in an
 * IconViewHolder kept in the row's tag, so a reused row only gets new resources.
 */
package lu.zentabex.printresizer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import lu.zentabex.printresizer.R

class IconWithTextAdapter(context: Context, private val entries: List<Entry>): BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Typed form of getItem; an index outside 0 until getCount() throws.
     */
    fun getEntry(i: Int): Entry = entries[i]

    override fun getCount(): Int = entries.size

    override fun getItem(i: Int): Any = entries[i]

    override fun getItemId(i: Int): Long = i.toLong()

    override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
        val holder: IconViewHolder
        var convertView = convertView
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_icon_with_text, parent, false)
            holder = IconViewHolder(
                iconImageView = convertView.findViewById<ImageView>(R.id.iconImageView),
                textView = convertView.findViewById<TextView>(R.id.textView)
            )
            // The else branch relies on this tag to recover the holder when the list hands the
            // view back for reuse.
            convertView.tag = holder
        }else{
            holder = convertView.tag as IconViewHolder
        }

        val entry = entries[i]

        holder.icon.setImageResource(entry.iconRes)
        holder.text.setText(entry.textRes)

        // Non-null here because the null case assigned a freshly inflated view.
        return convertView!!
    }

    private class IconViewHolder{

        val icon: ImageView
        val text: TextView

        constructor(iconImageView: ImageView, textView: TextView) {
            this.icon = iconImageView
            this.text = textView
        }

    }

    /**
     * id is not read by this adapter; callers map a position back to it through getEntry.
     */
    class Entry(val id: Int, val iconRes: Int, val textRes: Int)

}
