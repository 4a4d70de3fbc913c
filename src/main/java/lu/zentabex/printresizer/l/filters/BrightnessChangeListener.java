/*
 * Updates the brightness and contrast dialog as the brightness bar moves. It shows the bar's
 * position as a signed percentage, then combines the brightness from that position with the
 * contrast read from the contrast bar. It sets a new ContrastFilter on the preview view.
 */
package lu.zentabex.printresizer.l.filters;

import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import lu.zentabex.printresizer.filter.ContrastFilter;
import lu.zentabex.printresizer.views.ResizablePreviewView;

public final class BrightnessChangeListener implements SeekBar.OnSeekBarChangeListener {

    final TextView percentageText;
    final SeekBar otherBar;
    final ResizablePreviewView preview;

    BrightnessChangeListener(TextView percentageText, SeekBar otherBar, ResizablePreviewView preview) {
        this.percentageText = percentageText;
        this.otherBar = otherBar;
        this.preview = preview;
    }

    @Override
    public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
        final float normalized = BrightnessContrastFilter.Companion.normalizedOf(BrightnessContrastFilter.companion, seekBar, progress);
        percentageText.setText(String.format("%.1f%%", (normalized * 100)));
        final float contrast = BrightnessContrastFilter.Companion.contrastOf(BrightnessContrastFilter.companion, otherBar, null);
        final float brightness = BrightnessContrastFilter.Companion.brightnessOf(BrightnessContrastFilter.companion, seekBar, progress);
        final ContrastFilter filter = new ContrastFilter(contrast, brightness);
        preview.setImageFilter(filter);
    }

    @Override
    public void onStartTrackingTouch(@NonNull SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(@NonNull SeekBar seekBar) {

    }
}
