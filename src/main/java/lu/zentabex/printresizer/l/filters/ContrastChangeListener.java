/*
 * Does for the contrast bar what the brightness listener does for its bar. Each move shows the bar
 * as a 0..100 percentage and derives contrast 0..10 from the moved position. It reads the current
 * brightness from the other bar and sets a new ContrastFilter on the preview.
 */
package lu.zentabex.printresizer.l.filters;

import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import lu.zentabex.printresizer.filter.ContrastFilter;
import lu.zentabex.printresizer.views.ResizablePreviewView;

public final class ContrastChangeListener implements SeekBar.OnSeekBarChangeListener {

    final TextView percentageText;
    final SeekBar otherBar;
    final ResizablePreviewView preview;

    ContrastChangeListener(TextView percentageText, SeekBar otherBar, ResizablePreviewView preview) {
        this.percentageText = percentageText;
        this.otherBar = otherBar;
        this.preview = preview;
    }

    @Override
    public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
        final float fraction = BrightnessContrastFilter.Companion.fractionOf(BrightnessContrastFilter.companion, seekBar, progress);
        percentageText.setText(String.format("%.1f%%", fraction * 100));
        final float contrast = BrightnessContrastFilter.Companion.contrastOf(BrightnessContrastFilter.companion, seekBar, progress);
        final float brightness = BrightnessContrastFilter.Companion.brightnessOf(BrightnessContrastFilter.companion, otherBar, null);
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
