/*
 * Loads one image request by its content-resolver MIME type: image types become a single bitmap
 * element, and PDFs become one element per selected page. A null result means an unknown or
 * missing type, an I/O failure or an unsupported platform. Page-range exceptions propagate to the
 * caller's future. A multi-page PDF without a page selection is returned unloaded, with its page
 * count recorded in the request extras and marked as needing interaction.
 */
package lu.zentabex.printresizer.tasks;

import android.content.ContentResolver;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import lu.zentabex.printresizer.context.PageContext;
import lu.zentabex.printresizer.element.ElementBitmap;
import lu.zentabex.printresizer.element.ElementLoadResult;
import lu.zentabex.printresizer.element.ElementPDF;
import lu.zentabex.printresizer.exceptions.InvalidNumberingException;
import lu.zentabex.printresizer.exceptions.InvalidPageRangeException;
import lu.zentabex.printresizer.exceptions.PageOutOfBoundsException;
import lu.zentabex.printresizer.exceptions.PrintException;
import lu.zentabex.printresizer.model.PageRangeParser;
import lu.zentabex.printresizer.loading.ImageRequest;

public final class UriLoader implements Callable<UriLoadResult> {

    private static final Logger LOG = LoggerFactory.getLogger(UriLoader.class);

    private final ContentResolver resolver;
    private final ImageRequest loadable;
    private final PageContext pageContext;

    public UriLoader(ImageRequest inLoadable, ContentResolver contentResolver, PageContext pageContext) {
        this.loadable = inLoadable;
        this.resolver = contentResolver;
        this.pageContext = pageContext;
    }

    @Override
    public UriLoadResult call() throws InvalidPageRangeException, InvalidNumberingException, PageOutOfBoundsException {
        Uri uri = loadable.getUri();
        try {
            LOG.debug("Loading resource from uri {} with type {}", uri, resolver.getType(uri));
            String type = resolver.getType(uri);
            // A null type makes the request count as an error in PageLoadTask.
            if(type == null) return null;
            // Lower-casing with the root locale keeps the prefix check independent of the device
            // language.
            type = type.toLowerCase(Locale.ROOT);
            if(type.startsWith("image/")) {
                return loadImage();
            } else if(type.equals("application/pdf")) {
                return loadPdf();
            }
        } catch (IOException e) {
            LOG.warn("An error occurred while loading the bitmap", e);
        } catch (PrintException e) {
            LOG.warn("The file type is not supported on your platform", e);
        }
        return null;
    }

    private UriLoadResult loadImage() throws IOException {
        ElementLoadResult<ElementBitmap> elementLoadResult = ElementBitmap.Companion.loadFromUri(loadable.getUri(), pageContext.getImageStore());
        return new UriLoadResult(loadable, Collections.singletonList(elementLoadResult), false);
    }

    private UriLoadResult loadPdf() throws IOException, InvalidPageRangeException, InvalidNumberingException, PageOutOfBoundsException, PrintException {
        // A local copy, so that a request with null extras can be replaced by one with an empty
        // map that later puts can write into.
        ImageRequest loadable = this.loadable;
        if(loadable.getExtras() == null) {
            loadable = new ImageRequest(loadable.getUri(), new HashMap<>());
        }
        int[] pageIndices;
        Object rawPageRange = loadable.getExtras().get("inPage");
        // A non-empty inPage range is parsed against the page count that an earlier interaction
        // pass stored in outPageCount, or 0 if it is absent.
        if(rawPageRange != null && rawPageRange.toString().length() != 0) {
            Object pageCount = loadable.getExtras().get("outPageCount");
            int pageCountInt = pageCount == null ? 0 : (Integer) pageCount;
            pageIndices = PageRangeParser.INSTANCE.parse(rawPageRange.toString(), true, pageCountInt);
        } else {
            int pageCount = ElementPDF.Companion.getPageCount(resolver, loadable.getUri());
            // A single-page PDF needs no choice, so page index 0 is loaded directly.
            if(pageCount == 1) {
                pageIndices = new int[]{ 0 };
            } else {
                // Multi-page documents need the user to pick the pages first
                loadable.getExtras().put("outInteraction", 1);
                // The request returned here carries these extras, so the caller can show the page
                // count and send the request back with inPage filled in.
                loadable.getExtras().put("outPageCount", pageCount);
                return new UriLoadResult(loadable, null, true);
            }
        }
        // Only the parsed page indices are loaded, each as its own element result.
        List<ElementLoadResult<ElementPDF>> loaded = ElementPDF.Companion.loadPages(loadable.getUri(), pageContext.getImageStore(), pageIndices);
        return new UriLoadResult(loadable, loaded, false);
    }
}
