/*
 * Runs a PrintDocumentAdapter through its lifecycle without the print dialog: onStart, then
 * onLayout with the stored attributes, then onWrite of all pages into a file, then onFinish.
 * Control passes from the layout callback to the write callback. Each ending (success, failure,
 * cancellation, or a file that cannot be opened) closes the output once, calls finish, and reports
 * to the CallbackPrint exactly once.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Writes what a PrintDocumentAdapter (such as a WebView's) prints into a PDF file, without the
 * system print dialog. It sits in android.print because the adapter's result callbacks can only be
 * created from this package.
 */
public class PdfPrint {
    /**
     * Page size, resolution and margins handed to onLayout for every document this instance
     * prints.
     */
    private final PrintAttributes printAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    public interface CallbackPrint {
        void onSuccess(String path);

        void onFailure(Exception ex);
    }

    /**
     * Lays out the document with the attributes given to the constructor, then writes all pages to
     * directory/fileName. The callback runs once, when the adapter reports the end of the write.
     */
    public void print(final PrintDocumentAdapter printAdapter, final File directory, final String fileName,
                      final CallbackPrint callback) {
        printAdapter.onStart();
        // Passes null for the previous attributes, the cancellation signal and the extras, so the
        // adapter sees a first layout that nothing can cancel.
        printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final File file = new File(directory, fileName);
                final ParcelFileDescriptor output;
                try {
                    // The file is opened only after layout succeeds, so a failed layout never
                    // creates or truncates it.
                    output = openOutput(directory, file);
                } catch (IOException e) {
                    // onFinish is still called, even though nothing was written.
                    finish(printAdapter, null);
                    callback.onFailure(e);
                    return;
                }

                // This CancellationSignal is never cancelled here.
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        // The descriptor is closed before success is reported, so the file is
                        // complete when the caller reads the path.
                        finish(printAdapter, output);
                        callback.onSuccess(file.getAbsolutePath());
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        // A partly written file is left on disk.
                        finish(printAdapter, output);
                        callback.onFailure(new Exception(String.valueOf(error)));
                    }

                    @Override
                    public void onWriteCancelled() {
                        finish(printAdapter, output);
                        callback.onFailure(new Exception("PDF write cancelled"));
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                finish(printAdapter, null);
                callback.onFailure(new Exception(String.valueOf(error)));
            }

            @Override
            public void onLayoutCancelled() {
                finish(printAdapter, null);
                callback.onFailure(new Exception("PDF layout cancelled"));
            }
        }, null);
    }

    private ParcelFileDescriptor openOutput(File directory, File file) throws IOException {
        // A missing folder that cannot be created gives an IOException. An existing folder is used
        // as it is.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create folder " + directory);
        }
        // CREATE with TRUNCATE replaces any existing file of that name.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
    }

    private void finish(PrintDocumentAdapter printAdapter, ParcelFileDescriptor output) {
        // output is null when the file was never opened. Close errors are ignored because the
        // result has already been decided.
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignore) {
            }
        }
        // Always runs last, after the file is closed.
        printAdapter.onFinish();
    }
}
