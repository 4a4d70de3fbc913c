/*
 * Renders the current page to a bitmap through PageBitmapTask and compresses it into a
 * caller-supplied stream with the given format and quality. compute wraps the render in a pair of
 * Flag events, true before and false after even on failure. The base class calls back into
 * onBitmapCreated, which writes the bitmap, closes the stream and recycles the bitmap.
 */
package lu.zentabex.printresizer.tasks;

import android.graphics.Bitmap;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.OutputStream;

import kotlin.Unit;
import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.events.Flag;
import lu.zentabex.printresizer.layout.RenderTarget;

public final class BitmapWriteTask extends PageBitmapTask<Unit> {
    private final OutputStream outputStream;
    private final int quality;
    private final Bitmap.CompressFormat format;

    public BitmapWriteTask(@NotNull PageContext pageContext, @NotNull OutputStream outputStream, @NotNull Bitmap.CompressFormat format, int quality) {
        // Fixed print target at scale 1.0; the pixel size still comes from the paper through
        // toPixelSize.
        super(pageContext, RenderTarget.FACTORY.print(1.0f));
        this.outputStream = outputStream;
        this.format = format;
        this.quality = quality;
    }

    @Override
    public Unit compute() {
        computeWithEvents();
        return Unit.INSTANCE;
    }

    @Override
    public Unit onBitmapCreated(Bitmap bitmap) {
        writeBitmap(bitmap);
        return Unit.INSTANCE;
    }

    protected void computeWithEvents() {
        EventBus.getDefault().post(new Flag(true));
        try
        {
            super.compute();
        }finally
        {
            EventBus.getDefault().post(new Flag(false));
        }
    }

    protected void writeBitmap(@NotNull Bitmap bitmap) {
        try {
            try
            {
                // compress reports failure by returning false instead of throwing, so that case is
                // turned into an IOException to take the same failure path.
                if (!bitmap.compress(this.format, this.quality, this.outputStream)) throw new IOException("Bitmap could not be written");
                this.outputStream.flush();
                this.outputStream.close();
            }finally {
                try {
                    this.outputStream.close();
                } catch (IOException e) {
                    // The stream is still open here only after a failure above. A failure while
                    // closing is then only printed. It never replaces the earlier exception.
                    e.printStackTrace();
                }
                // Recycled in every case, so the bitmap cannot be used after this method returns.
                bitmap.recycle();
            }
        } catch (IOException e) {
            // The IOException leaves without being declared, so onBitmapCreated keeps its plain
            // signature and AsyncTask.run still reports it to the error listener.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
