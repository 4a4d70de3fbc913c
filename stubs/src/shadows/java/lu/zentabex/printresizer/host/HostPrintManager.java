// Host stand-in (Robolectric shadow): PrintManager.print plays the print spooler's "Save as PDF" printer and keeps the written PDF.
package lu.zentabex.printresizer.host;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

@Implements(PrintManager.class)
public class HostPrintManager {
    private static volatile File lastFile;
    private static volatile String status;
    private static volatile PrintDocumentAdapter lastAdapter;
    private static volatile boolean noPrintActivity;
    private static int jobCount;

    @RealObject private PrintManager realManager;

    /** Folder of the written PDFs: system property print.dir, else print-spooler in the temp folder. */
    public static File getOutputDir() {
        return new File(System.getProperty("print.dir", new File(System.getProperty("java.io.tmpdir"), "print-spooler").getPath()));
    }

    /** The file of the last print job; complete once {@link #getStatus()} is "finished". */
    public static File getLastPrintedPdf() {
        return lastFile;
    }

    /** The adapter the app handed to the last print job, for driving it as the spooler does (other page ranges). */
    public static PrintDocumentAdapter getLastAdapter() {
        return lastAdapter;
    }

    /** Plays a device where no activity shows the print dialog: print throws ActivityNotFoundException. */
    public static void setNoPrintActivity(boolean missing) {
        noPrintActivity = missing;
    }

    /** null before any job, then "running", "finished", "cancelled" or "failed: reason". */
    public static String getStatus() {
        return status;
    }

    /** Pumps the main looper until the last job ended or the time is up; returns its PDF if it finished. */
    public static File awaitPrint(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        } while ("running".equals(status) && System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
        return "finished".equals(status) ? lastFile : null;
    }

    public static void reset() {
        lastFile = null;
        status = null;
        lastAdapter = null;
        noPrintActivity = false;
    }

    /**
     * Like the spooler: onStart, onLayout with the attributes completed by the printer's defaults, onWrite of all
     * pages into a file, onFinish; the adapter's calls arrive on the main thread.
     */
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        if (noPrintActivity) throw new ActivityNotFoundException("No activity shows the print dialog");
        PrintAttributes.MediaSize media = attributes != null && attributes.getMediaSize() != null ? attributes.getMediaSize()
                : Locale.getDefault().getCountry().matches("US|CA") ? PrintAttributes.MediaSize.NA_LETTER : PrintAttributes.MediaSize.ISO_A4;
        PrintAttributes printAttributes = new PrintAttributes.Builder()
                .setMediaSize(media)
                .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE)
                .build();
        File dir = getOutputDir();
        dir.mkdirs();
        File file = new File(dir, printJobName.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + (++jobCount) + ".pdf");
        lastFile = file;
        lastAdapter = adapter;
        status = "running";
        Handler main = new Handler(Looper.getMainLooper());
        CancellationSignal signal = new CancellationSignal();
        Bundle metadata = new Bundle();
        metadata.putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false);
        main.post(() -> {
            adapter.onStart();
            adapter.onLayout(null, printAttributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    main.post(() -> write(adapter, file, signal, main));
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    end(adapter, null, "failed: " + error, main);
                }

                @Override
                public void onLayoutCancelled() {
                    end(adapter, null, "cancelled", main);
                }
            }, metadata);
        });

        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        info.setAttributes(printAttributes);
        info.setCopies(1);
        info.setState(PrintJobInfo.STATE_QUEUED);
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, realManager));
    }

    private static void write(PrintDocumentAdapter adapter, File file, CancellationSignal signal, Handler main) {
        ParcelFileDescriptor destination;
        try {
            destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        } catch (IOException e) {
            end(adapter, null, "failed: " + e, main);
            return;
        }
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, signal, new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                end(adapter, destination, "finished", main);
            }

            @Override
            public void onWriteFailed(CharSequence error) {
                end(adapter, destination, "failed: " + error, main);
            }

            @Override
            public void onWriteCancelled() {
                end(adapter, destination, "cancelled", main);
            }
        });
    }

    private static void end(PrintDocumentAdapter adapter, ParcelFileDescriptor destination, String result, Handler main) {
        try {
            if (destination != null) destination.close();
        } catch (IOException ignored) {
        }
        main.post(() -> {
            adapter.onFinish();
            status = result;
        });
    }
}
