/*
 * Saves and loads Bitmaps as files in the app's private internal storage, keyed only by file name
 * through the given Context. writeBitmap rejects bad input before touching storage, and both
 * methods turn I/O failures into false or null.
 */
package com.melrato.keybutler.util.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Internal {

	public static boolean writeBitmap(Context context, Bitmap bmp, String name,
			Bitmap.CompressFormat compFormat, int quality) {
		boolean result;

		// Refuses null or empty names and qualities outside 0..100, the range Bitmap.compress
		// accepts.
		if (bmp == null || name == null || name.equals("") || quality > 100
				|| quality < 0) {
			result = false;
		} else {
			try {
				// MODE_PRIVATE replaces any existing file with the same name.
				FileOutputStream out = context.openFileOutput(name,
						Context.MODE_PRIVATE);
				result = bmp.compress(compFormat, quality, out);
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = false;
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
		}

		return result;
	}

	public static Bitmap readBitmap(Context context, String name) {
		Bitmap result;

		try {
			FileInputStream in = context.openFileInput(name);
			// decodeStream gives null for bytes that are not a decodable image, so a null result
			// covers both missing and unreadable files.
			result = BitmapFactory.decodeStream(in);
			in.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	private Internal() {

	}
}
