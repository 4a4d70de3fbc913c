// Stand-in replacement for com.pes.androidmaterialcolorpickerdialog.ColorPicker, written from the app's calls.
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog with a preview swatch, one slider per channel (alpha only when the alpha constructor was
 * used) and a select button that hands the ARGB colour to the callback.
 */
public class ColorPicker extends Dialog {

    /** Receives the chosen ARGB colour. */
    public interface Callback {
        void onColorChosen(int color);
    }

    private final boolean withAlpha;
    private final int[] channels;
    private Callback callback;
    private boolean autoClose;
    private View preview;
    private TextView hex;

    public ColorPicker(Activity activity, int alpha, int red, int green, int blue) {
        super(activity);
        withAlpha = true;
        channels = new int[]{alpha, red, green, blue};
    }

    public ColorPicker(Activity activity, int red, int green, int blue) {
        super(activity);
        withAlpha = false;
        channels = new int[]{255, red, green, blue};
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Dismisses the dialog once a colour is chosen. */
    public void enableAutoClose() {
        autoClose = true;
    }

    private int getColor() {
        return Color.argb(channels[0], channels[1], channels[2], channels[3]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final int pad = Math.round(16 * getContext().getResources().getDisplayMetrics().density);
        final LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        preview = new View(getContext());
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 4));
        // The hex code is only shown in this stub, unlike the library, whose hex field is an
        // editable text box that also sets the colour.
        hex = new TextView(getContext());
        root.addView(hex);

        final String[] labels = {"A", "R", "G", "B"};
        for (int i = withAlpha ? 0 : 1; i < 4; i++) {
            final int channel = i;
            final LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            final TextView label = new TextView(getContext());
            label.setText(labels[i]);
            row.addView(label);
            final SeekBar bar = new SeekBar(getContext());
            bar.setMax(255);
            bar.setProgress(channels[i]);
            bar.setContentDescription(labels[i]);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    channels[channel] = progress;
                    updatePreview();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            root.addView(row);
        }

        final Button select = new Button(getContext());
        select.setText(android.R.string.ok);
        select.setOnClickListener(v -> {
            if (callback != null) {
                callback.onColorChosen(getColor());
            }
            if (autoClose) {
                dismiss();
            }
        });
        root.addView(select);
        setContentView(root);
        updatePreview();
    }

    private void updatePreview() {
        final int color = getColor();
        preview.setBackgroundColor(color);
        hex.setText(withAlpha ? String.format("#%08X", color) : String.format("#%06X", color & 0xffffff));
    }
}
