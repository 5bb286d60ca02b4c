/*
 * Runs one NFC tap with a lock over IsoDep. An auth exchange identifies the lock by its DID, and
 * that DID is looked up in tbDeviceList. The lock's status byte and the stored role then choose
 * the path: data wipe, IPA registration, wrong lock, client deletion, firmware upload, client
 * registration or update, plain unlock, or the admin's sync. Results go to GlobalVar.ErrorStatus
 * and the static counters, which the caller reads once MainFlow returns; IO and interruption pass
 * through, and any other failure becomes ComError.
 */
package nfc.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.IsoDep;
import android.os.Handler;

import com.melrato.quaretor.adjustProtocol.Sync_Flow;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.util.ArrayList;

import nfc.api.general_fun.String_Byte;
import nfc.ota.OTA_Data_Process;

/**
 * The NFC tap: the twin of data_handle.BLE_UpdateData, run in one pass over the tag with the
 * nfc.api steps.
 */
public class API_Device_Oriented {

	/** Logs received in this tap (Sync_Response adds to it). */
	public static int GetLogQty;
	/** Logs the lock has for this tap; the progress dialog runs while it is above 8. */
	public static int Total_Log_Qty;
	/** 100 when the tag went away before the lock had sent all it had: tap again. */
	public static int TapAgain;

	/**
	 * Mode is "IPA", "StartFW" or "" (unlock and sync). Returns the lock's DID, or null when the
	 * lock gave no reply; GlobalVar.ErrorStatus holds the result.
	 */
	public static byte[] MainFlow(String Mode, IsoDep myCard, Handler mMsg, boolean IsPRC, Context mContext,
			SQLiteDatabase W_db, API_DBHelper helper) throws IOException, InterruptedException {
		// Reset for every tap, so no status or count carries over from the previous one.
		GlobalVar.ErrorStatus = "";
		GlobalVar.ble_Comm = ""; // a tap is no BLE job: NewShowUI shows its own result, not the last session's
		GetLogQty = 0;
		Total_Log_Qty = 0;
		TapAgain = 0;
		boolean IsFW = Mode.equals("StartFW");
		boolean IsIPA = Mode.equals("IPA");
		// L is the length of GlobalVar.MimeType; reply bytes are read from that offset, such as
		// the status at L+3 and the log count at L+88 and L+89.
		int L = GlobalVar.MimeType.length();
		byte[] DID_byte = null;
		try {
			// Step 1: auth with every paired DID; a lock left out of them (more than 10 locks)
			// answers 1 and is asked again with its own DID.
			IdoDep_Interface.FirstTime = true;
			byte[] GetData = IdoDep_Interface.Auth_Out(myCard, IsFW, null, mContext);
			if (GetData == null || GetData.length == 0)
				return NoReply();
			DID_byte = IdoDep_Interface.AuthRespose(GetData, "DID", false, mContext, false, true);
			String DID_Str = String_Byte.bytArrayToHex(DID_byte);
			Cursor cursor = W_db.rawQuery("SELECT SN_Str FROM tbDeviceList where DID_Str=?", new String[] { DID_Str });
			boolean Known = cursor.moveToFirst();
			// A stored SN_Str of "00" or "0000" marks the admin entry; any other value marks a
			// client.
			boolean IsAdmin = Known && (cursor.getString(0).equals("00") || cursor.getString(0).equals("0000"));
			cursor.close();
			// A second auth is sent only for a known lock when FirstTime was cleared during the
			// first exchange; its reply then replaces GetData.
			if (Known && !IdoDep_Interface.FirstTime) {
				GetData = IdoDep_Interface.Auth_Out(myCard, IsFW, DID_byte, mContext);
				if (GetData == null || GetData.length == 0)
					return NoReply();
			}
			byte Status = GetData[L + 3];

			if (Status == 0x20) { // the lock asks the app to wipe its data
				OTA_Data_Process.Re_StartPrepare(mContext);
				return DID_byte;
			}
			if (!Known) {
				if (IsIPA) {
					// Anything other than "OK" from Client_IPAPro leaves ErrorStatus unset here.
					if (IPAProcess.Client_IPAPro(DID_byte, mContext).equals("OK"))
						GlobalVar.ErrorStatus = "IPA_OK";
				} else {
					GlobalVar.ErrorStatus = "Wrong_Lock";
					API_General_Fun.AuthAbort(false, DID_byte, -1, mContext);
				}
				return DID_byte;
			}
			byte[] Response1 = IdoDep_Interface.AuthRespose(GetData, "Response", false, mContext, false, true);
			String AuthAction = API_DB_Check_Write.Check_Status(DID_byte, mContext);
			// Status 0x0e always deletes the client. Status 0x0b deletes a non-admin, unless that
			// client's pending action is Client_Send_TID.
			if (Status == 0x0e || (!IsAdmin && Status == 0x0b && !AuthAction.equals("Client_Send_TID"))) {
				API_General_Fun.AuthAbort(true, DID_byte, -1, mContext);
				GlobalVar.ErrorStatus = "Delete_Client";
				return DID_byte;
			}

			if (IsFW) {
				// The firmware path is the image folder, then "FW/", then the DID's first four hex
				// digits, then the file name ModalTypeTable gives for that DID.
				String FileNM = GlobalVar.imagePhth + "FW/" + DID_Str.substring(0, 4) + "/"
						+ a_API_SetProperty.ModalTypeTable(DID_Str, "file");
				DownLoadFile.UploadFirmWare(FileNM, mMsg);
			} else if (!IsAdmin) {
				if (AuthAction.equals("Client_Send_TID"))
					GlobalVar.ErrorStatus = API_PRCProcess.PRC_ClientRegister(Response1, Infos.singleton(mContext).getUserName(), DID_Str);
				else if (AuthAction.equals("OTA_Update"))
					GlobalVar.ErrorStatus = API_PRCProcess.PRC_ClientUpdate(Response1, DID_Str);
				else
					API_General_Fun.AuthFinishCode(new byte[1], Response1, "", DID_byte, 0, GetData, mContext, false);
			} else {
				// The lock's remaining log count is the two bytes at L+88 and L+89, given two
				// leading zero bytes to make the four that BytesToInt takes.
				AdminSync(Response1, DID_byte, IsIPA, IsPRC, myCard,
						(int) String_Byte.BytesToInt(new byte[] { 0, 0, GetData[L + 88], GetData[L + 89] }), mContext);
			}
		} catch (IOException e) {
			// IO and interruption reach the caller unchanged. Other failures keep any earlier
			// status or become ComError, and DID_byte is still returned, so a DID can come back
			// together with an error.
			throw e;
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			if (GlobalVar.ErrorStatus.equals(""))
				GlobalVar.ErrorStatus = "ComError";
		}
		return DID_byte;
	}

	private static byte[] NoReply() {
		// An earlier status is kept; only an empty one becomes ComError.
		if (GlobalVar.ErrorStatus.equals(""))
			GlobalVar.ErrorStatus = "ComError";
		return null;
	}

	/**
	 * The admin's tap, as BLE_UpdateData runs it from Sync_1 on: sync until the lock clears its
	 * continue bit (0x10), set and get the properties, fetch the lock's TIDs, then acknowledge.
	 * IPA sends the IPA access entry with action 1 and ends as "IPA_OK".
	 */
	private static void AdminSync(byte[] Response1, byte[] DID_byte, boolean IsIPA, boolean IsPRC, IsoDep myCard,
			int DeviceLeft_Log_Qty, Context mContext) throws Exception {
		String DID_Str = String_Byte.bytArrayToHex(DID_byte);
		int L = GlobalVar.MimeType.length();
		// IPA uses action 1 with command 05 04; a normal sync uses action 0 with 05 03.
		byte[] ActionCode = IsIPA ? new byte[] { 0x01 } : new byte[1];
		byte[] ComCode = IsIPA ? new byte[] { 0x05, 0x04 } : new byte[] { 0x05, 0x03 };
		// Protocol 7 and above syncs with the stored log serial; older locks use the old request
		// and response.
		boolean Is07 = GlobalVar.DeviceProtocol >= 7;
		Total_Log_Qty = DeviceLeft_Log_Qty;
		byte[] SyncData;
		do {
			API_DB_Check_Write.Check_Status(DID_byte, mContext); // reads GlobalVar.Device_DB_LogSN
			if (Is07)
				SyncData = API_SyncData.Sync_Device(Response1, ComCode, DID_byte, "Normal", "", ActionCode,
						new byte[] { 0x76 }, GlobalVar.Device_DB_LogSN, mContext, IsIPA, false);
			else
				SyncData = API_SyncData.Sync_Device_Old(Response1, ComCode, DID_byte, "Normal", "", ActionCode,
						new byte[] { 0x76 }, mContext);
			// A null reply means the tag left mid-sync, so TapAgain is set and the properties,
			// TIDs and ack are skipped.
			if (SyncData == null) {
				TapAgain = 100;
				return;
			}
			if (Is07)
				Sync_Flow.Sync_FlowAdjust(SyncData, DID_byte, Sync_Response.Get_SN_Addr(SyncData),
						SyncData[GlobalVar.OffSet + 18], mContext);
			else
				Sync_Response.Sync_Response_Old(SyncData, DID_byte);
		} while ((SyncData[L + 3] & 0x10) == 0x10);

		if (API_DB_Check_Write.Check_Param(DID_Str, mContext))
			API_SetProperty.SetProperty(DID_Str, mContext);
		ArrayList<byte[]> TID_qty = API_SetProperty.GetProperty(DID_Str, true, "", mContext);
		if (TID_qty != null && TID_qty.size() != 0)
			Total_Log_Qty += (int) String_Byte.BytesToInt(TID_qty.get(0)) * 2;
		if (IsPRC) {
			// The empty body just repeats the request until a reply other than "PRC_TID_OK" comes
			// back.
			while (API_PRCProcess.PRC_GetTID(Response1, DID_Str, myCard, DID_byte).equals("PRC_TID_OK")) {
			}
		}

		// Read again so the ack carries the log serial as it stands after this sync.
		API_DB_Check_Write.Check_Status(DID_byte, mContext);
		API_SyncData.Sync_Ack(Response1, ActionCode, GlobalVar.Device_DB_LogSN);
		if (IsIPA && GlobalVar.ErrorStatus.equals("StatIPA_OK"))
			GlobalVar.ErrorStatus = "IPA_OK";
	}
}
