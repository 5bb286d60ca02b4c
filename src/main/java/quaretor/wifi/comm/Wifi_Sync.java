/*
 * Queues Wi-Fi commands for a lock identified by DID and a client identified by FID. Most methods
 * pass a command name and an optional password_class to comm_request.Wifi_Comm, then start
 * PendingRequestService so the queued work gets sent. Wifi_ClientSuspend also stores a fresh
 * sequence number on the client row and queues a Request_SuspendRestore. Prepare_OTA_Suspend
 * builds a separate 32-byte encrypted suspend or restore block and returns it with its timestamp.
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_SuspendRestore;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;

import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class Wifi_Sync {

	public void Wifi_SyncParam(String DID_Str, String FID_Str,
			Context mContext) {
		comm_request.Wifi_Comm(DID_Str, FID_Str, "SyncParam", 0, 0, null,
				mContext);
		PendingRequestService.start(mContext);
	}

	public void Wifi_DeletClient2(String DID_Str, String FID_Str,
			Context mContext) {
		comm_request.Wifi_Comm(DID_Str, FID_Str, "Delete2", 0, 0, null,
				mContext);
		PendingRequestService.start(mContext);
	}

	public void Wifi_DeletClient(String DID_Str, String FID_Str,
			Context mContext) {
		comm_request.Wifi_Comm(DID_Str, FID_Str, "DeleteClient", 0, 0, null,
				mContext);
		PendingRequestService.start(mContext);
	}

	public void Wifi_ClientSuspend(String DID_Str, String FID_Str,
			Context mContext) {
		
		comm_request.Wifi_Comm(DID_Str, FID_Str, "ClientSuspend", 0, 0, null,
				mContext);
		PendingRequestService.start(mContext);

		// The rolling number and sequence both come from Infos for this DID. The same Seq is
		// written to the client row and carried by the queued request, so the stored CommSeq_SN
		// matches what is sent.
		int Roll=Infos.singleton().getAdminRollingNO(DID_Str);
		int Seq=Infos.singleton(mContext).getAddCommSN(DID_Str,1);
		
		ContentValues data = new ContentValues();
		data.put("CommSeq_SN", Seq);
		// Only the tbClientList row that matches both DID_Str and FID_Str gets the new CommSeq_SN.
		Infos.singleton().W_db_Open(
				"Update", "DID_Str= ? and FID_Str= ?",
				new String[] { DID_Str, FID_Str},
								MyApp.mContext, false, data, "tbClientList");
		
		Request_SuspendRestore reqSuspend = new Request_SuspendRestore(mContext,DID_Str,FID_Str,Roll,Seq);
		PendingRequestMaker.singleton(mContext).put(reqSuspend);
		// The service is started again because the earlier start ran before this suspend request
		// was queued.
		PendingRequestService.start(mContext);
	}

	public void Wifi_AddPassword(String DID_Str, String FID_Str,
			password_class newPassword, Context mContext) {
		// The FID sent is the one inside newPassword; the FID_Str argument is not used here.
		comm_request.Wifi_Comm(DID_Str, newPassword.FID_Str, "AddPassWord", 0,
				0, newPassword, mContext);
		PendingRequestService.start(mContext);
	}

	public void Wifi_AddPassword2(String DID_Str, String FID_Str,
			password_class newPassword, Context mContext) {
		comm_request.Wifi_Comm(DID_Str, FID_Str, "AddPassword2", 0, 0,
				newPassword, mContext);
		PendingRequestService.start(mContext);
	}

	public void Wifi_UpdateClient2(String DID_Str, String FID_Str,
			password_class newPassword, Context mContext) {
		
		comm_request.Wifi_Comm(DID_Str, FID_Str, "UpdateClient2", 0, 0,
				newPassword, mContext);
		PendingRequestService.start(mContext);
	}

	public ArrayList<byte[]> Prepare_OTA_Suspend(String DID_Str,
			String FID_Str, int LockSeq, boolean IsSuspend) {
		// Build the encrypted suspend/restore payload: lock seq, FID, status, time, CRC, padding
		ArrayList<byte[]> getData_List = new ArrayList<byte[]>();

		byte[] SEQ_LOCK_byte;
		byte IsSuspend_byte = 0x00;
		// Padding stays all zero and fills the block out to 32 bytes.
		byte[] Padding = new byte[5];

		// Plain layout is bytes 0-3 lock sequence, 4-19 FID, 20 suspend flag and 21-24 time.
		// FID_Str must decode to at least 16 bytes, or the copy loop throws
		// ArrayIndexOutOfBoundsException.
		byte[] Cre_Data = new byte[25];
		byte[] newTime;

		byte[] FID_byte;

		SEQ_LOCK_byte = String_Byte.IntToBytes(LockSeq);
		FID_byte = String_Byte.HextoByteArray(FID_Str);

		if (IsSuspend)
			IsSuspend_byte = 0x01;

		// This is seconds since the epoch, truncated to int. The same four bytes go into the block
		// and are returned as the list's first element.
		int IntTime = (int) (System.currentTimeMillis() / 1000);
		newTime = String_Byte.IntToBytes(IntTime);

		for (int i = 0; i < 4; i++)
			Cre_Data[i] = SEQ_LOCK_byte[i];

		for (int i = 0; i < 16; i++)
			Cre_Data[i + 4] = FID_byte[i];

		Cre_Data[20] = IsSuspend_byte;

		for (int i = 0; i < 4; i++)
			Cre_Data[i + 21] = newTime[i];

		byte[] CRC_Code = NDKactivity.CallCRC(Cre_Data);

		// 25 data bytes + 2 CRC bytes + 5 padding bytes = 32, the same length as result.
		byte[] final_data = new byte[Cre_Data.length + Padding.length
				+ 2];

		for (int i = 0; i < Cre_Data.length; i++)
			final_data[i] = Cre_Data[i];

		for (int i = 0; i < 2; i++)
			final_data[i + Cre_Data.length] = CRC_Code[i];

		for (int i = 0; i < Padding.length; i++)
			final_data[i + Cre_Data.length + 2] = Padding[i];

		// Get Encrypt Key
		byte[] result = new byte[32];
		byte[] AdminKey;
		// If the key lookup or the encryption throws, the trace is printed and result is returned
		// as 32 zero bytes.
		try {
			AdminKey = Infos.singleton().getDID_FID_Key(DID_Str);

			// Encrypt
			final_data = NDKactivity.CallAesEncrypt(final_data, AdminKey);
			for (int i = 0; i < result.length; i++)
				result[i] = final_data[i];
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The list always has two entries in this order: index 0 is the plain time bytes and index
		// 1 is the encrypted block.
		getData_List.add(newTime);
		getData_List.add(result);

		return getData_List;
	}

	public void Wifi_AddLock_Gateway(String DID_Str, String FID_Str,
			password_class newPassword, Context mContext) {
		comm_request.Wifi_Comm(DID_Str, FID_Str, "AddLock_Gateway", 0, 0, newPassword, mContext);
		PendingRequestService.start(mContext);
	}

	public void Wifi_DeleteLock_Gateway(String DID_Str, String FID_Str,
			password_class newPassword, Context mContext) {
		comm_request.Wifi_Comm(DID_Str, FID_Str, "DeleteLock_Gateway", 0, 0, newPassword, mContext);
		PendingRequestService.start(mContext);
	}
}
