/*
 * Draws the outline of a rectangle in the proportion widthValue to heightValue, scaled to fit the
 * view and centered in it; each setter redraws it.
 */
package lu.zentabex.printresizer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class SizeThumbnail extends View {

    private final Paint paint;
    /**
     * Only the ratio matters for drawing; the default 10 by 10 draws a square.
     */
    private float widthValue = 10, heightValue = 10;

    public SizeThumbnail(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SizeThumbnail(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.BLACK);
    }

    public final Paint getPaint() {
        return paint;
    }

    public final float getHeightValue() {
        return heightValue;
    }

    public final float getWidthValue() {
        return widthValue;
    }

    public final float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A zero side draws nothing, which also avoids dividing by zero below.
        if(widthValue == 0 || heightValue == 0) {
            return;
        }

        // The stroke width is subtracted twice per axis so the outline stays inside the view.
        // Example: a 200 x 100 view with stroke 4 and values 10 x 10 leaves 192 x 92, giving scale
        // 9.2 and a 92 x 92 square starting at (54, 4).
        final float availableX = getWidth() - 2 * getStrokeWidth(), availableY = getHeight() - 2 * getStrokeWidth();
        final float scale = Math.min(availableX / widthValue, availableY / heightValue);
        final float drawnX = scale * widthValue, drawnY = scale * heightValue;
        final float startX = (getWidth() - drawnX) / 2.f, startY = (getHeight() - drawnY) / 2.f;

        canvas.drawRect(startX, startY, startX + drawnX, startY + drawnY, paint);
    }

    public final void setHeightValue(float heightValue) {
        this.heightValue = heightValue;
        invalidate();
    }

    public final void setStrokeWidth(float w) {
        paint.setStrokeWidth(w);
        invalidate();
    }

    public final void setWidthValue(float widthValue) {
        this.widthValue = widthValue;
        invalidate();
    }
}
