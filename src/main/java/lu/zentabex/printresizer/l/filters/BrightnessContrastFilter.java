/*
 * Offers a brightness and contrast filter whose dialog holds a live preview and two seek bars.
 * Each bar's listener rebuilds a ContrastFilter on every move, using Companion to turn positions
 * into parameters: brightness in -255..255 from a bar of max 510, and contrast in 0..10 from a bar
 * of max 100. Apply reads both bars again, stops the preview's drawing and hands the filter to the
 * caller's callback. Cancel only stops drawing and cancels the dialog.
 */
package lu.zentabex.printresizer.l.filters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.filter.ContrastFilter;
import lu.zentabex.printresizer.filter.ImageFilter;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.views.ResizablePreviewView;

public final class BrightnessContrastFilter extends Filter {

    /**
     * Reads the bars' current positions, so the applied filter matches what the bars show. Drawing
     * stops before the callback runs, and the dialog is dismissed last. which is unused.
     */
    private static void applyFilter(@NonNull ResizablePreviewView preview, @NonNull SeekBar contrastSeekBar, @NonNull SeekBar brightnessSeekBar, @NonNull kotlin.jvm.functions.Function1<? super ImageFilter, kotlin.Unit> callback, @NonNull DialogInterface dialog, int which) {
        preview.stopDrawing();
        final float contrast = Companion.contrastOf(companion, contrastSeekBar, null);
        final float brightness = Companion.brightnessOf(companion, brightnessSeekBar, null);
        callback.invoke(new ContrastFilter(contrast, brightness));
        dialog.dismiss();
    }

    /**
     * Cancel never invokes the caller's callback, so no filter is reported.
     */
    private static void onCancel(@NonNull ResizablePreviewView preview, @NonNull DialogInterface dialog, int which) {
        preview.stopDrawing();
        dialog.cancel();
    }

    @Override
    public String getKey() {
        // FilterRegistry indexes this filter under this key.
        return "brightness_contrast";
    }

    @Override
    public int getTitleRes() {
        return R.string.brightness_contrast;
    }

    @Override
    public void showDialog(@NonNull Context context, @NonNull PageContext pageContext, @NonNull kotlin.jvm.functions.Function0<ResizableElement> resizableSupplier, @NonNull kotlin.jvm.functions.Function1<? super ImageFilter, kotlin.Unit> callback) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        final View contentView = LayoutInflater.from(context).inflate(R.layout.filter_brightness_contrast, null, false);
        final ResizablePreviewView preview = contentView.findViewById(R.id.resizablePreview);
        preview.setPageContext(pageContext);
        final TextView brightnessText = contentView.findViewById(R.id.brightnessPercentageTextView);
        final SeekBar brightnessSeekBar = contentView.findViewById(R.id.brightnessSeekBar);
        final TextView contrastText = contentView.findViewById(R.id.contrastPercentageTextView);
        final SeekBar contrastSeekBar = contentView.findViewById(R.id.contrastSeekBar);
        builder.setView(contentView);
        final ResizableElement resizable = resizableSupplier.invoke();
        // The middle of 0..510 is neutral: normalize gives 255/510*2-1 = 0, so brightness starts
        // at 0. For contrast, 10/100 gives fraction 0.1 and contrast 1.0.
        brightnessSeekBar.setMax(255 * 2);
        brightnessSeekBar.setProgress(255);
        contrastSeekBar.setMax(100);
        contrastSeekBar.setProgress(10);
        preview.setResizable(resizable);
        // The initial labels are set by hand because the listeners are attached only afterwards,
        // so the setProgress calls above do not trigger them.
        brightnessText.setText("0%");
        contrastText.setText("10%");
        brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessChangeListener(brightnessText, contrastSeekBar, preview));
        contrastSeekBar.setOnSeekBarChangeListener(new ContrastChangeListener(contrastText, brightnessSeekBar, preview));
        builder.setPositiveButton(R.string.apply, (dialog, which) -> applyFilter(preview, contrastSeekBar, brightnessSeekBar, callback, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancel(preview, dialog, which));
        builder.create().show();
    }

    // Converts seek bar positions (or an explicit progress value) into filter parameters
    public static final class Companion {

        /**
         * Scales normalize's -1..1 range to -255..255. For example, progress 382 of 510 gives
         * 382/510*2-1 ≈ 0.498, which is about 127 brightness.
         */
        private final float brightness(SeekBar bar, Integer progress) {
            return normalize(bar, progress) * 255;
        }

        /**
         * A null progress means the bar's own current progress is used. The listeners pass the
         * moved value, while the apply step passes null. A max of 0 gives float infinity or NaN
         * rather than an exception.
         */
        private final float fraction(SeekBar bar, Integer progress) {
            final int value = progress != null ? progress : bar.getProgress();
            return (float)value / (float) bar.getMax();
        }

        /**
         * Contrast spans 0..10; for example, 50 of 100 gives 5.0.
         */
        private final float contrast(SeekBar bar, Integer progress) {
            return fraction(bar, progress) * 10;
        }

        // Maps the progress onto the range [-1, 1]
        private final float normalize(SeekBar bar, Integer progress) {
            // For example, 0 of 510 gives -1 and 510 gives 1.
            final int value = progress != null ? progress : bar.getProgress();
            return (float)value / (float) bar.getMax() * 2 - 1;
        }

        /**
         * These static wrappers take the instance explicitly, so callers pass the shared companion
         * field.
         */
        public static final float brightnessOf(Companion $this, SeekBar bar, Integer progress) {
            return $this.brightness(bar, progress);
        }

        public final static float normalizedOf(Companion $this, @NonNull SeekBar bar, @Nullable Integer progress) {
            return $this.normalize(bar, progress);
        }

        public static final float fractionOf(Companion $this, SeekBar bar, Integer progress) {
            return $this.fraction(bar, progress);
        }
        public static final float contrastOf(Companion $this, SeekBar bar, Integer progress) {
            return $this.contrast(bar, progress);
        }
    }

    /**
     * Single stateless instance passed to every Companion wrapper call in this package.
     */
    public static final Companion companion = new Companion();
}
