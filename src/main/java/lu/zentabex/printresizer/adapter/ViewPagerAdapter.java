/*
 * Base pager adapter whose pages are plain views. A subclass builds each page in createView; the
 * view is added to the container on instantiation, removed on destroy, and serves as its own key
 * object.
 */
package lu.zentabex.printresizer.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class ViewPagerAdapter extends PagerAdapter {

	protected abstract View createView(ViewGroup container, int position);
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = createView(container, position);
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
