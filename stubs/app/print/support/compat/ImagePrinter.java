package app.print.support.compat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small replacement for the outside print-support library's image printer, which no registry here
 * serves; only the members this app calls. It opens and decodes the image, then hands a one-page
 * document with the image fitted on the page to the platform's PrintManager. The print service
 * that turns the job into paper is the phone's.
 */
public class ImagePrinter {
	private final Context context;
	private int scaleMode;

	public ImagePrinter(Context context) {
		this.context = context;
	}

	/** Mode 2 fills the page with the image; any other mode fits the whole image on it. */
	public void setScaleMode(int scaleMode) {
		this.scaleMode = scaleMode;
	}

	public void printImage(final String jobName, Uri image) throws FileNotFoundException {
		InputStream in = context.getContentResolver().openInputStream(image);
		final Bitmap bitmap = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
			// the image is already read
		}
		if (bitmap == null) {
			throw new FileNotFoundException("Not an image: " + image);
		}
		PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
		printManager.print(jobName, new PrintDocumentAdapter() {
			private PrintAttributes attributes;

			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
					CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
				attributes = newAttributes;
				PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
						.setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(1).build();
				callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
					CancellationSignal cancellationSignal, WriteResultCallback callback) {
				PrintedPdfDocument document = new PrintedPdfDocument(context, attributes);
				try {
					PdfDocument.Page page = document.startPage(0);
					RectF content = new RectF(page.getInfo().getContentRect());
					float scaleX = content.width() / bitmap.getWidth();
					float scaleY = content.height() / bitmap.getHeight();
					float scale = (scaleMode == 2) ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					matrix.postTranslate(content.left + (content.width() - bitmap.getWidth() * scale) / 2,
							content.top + (content.height() - bitmap.getHeight() * scale) / 2);
					page.getCanvas().clipRect(content);
					page.getCanvas().drawBitmap(bitmap, matrix, null);
					document.finishPage(page);
					document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
					callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
				} catch (IOException e) {
					callback.onWriteFailed(e.getMessage());
				} finally {
					document.close();
				}
			}
		}, null);
	}
}
