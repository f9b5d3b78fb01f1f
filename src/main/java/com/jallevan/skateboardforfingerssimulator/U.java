/*
 * Holds small static helpers grouped in nested classes. The bitmap helper reads an image's size
 * first and then decodes it at a reduced sample size that still covers the requested size.
 */
package com.jallevan.skateboardforfingerssimulator;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Helper namespaces.
 */
public class U {

    public static class bitmap {
        /**
         * Decodes the resource at the largest power-of-two sample size that still keeps it at
         * least reqWidth by reqHeight.
         */
        public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only pass: no pixels are allocated, only outWidth and outHeight are filled
            // in.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);

            options.inSampleSize = 1;
            // Example: a 1000x800 image with a 200x200 request goes to 2 (500x400), then 4
            // (250x200), and stops before 8, where 125 is below 200, so it decodes at 250x200.
            while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                    && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(res, resId, options);
        }
    }
}
