/*
 * Runs the client side of a Bluetooth RFCOMM key exchange and reports the outcome to a caller's
 * Handler. InitialSetting splits the target string, unpairs the device, arms a 10-second fallback
 * and connects on a background thread. Once connected, connect starts a CommThread_Client reader,
 * sends the client random and schedules ClientTimerTask every 100 ms. The reader stores each frame
 * in GlobalVar.HasGetPRC_Data and sets NowState to "1"; the task consumes it. CancelTask ends the
 * run once, putting the result in MsgString and GlobalVar.ErrorStatus and sending message 2 with
 * DID_Ascii.
 */
package norviRix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melrato.ble.lime.MyApp;

import general.ssl.nfc.RSA_Encrypt;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import nfc.api.API_PRCProcess;
import nfc.api.GlobalVar;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

public class ClientSocket {
	public static String uuid = "";
	private static BluetoothAdapter _bluetooth = null;
	private static BluetoothSocket socket = null;
	public static boolean ClientON = false;
	private static Handler _handler = new Handler();

	private static Handler FinishMsg;
	private static boolean ShowMsg;
	static BluetoothDevice device;
	static CommThread_Client comm;
	private static Context mContext;

	public static String NowState = "0"; // 0 -> Normol State , 1-> Get MSG
	private static int total_count;
	private static String DID_Ascii;

	public static Timer Client_timer;
	public static ClientTimerTask Client_task;
	private static String MsgString = "";

	/**
	 * Posted 10 s after InitialSetting, it reports PRC_BT_Fail only while CloseWait is still true,
	 * meaning connect never got past socket.connect and the first write.
	 */
	private static Runnable timerRun_Count_Down = new Runnable() {
		@Override
		public void run() {
			if (CloseWait) {
				MsgString = "PRC_BT_Fail";
				GlobalVar.ErrorStatus = MsgString;
				Message toPRC = Message.obtain();
				toPRC.what = 2;
				toPRC.obj = DID_Ascii;
				toPRC.setTarget(FinishMsg);
				toPRC.sendToTarget();
			}
		}
	};

	/**
	 * Polling state machine run every 100 ms; total_count caps it at about 101 ticks, roughly 10
	 * s, before a forced failure goes through CancelTask.
	 */
	public static class ClientTimerTask extends TimerTask {
		@Override
		public void run() {
			if (total_count > 100) {
				Client_timer.cancel();
				Client_task.cancel();
				// A non-empty MsgString is needed, because CancelTask notifies the handler only
				// when MsgString is set.
				if (MsgString.equals("")) {
					MsgString = "PRC_BT_Fail";
				}
				CancelTask();
				return;
			}
			total_count++;

			byte[] getStart = new byte[5];
			byte[] Start = "stat2".getBytes();
			byte[] Stat4 = "stat4".getBytes();

			byte[] Version = Integer.toString(GlobalVar.nowProtocol)
					.getBytes();
			byte[] getVersion = new byte[Version.length];

			// The first five bytes of the latest frame are its tag; until a frame arrives,
			// getStart matches neither "stat2" nor "stat4".
			if (GlobalVar.HasGetPRC_Data.length > 0) {
				for (int i = 0; i < 5; i++) {
					getStart[i] = GlobalVar.HasGetPRC_Data[i];
				}
			}

			// Frame layout: 5-byte tag, 94-byte public key at 5..98, 64-byte RSA-encrypted session
			// key at 99..162, then the peer's protocol version as text at 163. For example, a
			// nowProtocol of 3 makes that one byte. Resetting NowState to "0" makes each frame
			// handled once.
			if (Arrays.equals(getStart, Start) && NowState == "1") {
				try {
					NowState = "0";
					byte[] AdminPubKey = new byte[94];
					byte[] EncodeAdminSessionKey = new byte[64];

					for (int i = 0; i < 94; i++) {
						AdminPubKey[i] = GlobalVar.HasGetPRC_Data[i + 5];
					}

					for (int i = 0; i < 64; i++) {
						EncodeAdminSessionKey[i] = GlobalVar.HasGetPRC_Data[i
								+ 5 + 94];
					}

					API_PRCProcess.AdminPubKey = RSA_Encrypt
							.ConvertPublicKeyToKey(AdminPubKey);
					API_PRCProcess.AdminSessionKey = RSA_Encrypt.decrypt(
							EncodeAdminSessionKey, API_PRCProcess.ClientPriKey);

					for (int i = 0; i < Version.length; i++) {
						getVersion[i] = GlobalVar.HasGetPRC_Data[i + 5 + 94
								+ 64];
					}

					String getVer = new String(getVersion);
					String Extra_Str = "00";
					try {
						// "Go" is sent only when the peer's version is at least ours; a
						// non-numeric version leaves "00".
						if (Integer.valueOf(getVer) >= GlobalVar.nowProtocol) {
							Extra_Str = "Go";
						}
					} catch (Exception e) {

					}

					comm.write(API_PRCProcess.P2P_ClientSendAddminSession(
							API_PRCProcess.AdminSessionKey, Extra_Str));
					file_stream.writeText_continue("Info", "log.txt",
							"P2P_ClientSendAddminSession,\n", true);
				} catch (InterruptedException e) {
					CancelTask();
					e.printStackTrace();
				} catch (Exception e) {
					CancelTask();
					e.printStackTrace();
				}
			} else if (Arrays.equals(getStart, Stat4) && NowState == "1") {
				NowState = "0";

				// The encrypted TID is 240 bytes at 5..244 when the buffer is longer than 200
				// bytes, otherwise 192 bytes at 5..196 with the rest left zero.
				byte[] Encode_PRC_TID_AES = new byte[240];
				// Cleared first so that a failed decryption leaves an empty TID for
				// PRC_TID_Transfer.
				GlobalVar.PRC_TID = new byte[0];
				file_stream.writeText_continue("Info", "log.txt",
						"P2P_Push_OK,\n", true);

				if (GlobalVar.HasGetPRC_Data.length > 200) {
					for (int i = 5; i < 245; i++) {
						Encode_PRC_TID_AES[i - 5] = GlobalVar.HasGetPRC_Data[i];
					}
				} else {
					for (int i = 5; i < 197; i++) {
						Encode_PRC_TID_AES[i - 5] = GlobalVar.HasGetPRC_Data[i];
					}
				}

				try {
					// The peer can send the plain text PRC_Duplicate instead of ciphertext, so it
					// is found by a substring search before decrypting.
					if (new String(Encode_PRC_TID_AES).indexOf("PRC_Duplicate") > -1) {
						MsgString = "PRC_Duplicate";
						CancelTask();
					} else {
						GlobalVar.PRC_TID = NDKactivity.CallAesDecrypt(
								API_PRCProcess.AdminSessionKey,
								Encode_PRC_TID_AES);
						file_stream.writeText_continue("Info", "log.txt",
								"GlobalVar.PRC_TID," + MsgString + "\n", true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					file_stream.writeText_continue("Info", "log.txt",
							"Exception_GlobalVar.PRC_TID,\n", true);
					CancelTask();
				}

				try {
					String PRC_Result = API_PRCProcess
							.PRC_TID_Transfer(GlobalVar.PRC_TID);
					DID_Ascii = "";

					// A result starting with "DID" carries the DID after the prefix and counts as
					// success: "DIDabc" gives DID_Ascii "abc". A result shorter than 3 characters
					// throws here and reaches the generic catch.
					if (PRC_Result.substring(0, 3).equals("DID")) {
						DID_Ascii = PRC_Result.substring(3, PRC_Result.length());
						PRC_Result = "PRC_Client_OK";
					}

					file_stream.writeText_continue("Info", "log.txt",
							"After_Transfer," + MsgString + "\n", true);

					// Each outcome is echoed to the peer through ClientSendFinal. Admin_Removed is
					// reported locally as Denounce_Admin, and any unknown result as PRC_AddFailed.
					if (PRC_Result.equals("PRC_Client_OK")) {
						comm.write(API_PRCProcess
								.ClientSendFinal("PRC_Client_OK".getBytes()));
						MsgString = "PRC_Client_OK";
					} else if (PRC_Result.equals("PRC_Duplicate")) {
						comm.write(API_PRCProcess
								.ClientSendFinal("PRC_Duplicate".getBytes()));
						MsgString = "PRC_Duplicate";
					} else if (PRC_Result.equals("Admin_Removed")) {
						comm.write(API_PRCProcess
								.ClientSendFinal("Admin_Removed".getBytes()));
						MsgString = "Denounce_Admin";
					} else {
						comm.write(API_PRCProcess
								.ClientSendFinal("PRC_AddFailed".getBytes()));
						MsgString = "PRC_AddFailed";
					}
					file_stream.writeText_continue("Info", "log.txt", "Done,"
							+ MsgString + "\n", true);
					CancelTask();
				} catch (IOException e) {
					e.printStackTrace();
					file_stream.writeText_continue("Info", "log.txt",
							"Exception_PRC_TID_Transfer,\n", true);
					CancelTask();
				} catch (InterruptedException e) {
					e.printStackTrace();
					CancelTask();

				} catch (Exception e) {
					e.printStackTrace();
					CancelTask();
				}
			}
		}
	}

	/**
	 * True from InitialSetting until connect's first write succeeds. While it is true, CancelTask
	 * does nothing and timerRun_Count_Down is the one that reports.
	 */
	private static boolean CloseWait = false;

	/**
	 * Installs a process-wide uncaught-exception handler that logs when GlobalVar.WriteDebug is
	 * "true" and then exits the process.
	 */
	public ClientSocket(Context context) {
		mContext = context;

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				String ErrorInfo = ex.toString();
				if (GlobalVar.WriteDebug != null
						&& GlobalVar.WriteDebug.equals("true")) {
					file_stream
							.writeText_continue(
									"Info",
									"log_monitor1.txt",
									"Client Socket"
											+ MyApp.mSDF.format(new Date(System
													.currentTimeMillis()))
											+ "\n" + ErrorInfo, true);
				}

				System.exit(1);
			}
		});
	}

	/**
	 * ServerMAC holds a 17-character MAC address followed directly by the service UUID string,
	 * which connect uses to open the RFCOMM socket.
	 */
	public static void InitialSetting(String ServerMAC, Handler mMsg) {
		FinishMsg = mMsg;
		String MACID = ServerMAC.substring(0, 17);
		uuid = ServerMAC.substring(17, ServerMAC.length());
		_bluetooth = BluetoothAdapter.getDefaultAdapter();
		device = _bluetooth.getRemoteDevice(MACID);
		// Try to unpair the devices before connection
		unpairDevice(device);

		CloseWait = true;

		ShowProgressMsg();
		FinishMsg.postDelayed(timerRun_Count_Down, 10000);

		new Thread() {
			public void run() {
				_bluetooth.cancelDiscovery();
				try {
					connect(device);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * connect to the bluetooth
	 * 
	 * @param device
	 * @throws Exception
	 */
	protected static void connect(final BluetoothDevice device) throws Exception {
		try {
			try {
				file_stream.DeleteFile("Debug/log.txt");
			} catch (IOException e) {
				e.printStackTrace();
			}

			// ClientON false keeps the reader loop running, and ShowMsg true arms CancelTask for
			// this connection.
			ClientON = false;
			ShowMsg = true;
			Thread.sleep(1000);
			MsgString = "";
			socket = device.createInsecureRfcommSocketToServiceRecord(UUID
					.fromString(uuid));

			total_count = 0;
			file_stream.writeText_continue("Info", "log.txt", uuid + "\n", true);
			// Blocks until the link is up or throws IOException.
			socket.connect();
			file_stream.writeText_continue("Info", "log.txt", "After connect"
					+ "\n", true);

			comm = new CommThread_Client(socket, _handler);
			comm.start();

			comm.write(API_PRCProcess.P2P_ClientRandom());

			// Cleared only after connect and the first write, which hands failure reporting from
			// the countdown runnable to CancelTask.
			CloseWait = false;

			Client_timer = new Timer();
			Client_task = new ClientTimerTask();
			// First tick after 100 ms, then every 100 ms.
			Client_timer.schedule(Client_task, 100, 100);

		} catch (IOException e) {
			socket.close();
			MsgString = "PRC_BT_Fail";
			// call cancelTask to close a hanging socket
			CancelTask();
			LogShow.Log_Show("EF-BTBee", e.toString());
		}
	}

	/**
	 * Message what 5 asks the handler to show progress; ErrorStatus stays "Waiting" until a result
	 * is set.
	 */
	private static void ShowProgressMsg() {
		Message m = new Message();
		m.what = 5;
		FinishMsg.sendMessage(m);
		GlobalVar.ErrorStatus = "Waiting";
	}

	/**
	 * close the bluetooth socket
	 */
	
	private static void CancelTask() { // Cancel Timer and socket all the
		// function be here
		if (ShowMsg == true && CloseWait == false) {
			// Runs once per connection: ShowMsg is cleared first, and total_count 1000 marks it
			// done. ClientON true stops the CommThread_Client loop, and any exception is
			// swallowed.
			try {
				ShowMsg = false;
				// Try to unpair the device again
				unpairDevice(device);
				if (total_count < 1000 && !MsgString.equals("")) {
					total_count = 1000;

					if (Client_timer != null) {
						Client_timer.cancel();
					}
					if (Client_task != null) {
						Client_task.cancel();
					}

					ClientON = true;
					file_stream.writeText_continue("Info", "log.txt", "Cancel_6"
							+ "," + "\n", true);

					// Cancel Comm_Thread if the thread object has been created
					if (comm != null) {
						CommThread_Client.cancel("CancelTask_error");
					}
					file_stream.writeText_continue("Info", "log.txt", "Cancel_7"
							+ "," + "\n", true);
					if (MsgString.equals("")) {
						MsgString = "PRC_BT_Fail";
					}
					GlobalVar.ErrorStatus = MsgString;

					Message toPRC = Message.obtain();
					toPRC.what = 2;
					toPRC.obj = DID_Ascii;
					toPRC.setTarget(FinishMsg);
					toPRC.sendToTarget();
				}

			} catch (Exception e) {

			}
		}
	}

	/**
	 * unpair the paired device by the signature
	 * 
	 * @param device
	 *            the Bluetooth device
	 */
	private static void unpairDevice(BluetoothDevice device) {
		try {
			// Calls removeBond through reflection; any failure is ignored.
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			// don't print the error if unparing fails
		}
	}
	

}
