/*
 * Runs the Bluetooth server side of a multi-step exchange. ServerSetting stores the UI Handler,
 * posts a waiting message and starts a worker thread that calls listen. listen opens an RFCOMM
 * listener, starts a 100 ms timer and blocks in accept until a client connects, then starts a
 * CommThread on the socket. On each tick the ServerTimerTask polls GlobalVar.HasGetPRC_Data and,
 * while NowState is "1", handles "start", "stat3" and "stat5" packets, replying through comm. All
 * state is static and shared by the worker, the timer thread and callers, and every outcome ends
 * in MsgHandle, which posts the result to the stored Handler.
 */
package norviRix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.RSA_Encrypt;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import nfc.api.API_DBHelper;
import nfc.api.API_PRCProcess;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Sync;

public class ServerSocket {
	private static BluetoothServerSocket _serverSocket = null;
	private static BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();
	public static BluetoothSocket socket = null;
	public static CommThread  comm = null; 
	public static boolean ServerON = false; 
	private static Context mContext;
	public static String NowState = "0";
    private static String MsgString = "";
    /**
     * TID_SN, UserNM and FID are filled while handling "stat3" and read by SavePRC_DB in the
     * "stat5" branch; the worker clears them at the start of every run.
     */
    static byte[] TID_SN = new byte[0];
    static byte[] UserNM = new byte[0];
    static byte[] FID = new byte[0];
    /**
     * Counts timer ticks since listen began; once it passes 100 the session ends as a failure.
     */
    private static int total_count = 0;
    private static Handler FinishMsg;
    public static Timer Server_timer ;
    public static ServerTimerTask Server_task;
	
	/**
	 * Stores the context used later for the database and Infos, and installs handleAppException as
	 * the default handler for every thread in the process.
	 */
	public ServerSocket(Context context){
		mContext = context;
		Thread.setDefaultUncaughtExceptionHandler(handleAppException);
	}

	/**
	 * ServerSetting wraps this object in a new Thread, so each call runs this body on a fresh
	 * thread. Any exception from listen is reported through MsgHandle.
	 */
	public static Thread _serverWorker = new Thread() {
		public void run() {
			try {
				TID_SN = new byte[0];
				UserNM = new byte[0];
				FID = new byte[0];
				_bluetooth = BluetoothAdapter.getDefaultAdapter();
				listen();
			} catch (IOException e) {
				MsgHandle("listen");
				e.printStackTrace();
			} catch (Exception e) {
				MsgHandle("listen_2");
				e.printStackTrace();
			}
		}
	};
	
/**
 * The Handler must be non-null, because ShowProgressMsg sends to it at once. Any earlier socket
 * and CommThread are closed first so a new session does not reuse them.
 */
public static void ServerSetting(Handler mMsg) throws Exception{
	if (socket != null){
		socket.close();
	}
	if (comm != null){
	    CommThread.cancel("ServerSetting_Error");	    	
	}
	FinishMsg = mMsg;
	ShowProgressMsg(); 
	(new Thread(_serverWorker)).start();
}

public static void listen() throws IOException, Exception {
	try {
		file_stream.DeleteFile("Debug/log.txt");
	} catch (IOException e) {
		e.printStackTrace();
	}
 try {
	ServerON = false; 
	MsgString = "";
	String macAddress = "MyMAC";
	_serverSocket = _bluetooth.listenUsingInsecureRfcommWithServiceRecord(macAddress, UUID.fromString(GlobalVar.uuid_str));
	_bluetooth.cancelDiscovery();
	// reset the counter the timer task uses to give up
	total_count = 0 ; 
    file_stream.writeText_continue("Info", "log.txt", GlobalVar.uuid_str+"\n", true);
	Server_timer = new Timer();
    Server_task = new ServerTimerTask();
	// The timer starts before the blocking accept so the tick limit still applies when no client
	// connects; closing _serverSocket from the task then makes accept throw.
	Server_timer.schedule( Server_task, 100, 100);

	socket = _serverSocket.accept();
	_serverSocket.close();  // stop accepting further connections
	if (socket != null){
		comm = new CommThread(socket, null);
		comm.start();
	}			
 } catch (IOException e) {
		if (socket!= null)
		  socket.close();
		if (_serverSocket != null)
		  _serverSocket.close();
		// MsgHandle sets ServerON to true, so an IOException caused by the timeout closing the
		// listener is not reported a second time.
		if (!ServerON)
		  MsgHandle("listen_try");
 }
}

public static class ServerTimerTask extends TimerTask {
	@Override
	public void run() {
		// At 100 ms per tick, this branch runs on about the 102nd tick, roughly ten seconds after
		// listen. The count is not reset between packets, so the whole exchange must finish within
		// that time.
		if (total_count>100){
			if (Server_timer!= null)
				Server_timer.cancel();
			if (comm!= null)
			    CommThread.cancel("total_count>100");
			if (Server_task!= null)
				Server_task.cancel();	
			MsgString = "PRC_BT_Fail";
			MsgHandle("total_count> 100");
			if (_serverSocket != null) {
				try {
					_serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else { 
			total_count ++;
			byte[] getStart = new byte[5]; 
			byte[] Start = "start".getBytes();
			byte[] Start3 = "stat3".getBytes();
			byte[] Start5 = "stat5".getBytes();
			byte[] PublickKey2 = new byte[94];
			int i = 0;

			// The first five bytes of the latest data select the packet type. With fewer than five
			// bytes, getStart stays all zero and matches no tag.
			if (GlobalVar.HasGetPRC_Data.length>=getStart.length){
				for (i=0;i<5;i++)
					getStart[i] = GlobalVar.HasGetPRC_Data[i];
			}
			// Each branch runs only while NowState is "1" and sets it to "0" first, so a packet
			// still held in HasGetPRC_Data is not handled again on the next tick. A "start" packet
			// needs 99 bytes: the tag plus 94 key bytes at offsets 5 to 98, which become
			// ClientPubKey before the session reply is written.
			if (Arrays.equals(getStart, Start) && NowState == "1" && GlobalVar.HasGetPRC_Data.length >= 99) {
				try {
					   NowState = "0";
					   for (i=5;i<99;i++)
							PublickKey2[i-5] = GlobalVar.HasGetPRC_Data[i];
					   API_PRCProcess.ClientPubKey  = RSA_Encrypt.ConvertPublicKeyToKey(PublickKey2);
					   comm.write(API_PRCProcess.P2P_AdminSendSession());
					   file_stream.writeText_continue("Info", "log.txt", "1_P2P_AdminSendSession()," + MsgString + "\n", true);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					MsgHandle("1_P2P_AdminSendSession_write: error");
				} catch (Exception e2) {
					e2.printStackTrace();
					MsgHandle("1_P2P_AdminSendSession_write: error_2");
				}
			} else if (Arrays.equals(getStart, Start3) && NowState == "1" && GlobalVar.HasGetPRC_Data.length >= 103) {
				NowState = "0";
				byte[] EncryptSession = new byte[64];
				String Result_Str;	
				FID = new byte[16];
				UserNM = new byte[16];
				byte[] Version_Status = new byte[2];
				for (i=5;i<69;i++)
					EncryptSession[i-5] = GlobalVar.HasGetPRC_Data[i];
				for (i=69;i<85;i++)
					FID[i-69] = GlobalVar.HasGetPRC_Data[i];
				for (i=85;i<101;i++)
					UserNM[i-85] = GlobalVar.HasGetPRC_Data[i];
				for (i=101;i<103;i++)
					Version_Status[i-101] = GlobalVar.HasGetPRC_Data[i];
                String Result_Str1 = new String(Version_Status);
				if (!Result_Str1.equals("Go")){
					MsgString = "OldClient";
					MsgHandle(MsgString);
					return;
				}
				file_stream.writeText_continue("Info", "log.txt", "2_Before_P2P_Admin_CheckSessionKey,"+MsgString+"\n", true);
				try {
					Result_Str = API_PRCProcess.P2P_Admin_CheckSessionKey(EncryptSession,FID);
                    // On "valid", the last TID is sent and the tbPRC_TID row for this DID and SN
                    // is deleted. The task then returns without ending the session and leaves
                    // MsgString empty, so the "stat5" branch can still run.
                    if (Result_Str.equals("valid")){
                    	try {
                     	   TID_SN = new byte[]{GlobalVar.PreparePRC_TID[48]}; // byte 48 of the prepared TID is the SN
                     	   comm.write(API_PRCProcess.P2P_AdminSendLast_PRC_TID());
                     	   SQLiteDatabase W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();
                     	   String selectQuery = "Delete FROM tbPRC_TID where DID_Str= ? and SN_Str= ?";
                     	   W_db.execSQL(selectQuery, new Object[]{GlobalVar.DID_Get_Str, String_Byte.bytArrayToHex(TID_SN)});
                     	   API_PRCProcess.PRC_Admin_AfterWrite(UserNM,FID);
                     	   file_stream.writeText_continue("Info", "log.txt", "2_PRC_Admin_AfterWrite,"+MsgString+"\n", true);
                     	   return;
                    	} catch (InterruptedException e3) {
                    		file_stream.writeText_continue("Info", "log.txt", "2_PRC_Admin_AfterWrite,"+e3.toString()+"\n", true);
                			e3.printStackTrace();
                			MsgHandle("2_PRC_Admin_AfterWrite" + e3.toString());
                			return;
                    	}
                    }else if (Result_Str.equals("PRC_Duplicate")){ 
                    	MsgString = "PRC_Admin_Duplicate"; 
						comm.write("stat4PRC_Duplicate".getBytes());
						MsgHandle("not valid close");
						return;
					} else { 
						MsgHandle("not valid / duplicate error");
						return;
					}
                 } catch (Exception e) {
                	e.printStackTrace();
                	MsgHandle("try valid error");
                	return;
                 }
			} else if (Arrays.equals(getStart, Start5) && NowState == "1" && GlobalVar.HasGetPRC_Data.length >= 18) {
					if (MsgString.equals("")) {
						NowState = "0";
						byte[] FinalResult = new byte[13];
						for (i=5;i<18;i++)
							FinalResult[i-5] = GlobalVar.HasGetPRC_Data[i];
						String Result_Str =  new String(FinalResult);
						file_stream.writeText_continue("Info", "log.txt", "AdminLast_beforeOK,"+MsgString+"\n", true);
						if (Result_Str.equals("PRC_Client_OK")) {
								// MsgString is set to PRC_Admin_OK before MsgHandle runs, so
								// DID_Get_Str is kept rather than zeroed and the success is
								// reported.
								ServerON = true; //server finish
								Server_timer.cancel();
								CommThread.cancel("PRC_Client_OK_error");
								MsgString = "PRC_Admin_OK";
								try {
								  API_PRCProcess.SavePRC_DB(TID_SN,UserNM,FID);
								  int RollingNO = Infos.singleton(mContext).getAdminRollingNO(GlobalVar.DID_Get_Str);
								  OTA_Sync.OTA_Sync_Client(mContext, GlobalVar.DID_Get_Str, RollingNO);
								  file_stream.writeText_continue("Info", "log.txt", "AdminLast_SavePRC_DB,"+MsgString+"\n", true);
								  MsgHandle("SavePRC_DB close");
                      			} catch (IOException e3) {
                      				MsgHandle("SavePRC_DB error");
                      				e3.printStackTrace();
                      			}
						} else if (Result_Str.equals("PRC_Duplicate")) {
							MsgString = "PRC_Admin_Duplicate";
							MsgHandle(MsgString);
						} else if (Result_Str.equals("Admin_Removed")){
							 return;
						} else { 
							MsgString = "PRC_Admin_Fail";
							MsgHandle(MsgString);
						}
						return;
					}
			}
	    }
	}
}

/**
 * Posts what 3 with ErrorStatus "Waiting", so the Handler can show progress before the listener
 * opens.
 */
private static void ShowProgressMsg() {
	// Loading Icon.
	Message m = new Message();
	m.what = 3;
	GlobalVar.ErrorStatus = "Waiting";
	FinishMsg.sendMessage(m);
}

/**
 * Ends the session from any path. An empty MsgString becomes PRC_BT_Fail, the timer, task and
 * CommThread are stopped, and the Handler receives what 2 with DID_Get_Str as obj. That value is
 * replaced by 32 zeros unless the result is PRC_Admin_OK. fromObj only reaches CommThread.cancel.
 */
private static void MsgHandle(String fromObj) {  

	if (MsgString.equals(""))  
		MsgString = "PRC_BT_Fail";
	ServerON = true; //server finish
	if (Server_timer!= null)
		Server_timer.cancel();
	if (Server_task!= null)
		Server_task.cancel();
	if (comm!= null)
	    CommThread.cancel("MsgHandle_error:"+fromObj);

	file_stream.writeText_continue("Info", "log.txt", "cancel," +MsgString+"\n", true);
	
	if (!MsgString.equals("PRC_Admin_OK")){
		GlobalVar.DID_Get_Str = "00000000000000000000000000000000";
	}
	GlobalVar.ErrorStatus = MsgString;
	String message = GlobalVar.DID_Get_Str;
	Message m = Message.obtain();
	m.what = 2;
	m.obj = message;
	m.setTarget(FinishMsg);	
	m.sendToTarget();	
	MyApp.InP2P = false;
}
	// Log uncaught exceptions when debugging is on, then exit
	private Thread.UncaughtExceptionHandler handleAppException = new Thread.UncaughtExceptionHandler()
	{
		// Because this handler covers every thread, an uncaught exception anywhere ends the
		// process with status 1. The timestamped log entry is written only when WriteDebug equals
		// the string "true".
		public void uncaughtException(Thread thr, Throwable ex)
		{
			String msg = ex.toString();
			if (GlobalVar.WriteDebug!= null && GlobalVar.WriteDebug.equals("true")){
				file_stream.writeText_continue("Info", "log_monitor1.txt","Server Socket"+MyApp.mSDF.format(new Date(System.currentTimeMillis()))+"\n"+msg, true);
			}
			System.exit(1);	
		}
	};
}
