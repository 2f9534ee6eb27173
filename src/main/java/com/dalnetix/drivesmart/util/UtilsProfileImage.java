/*
 * Decodes in two passes, bounds then pixels, picks a power-of-two sample size, then applies one
 * matrix for the final scale and, for camera pictures, the EXIF rotation.
 */
package com.dalnetix.drivesmart.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.dalnetix.drivesmart.Application;

import java.io.IOException;
import java.io.InputStream;

/**
 * Prepares a picture chosen or taken by the user as profile image: decoded at a reduced size,
 * scaled to fit MAX_SIZE pixels and, for a camera picture, turned upright as its EXIF data says.
 */
public class UtilsProfileImage {

	private static final int MAX_SIZE = 400;

	public static Bitmap processBitmap(Uri uri, boolean isCamera) throws Exception {
		ContentResolver resolver = Application.getContext().getContentResolver();

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream in = resolver.openInputStream(uri);
		try {
			// This stream is used up by the bounds pass, so the pixels need the second stream
			// opened below.
			BitmapFactory.decodeStream(in, null, bounds);
		} finally {
			in.close();
		}

		// Halve the decoded size while it stays at least MAX_SIZE
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Example: 3000x2000 gives 1500 and 750, both at least 400, so the sample becomes 4 and
		// decodes about 750x500; bounds of 0 keep it at 1.
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIZE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap;
		in = resolver.openInputStream(uri);
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		// decodeStream returns null for data it cannot decode.
		if (bitmap == null) {
			throw new IOException("Cannot decode image " + uri);
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Continuing the example, 400/750 gives about 0.53 and a 400x267 result; the min with 1
		// never enlarges a picture already under 400.
		float scale = Math.min(1f, (float) MAX_SIZE / Math.max(width, height));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		if (isCamera) {
			matrix.postRotate(getCameraRotation(uri));
		}
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	private static int getCameraRotation(Uri uri) throws IOException {
		ExifInterface exif = new ExifInterface(uri.getPath());
		// A missing tag reads as normal, and mirrored orientations also give 0.
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}
}
