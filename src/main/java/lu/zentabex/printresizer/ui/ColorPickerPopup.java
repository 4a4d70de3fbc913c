/*
 * Shows a popup grid of colour swatches below an anchor view. Tapping a swatch passes that colour
 * to the listener and dismisses the popup. The grid has five columns, and the popup is five
 * swatches wide.
 */
package lu.zentabex.printresizer.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import androidx.cardview.widget.CardView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.adapter.ColorGridAdapter;

public final class ColorPickerPopup {

	public static final ColorPickerPopup INSTANCE = new ColorPickerPopup();

	private ColorPickerPopup() { }

	/**
	 * The clicked position indexes straight into the same colours array that backs the adapter.
	 */
	private static void onColorClicked(Function1<? super Integer, Unit> listener, int[] colors, PopupWindow popup, AdapterView<?> adapterView, View view, int position, long id) {
		listener.invoke(colors[position]);
		popup.dismiss();
	}

	public final void show(Context context, View anchorView, int[] colors, Function1<? super Integer, Unit> listener) {
		// The anchor is passed as the initial content view; setContentView replaces it with the
		// card before the popup is shown.
		final PopupWindow popupWin = new PopupWindow(anchorView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		GridView view = new GridView(context);
		view.setAdapter(new ColorGridAdapter(LayoutInflater.from(context), colors));
		view.setOnItemClickListener((adapterView, itemView, position, id) -> {
			onColorClicked(listener, colors, popupWin, adapterView, itemView, position, id);
		});

		int width = context.getResources().getDimensionPixelSize(R.dimen.listitem_color_size);

		view.setNumColumns(5);
		view.setColumnWidth(width);
		view.setHorizontalSpacing(0);
		view.setVerticalSpacing(0);
		view.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);

		CardView card = new CardView(context);
		card.addView(view);

		// On Lollipop and later the popup window casts the shadow; on older versions the card's
		// own elevation does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			popupWin.setElevation(20.f);
		} else {
			card.setCardElevation(20.f);
		}

		popupWin.setContentView(card);
		// The popup width is fixed at five swatch widths to match the five columns; for example,
		// 48-pixel swatches give 240 pixels.
		popupWin.setWidth(5 * width);
		popupWin.setOutsideTouchable(true);
		popupWin.setFocusable(true);
	    // A transparent background drawable is set, together with outside touches and focus, so
	    // tapping outside the popup can dismiss it.
	    popupWin.setBackgroundDrawable(new ColorDrawable(0));
	    popupWin.showAsDropDown(anchorView);

	}

}
