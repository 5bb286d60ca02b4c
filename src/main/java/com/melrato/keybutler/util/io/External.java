/*
 * Reads, writes, deletes and checks files whose paths are relative to the external storage root.
 * available() tells whether that storage is mounted. Each method resolves its path against
 * Environment.getExternalStorageDirectory() on every call and keeps no state. Failures are printed
 * and turned into false or null instead of being thrown.
 */
package com.melrato.keybutler.util.io;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class External {

	// write string to a file on external storge and return true if success
	public static boolean write(String filePathAndName, String data,
			boolean append) {
		boolean result = true;
		try {
			File extStorePath = Environment.getExternalStorageDirectory();
			// A path with a slash, such as "backup/keys.txt", splits into two or more parts, so
			// its parent folder "backup" is built first; a bare name like "keys.txt" gives one
			// part and skips this step.
			if (filePathAndName.split("/").length > 1) {
				// if the path doesn't exists
				File folder = new File(extStorePath, filePathAndName.substring(
						0, filePathAndName.lastIndexOf("/")));

				// this will create all the path you define
				if (!folder.exists()) {
					// mkdirs creates every missing level of the folder chain, not just the last
					// one.
					folder.mkdirs();
				}
			}

			File f = new File(extStorePath, filePathAndName);
			// With append true the data goes after the existing content; with false the file is
			// truncated first.
			FileWriter fWriter = new FileWriter(f, append);
			BufferedWriter out = new BufferedWriter(fWriter);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	// read a file on external storage as string
	public static String readString(String filePathAndName) {
		String str = null;

		try {
			File extStorePath = Environment.getExternalStorageDirectory();
			File f = new File(extStorePath, filePathAndName);
			FileInputStream inStream = new FileInputStream(f);
			try {
				FileChannel fc = inStream.getChannel();
				// Maps the whole file read-only, from offset 0 to its current size, so the bytes
				// are decoded in one pass with the platform default charset.
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
						fc.size());
				Charset charset = Charset.defaultCharset();
				str = charset.decode(bb).toString();
			} finally {
				inStream.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}

	public static boolean remove(String filePathAndName) {
		boolean result;

		try {
			File extStorePath = Environment.getExternalStorageDirectory();
			File f = new File(extStorePath, filePathAndName);
			// delete returns false both when the file is absent and when it could not be removed,
			// so false does not tell the two apart.
			result = f.delete();

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	public static boolean exists(String filePathAndName) {
		boolean result;

		try {
			File extStorePath = Environment.getExternalStorageDirectory();
			File f = new File(extStorePath, filePathAndName);
			result = f.exists();

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	public static boolean available() {
		// Only the read-write mounted state counts; a read-only mount or any other state gives
		// false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	private External() {

	}

}
