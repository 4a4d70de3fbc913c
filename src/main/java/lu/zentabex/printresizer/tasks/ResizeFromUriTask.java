/*
 * Replaces a resizable element's content with one loaded from a URI while keeping roughly its
 * current footprint. compute calls the subclass's loadResizable, scales the loaded element's
 * initial size to fit within the element's current size, and passes the loaded element and that
 * size to the host's update with the crop label. ImageUriTask supplies the bitmap loader.
 */
package lu.zentabex.printresizer.tasks;

import android.net.Uri;

import java.io.IOException;

import lu.zentabex.printresizer.R;
import lu.zentabex.printresizer.arguments.FormatArguments;
import lu.zentabex.printresizer.context.ImageStore;
import lu.zentabex.printresizer.context.PageElement.ResizableHost;
import lu.zentabex.printresizer.element.Element;
import lu.zentabex.printresizer.element.ElementBitmap;
import lu.zentabex.printresizer.element.ElementLoadResult;
import lu.zentabex.printresizer.element.ResizableElement;
import lu.zentabex.printresizer.model.FloatSize;
import lu.zentabex.printresizer.model.Paper;

public abstract class ResizeFromUriTask<T extends Element> extends AsyncTask<Void> {

    private final ResizableElement resizable;

    private final Uri uri;

    private final ResizableHost context;

    public ResizeFromUriTask(ResizableElement resizable, Uri uri, Paper paper, ResizableHost context) {
        this.resizable = resizable;
        this.uri = uri;
        this.context = context;
    }

    @Override
    protected Void compute() throws IOException {
        ElementLoadResult<T> elementLoadResult = loadResizable(uri, context.getImageStore());
        FloatSize currentSize = resizable.getSize();
        FloatSize initialSize = elementLoadResult.getInitialSize();
        FloatSize finalSize;
        if(initialSize != null) {
            // The smaller ratio keeps the aspect ratio and stays inside the current bounds. For a
            // current size of 100 by 50 and an initial size of 400 by 400, the factor is 0.125,
            // which gives 50 by 50.
            float factor = Math.min(currentSize.getWidth() / initialSize.getWidth(), currentSize.getHeight() / initialSize.getHeight());
            finalSize = initialSize.scaled(factor);
        } else {
            // When the loader gives no initial size, null is passed on to update.
            finalSize = initialSize;
        }
        context.update(elementLoadResult.getLoaded(), finalSize, null, FormatArguments.Companion.of(R.string.crop));
        return null;
    }

    /**
     * Subclasses decide how the URI becomes an element. An IOException propagates out of compute.
     */
    protected abstract ElementLoadResult<T> loadResizable(Uri uri, ImageStore projectContext) throws IOException;

    public static final class ImageUriTask extends ResizeFromUriTask<ElementBitmap> {

        public ImageUriTask(ResizableElement resizable, Uri uri, Paper paper, ResizableHost context) {
            super(resizable, uri, paper, context);
        }

        @Override
        protected ElementLoadResult<ElementBitmap> loadResizable(Uri uri, ImageStore projectContext) throws IOException {
            return ElementBitmap.Companion.loadFromUri(uri, projectContext);
        }

    }

}
