package com.evsario.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

/*
 * Helper class for working with Bitmaps
 */
public class BitmapUtils {
	private static final String TAG = BitmapUtils.class.getName();

	private BitmapUtils() {
	}

	/**
	 * Return bitmap decoded from given byteArray, subsampled when it is larger
	 * than given width and height. Returns null on error.
	 * 
	 * @param byteArray
	 * @param width
	 * @param height
	 * @return decoded Bitmap
	 */
	@SuppressLint("NewApi")
	public static Bitmap scaleImage(byte[] byteArray, int width, int height) {
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = true;
			options.inPurgeable = true;
			// The first decode only fills outWidth/outHeight without allocating pixels, so the
			// sample size can be picked before the real decode.
			options.inJustDecodeBounds = true;
			if (Build.VERSION.SDK_INT >= 10) {
				options.inPreferQualityOverSpeed = false;
			}
			
			if (Build.VERSION.SDK_INT >= 11) {
				options.inMutable = false;
			}
			
			BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,
					options);

			// Must be false before the second decode, otherwise it returns no pixels.
			options.inJustDecodeBounds = false;

			int actualW = options.outWidth;
			int actualH = options.outHeight;

			// Sample size is the rounded ratio of the smaller side to the requested one
			int scale = 1;
				// Scaling happens only when both requested sides are non-zero and the image
				// exceeds at least one of them; otherwise the sample size stays 1.
				if (height != 0 && width != 0 && (actualH > height || actualW > width)) {
		        // The ratio is taken on the image's shorter side, e.g. a 2000x1200 image with
		        // height 300 gives round(1200/300)=4.
		        if (actualW > actualH) {
		        	scale = Math.round(actualH / (float)height);
				} else {
		        	scale = Math.round(actualW / (float)width);
				}
			}
			// The decoder may round the sample size down to a power of two, so a value of 3 can
			// act as 2.
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
		} catch (Exception e) {
			// Any failure, including a null array, is logged and the method falls through to
			// return null.
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return null;		
	}
}
