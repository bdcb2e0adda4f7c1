/*
 * Decodes bitmaps from files, optionally downsampled, turning a failed decode into a checked
 * IOException, and sets an image view's alpha.
 */
package nz.co.meldavia.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Bitmap and image view helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAImageUtil {

    /**
     * Decodes the image file, every {@code sampleSize}-th pixel in each direction (1 for all).
     *
     * @throws IOException when the file cannot be decoded
     */
    public static Bitmap decodeFile(File file, int sampleSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The sample size divides width and height, so 4 gives a quarter of each side and a
        // sixteenth of the pixels; values below 1 act as 1.
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        // BitmapFactory reports an unreadable or undecodable file as null rather than throwing, so
        // it is turned into an IOException here.
        if (bitmap == null) {
            throw new IOException("could not decode image: " + file);
        }
        return bitmap;
    }

    /** Same as {@link #decodeFile(File, int)}. */
    public static Bitmap loadBitmap(File file, int sampleSize) throws IOException {
        return decodeFile(file, sampleSize);
    }

    /** Sets the image's alpha, 0 (transparent) to 255 (opaque). */
    public static void setAlpha(ImageView imageView, int alpha) {
        imageView.setImageAlpha(alpha);
    }
}
