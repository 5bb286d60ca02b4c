/*
 * Reads and writes files in the app's private internal storage through a Context. Internal_write
 * appends text, encoded with the platform default charset, to the end of a file. Internal_read
 * returns the whole file, decoded once and trimmed, or null when the file is missing or a read
 * fails. readFileData returns an open BufferedReader that the caller must close, or null if
 * opening fails.
 */
package nfc.api.general_fun;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Internal_file_stream {

	public Internal_file_stream(){
		
	}

	public static void Internal_write(String content, String FileNM, Context mContext){
		FileOutputStream writer;
		// getDir creates a private directory with this name if it is absent; the file opened next
		// is placed in the app's files directory, not inside that directory.
		mContext.getDir(FileNM, mContext.MODE_APPEND);
		writer = null;
		try {
			// MODE_APPEND keeps the existing content and writes at the end, creating the file if
			// needed.
			writer = mContext.openFileOutput(FileNM, mContext.MODE_APPEND);
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		}

		try {
			writer.write(content.getBytes());
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		try {
			writer.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}

	}

	public static String Internal_read(String FileNM, Context mContext){
		String content="";
		byte[] buff = new byte[256];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int len;

		try {
			FileInputStream reader = mContext.openFileInput(FileNM);
			while ((len = reader.read(buff)) != -1) {
				// Chunks are collected as raw bytes and decoded once, so characters split across
				// chunks stay intact; only the whole content is trimmed.
				bytes.write(buff, 0, len);
			}
			content = bytes.toString().trim();

			reader.toString();
			reader.close();

			return content;
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an exception, so null means failure while "" means an empty or
		// all-whitespace file.
		return null;
	}
	
	public static BufferedReader readFileData(String fileName, Context mContext){
        BufferedReader br = null;

        try {
           FileInputStream fin = mContext.openFileInput(fileName);
           br = new BufferedReader(new InputStreamReader(fin));
        } catch (Exception e) {
            e.printStackTrace();
        }
    return br;
    }
	

}
