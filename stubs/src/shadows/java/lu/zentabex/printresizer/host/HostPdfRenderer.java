// Host stand-in (Robolectric shadow): android.graphics.pdf.PdfRenderer on Apache PDFBox, for reading PDF pages.
package lu.zentabex.printresizer.host;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@Implements(PdfRenderer.class)
public class HostPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    PDDocument document;
    PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Reads the whole file from offset 0 without moving or closing the descriptor
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) > 0) ;
        this.input = input;
        this.document = PDDocument.load(bytes.array());
        this.renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        // No closed check here, so after close this throws NullPointerException, where the
        // platform throws IllegalStateException.
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (document == null) throw new IllegalStateException("Already closed");
        // Nothing checks for a page still open, so several pages can be open at once; the platform
        // allows one and throws IllegalStateException.
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        // Like the platform, closing the renderer also closes its descriptor
        try {
            if (document != null) document.close();
            if (input != null) input.close();
        } catch (IOException ignored) {
        }
        document = null;
        input = null;
    }

    @Implementation
    protected void finalize() {
    }
}
