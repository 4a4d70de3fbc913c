// Stand-in replacement for com.savvyapps.togglebuttonlayout.ToggleButtonLayout, written from the app's calls.
package com.savvyapps.togglebuttonlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

/**
 * A row of buttons, one per item of the menu given as app:toggleMenu. Each button switches on and
 * off by itself (all start off) and reports the change to the listener.
 */
public class ToggleButtonLayout extends LinearLayout {

    public interface OnToggledListener {
        void onToggled(ToggleButtonLayout layout, Toggle toggle, boolean on);
    }

    private static final int COLOR_ON = 0x40000000;

    private OnToggledListener listener;

    public ToggleButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToggleButtonLayout);
        final int menuRes = a.getResourceId(R.styleable.ToggleButtonLayout_toggleMenu, 0);
        a.recycle();
        if (menuRes != 0) {
            final Menu menu = new PopupMenu(context, this).getMenu();
            new MenuInflater(context).inflate(menuRes, menu);
            for (int i = 0; i < menu.size(); i++) {
                addToggle(menu.getItem(i));
            }
        }
    }

    public void setOnToggledListener(OnToggledListener listener) {
        this.listener = listener;
    }

    private void addToggle(MenuItem item) {
        final Toggle toggle = new Toggle(item.getItemId());
        final Drawable icon = item.getIcon();
        final View button;
        if (icon != null) {
            final ImageButton imageButton = new ImageButton(getContext());
            imageButton.setImageDrawable(icon);
            button = imageButton;
        } else {
            final Button textButton = new Button(getContext());
            textButton.setText(item.getTitle());
            button = textButton;
        }
        final int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad, pad, pad);
        button.setId(item.getItemId());
        button.setContentDescription(item.getTitle());
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(v -> {
            toggle.on = !toggle.on;
            v.setSelected(toggle.on);
            v.setBackgroundColor(toggle.on ? COLOR_ON : Color.TRANSPARENT);
            if (listener != null) {
                listener.onToggled(this, toggle, toggle.on);
            }
        });
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
