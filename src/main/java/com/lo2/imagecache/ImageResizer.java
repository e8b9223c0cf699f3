package com.lo2.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * A simple subclass of {@link ImageWorker} that resizes images from resources given
 * a target width and height. Useful for when the input images might be too large
 * to simply load directly into memory.
 */
public class ImageResizer extends ImageWorker {
    /**
     * Target size in pixels that guides sampling. The decoded image is not cut to exactly this
     * size.
     */
    protected int reqWidth;
    protected int reqHeight;

    /**
     * Initialize providing a single target image size (used for both width and height);
     *
     * @param context
     * @param imageSize
     */
    public ImageResizer(Context context, int imageSize) {
        super(context);
        setImageSize(imageSize);
    }

    /**
     * Set the target image width and height.
     *
     * @param reqWidth
     * @param reqHeight
     */
    public void setImageSize(int reqWidth, int reqHeight) {
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    /**
     * Set the target image size (width and height will be the same).
     *
     * @param size
     */
    public void setImageSize(int size) {
        setImageSize(size, size);
    }

    /**
     * Samples down the bitmap of the given resource to the target size.
     *
     * @param resId
     * @return
     */
    private Bitmap decodeSampledBitmapFromResource(int resId) {
        return decodeSampledBitmapFromResource(this.context.getResources(),
                resId, this.reqWidth, this.reqHeight);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // data must be a resource id in decimal string form. Anything else throws
        // NumberFormatException.
        return decodeSampledBitmapFromResource(Integer.parseInt(String.valueOf(data)));
    }


    /**
     * Decode and sample down a bitmap from resources to the requested width and
     * height.
     *
     * @param res       The resources object containing the image data
     * @param resId     The resource id of the image data
     * @param reqWidth  The requested width
     * @param reqHeight The requested height
     * @return A bitmap sampled down from the original with the same aspect
     * ratio
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res,
                                                         int resId, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass returns no bitmap. It only fills options.outWidth and options.outHeight.
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        Log.d("ImageWorker", "sample size:" + options.inSampleSize + " actual:" + options.outWidth + "x" + options.outHeight
                + " target:" + reqWidth + "x" + reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}. The size is taken from the
     * ratio of the smaller image side to the requested one and then raised until the decoded
     * image has no more than twice the requested number of pixels.
     *
     * @param options   An options object with out* params already populated (run through a decode*
     *                  method with inJustDecodeBounds==true
     * @param reqWidth  The requested image width after processing.
     * @param reqHeight The requested image height after processing.
     * @return The value to be used as inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // 1 means no downsampling. An image no larger than the target on both sides keeps it.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            if (width > height) {
                // The ratio is taken from the shorter side, so that side ends up near its target.
                // For example, 4000x3000 with a 1000x1000 target gives round(3000/1000) = 3. The
                // decoder may round this down to a power of two.
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into the memory of the device.
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Each step divides the pixel count by the square of the sample size. For 4000x3000 at
            // size 3, 12,000,000 / 9 ≈ 1,333,333, which is under the cap of 2,000,000, so 3 stays.
            // A rounded ratio of 0 is raised to at least 1 here, because dividing a float by 0
            // gives Infinity.
            while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
                inSampleSize++;
            }


        }

        return inSampleSize;
    }
}
