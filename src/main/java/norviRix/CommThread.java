/*
 * Runs the server side of a Bluetooth link, keeping the socket and its streams in static fields
 * shared by a reader thread, a write method and a static cancel. The run loop reads while
 * ServerSocket.ServerON is false, and each read that gets bytes is published through
 * GlobalVar.HasGetPRC_Data with ServerSocket.NowState set to "1". A failed read ends the loop
 * after logging. A failed write closes everything through cancel and is rethrown as
 * InterruptedException. Each new instance replaces the shared socket and streams that every
 * instance and cancel use.
 */
package norviRix;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.file_stream;

public class CommThread extends Thread {
	/**
	 * Static so that cancel can close the connection without an instance.
	 */
	private static BluetoothSocket socket = null;
	private static OutputStream ostream = null;
	private static InputStream istream;

	private final Handler handler;

	public CommThread(BluetoothSocket socket, Handler handler) {
		CommThread.socket = socket;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		this.handler = handler;

		// If getInputStream throws, both streams stay null; if only getOutputStream throws,
		// istream is set and ostream stays null.
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {

		}

		istream = tmpIn;
		ostream = tmpOut;
	}

	public void run() {
		StringBuffer sb = new StringBuffer();
		final byte[] buffer = new byte[1024];
		int bytes = 0;
		while (!ServerSocket.ServerON) {
			try {
				// A fresh 300-byte array each pass, so the array already handed to HasGetPRC_Data
				// is not filled by the next read; its length stays 300 whatever the byte count.
				GlobalVar.GetPRC_Data = new byte[300];
				bytes = istream.read(GlobalVar.GetPRC_Data);

				if (bytes > 0) {
					GlobalVar.HasGetPRC_Data = GlobalVar.GetPRC_Data;
					ServerSocket.NowState = "1";
					sb.append(new String(buffer, 0, bytes));

					if (ServerSocket.ServerON == true) {
						cancel("ServerON_close");
						break;
					}
				}
			} catch (IOException e) {
				// Any read IOException logs to logcat and log.txt, then stops the thread.
				LogShow.Log_Show("EF-BTBee", e.toString());
				file_stream.writeText_continue("Info", "log.txt",
						"CommandThread," + e.toString() + "\n", true);
				break;
			}
		}
	}

	/* Call this from the main activity to send data to the remote device */
	public void write(byte[] b) throws InterruptedException {

		try {
			ostream.write(b);
		} catch (IOException e) {
			LogShow.Log_Show("EF-BTBee", e.toString());
			file_stream.writeText_continue("Info", "log.txt",
					"CommandThread_Write," + e.toString() + "\n", true);
			// Closes the socket and streams before rethrowing, so the connection cannot be reused
			// after a failed write.
			cancel("write_error");
			throw new InterruptedException(e.toString());
		}
	}

	/* Call this from the main activity to shutdown the connection */
	public static void cancel(String fromObj) {
		try {
			file_stream.writeText_continue("Info", "log.txt", "Cancel_6_1"
					+ "," + fromObj + "\n", true);
			// Closes input, output, then socket; an IOException at any step skips the rest,
			// including the second log line.
			if (istream != null) {
				istream.close();
			}
			if (ostream != null) {
				ostream.close();
			}
			if (socket != null) {
				socket.close();
			}
			file_stream.writeText_continue("Info", "log.txt", "Cancel_6_2"
					+ "," + fromObj + "\n", true);
		} catch (IOException e) {
		}
	}
}
