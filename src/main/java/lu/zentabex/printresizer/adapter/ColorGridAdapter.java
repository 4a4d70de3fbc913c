/*
 * Backs a grid of colour ints: each position reuses or inflates one bordered cell and sets that
 * colour as its background, and the position is also the item id.
 */
package lu.zentabex.printresizer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import lu.zentabex.printresizer.R;

public final class ColorGridAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int[] colors;
	
	public ColorGridAdapter(LayoutInflater layoutInflater, int[] colors) {
		super();
		this.inflater = layoutInflater;
		this.colors = colors;
	}

	@Override
	public int getCount() {
		return colors.length;
	}

	@Override
	public Object getItem(int index) {
		// Returns the colour boxed as an Integer. An index outside the array throws
		// ArrayIndexOutOfBoundsException.
		return colors[index];
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View container, ViewGroup parent) {
		// A recycled cell is reused as is, because only its background changes.
		if(container == null){
			container = inflater.inflate(R.layout.listitem_color_with_border, parent, false);
		}
		container.setBackgroundColor(colors[index]);
		return container;
	}

}
