// Host stand-in (Robolectric shadow): Paint font metrics, which legacy graphics leaves at zero; default sans-serif proportions scaled by the text size.
package lu.zentabex.printresizer.host;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativePaint;
import org.robolectric.shadows.ShadowPaint;

@Implements(value = Paint.class, shadowPicker = HostPaint.Picker.class)
public class HostPaint extends ShadowPaint {
    /** Native graphics keeps Robolectric's own native Paint. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(HostPaint.class, ShadowNativePaint.class);
        }
    }

    @Implementation
    protected float getFontMetrics(Paint.FontMetrics metrics) {
        final float size = getTextSize();
        if (metrics != null) {
            metrics.top = -1.056f * size;
            metrics.ascent = -0.928f * size;
            metrics.descent = 0.244f * size;
            metrics.bottom = 0.271f * size;
            metrics.leading = 0f;
        }
        return 1.172f * size;
    }
}
