/*
 * Joins two JVMs' Bluetooth socket shadows over one loopback TCP socket that carries
 * length-prefixed messages. send and receive frame a message as a 4-byte big-endian length
 * followed by its bytes, so a 5-byte message goes out as 00 00 00 05 and then the 5 bytes. carry
 * starts two daemon threads, one for each direction.
 */
package norviRix;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * The air between two phones that run in two JVMs (see KeyHandOverJobTest): a local TCP connection
 * that carries whole messages. carry(socket, air) joins a phone's Bluetooth socket to it: what the app
 * writes on the socket (ShadowBluetoothSocket's output sink) goes out as one message per write, and
 * each message that comes in is what the app reads next (the socket's input feeder).
 */
class Air {

	static void send(Socket air, byte[] message) throws IOException {
		DataOutputStream out = new DataOutputStream(air.getOutputStream());
		// Locked on the socket, because the test thread and carry's thread can both send on the
		// same link, and two writers could otherwise interleave a length with another message's
		// bytes.
		synchronized (air) {
			out.writeInt(message.length);
			out.write(message);
			out.flush();
		}
	}

	static byte[] receive(Socket air) throws IOException {
		DataInputStream in = new DataInputStream(air.getInputStream());
		// The length comes first and readFully waits for all of its bytes, so the reader always
		// gets whole messages.
		byte[] message = new byte[in.readInt()];
		in.readFully(message);
		return message;
	}

	static void carry(BluetoothSocket socket, Socket air) {
		InputStream written = shadowOf(socket).getOutputStreamSink();
		OutputStream read = shadowOf(socket).getInputStreamFeeder();
		daemon(() -> {
			byte[] b = new byte[1024];
			// polled: a pipe whose last writer thread has ended fails a blocking read
			for (int n; !air.isClosed(); Thread.sleep(10))
				if ((n = written.available()) > 0)
					send(air, Arrays.copyOf(b, written.read(b, 0, Math.min(n, b.length))));
			return null;
		});
		daemon(() -> {
			for (;;) {
				// Ends only when receive throws, which happens when the TCP link closes, and the
				// thread then stops quietly in daemon's catch.
				read.write(receive(air));
				read.flush();
			}
		});
	}

	private interface Work {
		Object run() throws Exception;
	}

	/**
	 * The work runs on a daemon thread named "air" so that the JVM can exit while the work is
	 * still blocked in a read.
	 */
	private static void daemon(Work work) {
		Thread t = new Thread(() -> {
			try {
				work.run();
			} catch (Exception e) {
				// the link ends when either phone closes its socket
			}
		}, "air");
		t.setDaemon(true);
		t.start();
	}
}
