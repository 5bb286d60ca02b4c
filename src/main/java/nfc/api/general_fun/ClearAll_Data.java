/*
 * Recursively deletes the app's private data folder contents, keeping only the lib entry.
 */
package nfc.api.general_fun;

import java.io.File;

import android.content.Context;

public class ClearAll_Data {

	/**
	 * Deletes everything in the app's data folder except lib.
	 */
	public static void clearApplicationData(Context context){
		// The cache folder's parent is the app's data folder.
		File appDir = new File(context.getCacheDir().getParent());
		String[] children = appDir.list();
		if (children == null)
			return;
		for (String s : children) {
			if (!s.equals("lib"))
				deleteDir(new File(appDir, s));
		}
	}

	private static boolean deleteDir(File dir){
		String[] children = dir.list();
		if (children != null) {
			for (String s : children)
				deleteDir(new File(dir, s));
		}
		// Children are deleted first, because File.delete fails on a non-empty folder.
		return dir.delete();
	}
}
