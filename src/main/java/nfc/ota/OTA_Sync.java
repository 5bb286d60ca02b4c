/*
 * Queues over-the-air requests and writes their results back into the local client and device
 * tables. Each queueing method builds a sync, confirm-client or delete-client request and hands it
 * to the shared PendingRequestMaker singleton. Data is read and written through Infos.W_db_Open,
 * which either runs a "Run" query that returns a Cursor or applies an "Update" with ContentValues
 * to a named table. Rows are keyed by DID_Str and, for clients, FID_Str, which is the hex form of
 * the FID bytes. The OTA_DB_ methods set the status columns (ClientStatus, IsCard, DeleteCheck,
 * NeedDel_Sync) that OTA_Screen_Clinet later filters on.
 */
package nfc.ota;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.ConfirmClientResult;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_ConfirmClient;
import com.melrato.keybutler.ota.model.request.Request_DeleteClient;
import com.melrato.keybutler.ota.model.request.Request_SyncClients;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;

public class OTA_Sync {
	/**
	 * Returns Infos.isRegistered() when GlobalVar.OTA_Enable is set; with OTA disabled it always
	 * returns true, so callers go ahead.
	 */
	static public boolean InOTA_Device (String MimeType_Str, Context mContext) {
		if (GlobalVar.OTA_Enable) {
			boolean Check_Client_device = false;
			Infos mInfos = Infos.singleton(mContext);
			Check_Client_device = mInfos.isRegistered();
			return Check_Client_device;
		} else
		{
			return true;
		}
	}
	
	/**
	 * Queues one client sync for the device DID_Str at the caller-supplied rolling number.
	 */
	static public void OTA_Sync_Client(Context mContext, String DID_Str, int RollingNO) {
		Request_SyncClients Client_Request = new Request_SyncClients(mContext, DID_Str, RollingNO);
		PendingRequestMaker mPendingRequestMaker = PendingRequestMaker.singleton(mContext);
		mPendingRequestMaker.put(Client_Request);
	}
	
	/**
	 * For every FID that getCheck_Inherit returns for this DID, looks up that client's stored
	 * CommSeq_SN and queues a confirm-client request with it; an empty array queues nothing.
	 */
	static public void OTA_Check_Inherit (Context mContext, String DID_Str) {
		Infos mInfos = Infos.singleton(mContext);
		String[] getFID =  mInfos.getCheck_Inherit (DID_Str);
		if ( getFID.length > 0) {
			for (int ii = 0; ii < getFID.length; ii++) {
				// comm_SN stays 0 when no tbClientList row matches, so the request is still
				// queued, with sequence 0.
				int comm_SN = 0;
				String SQL_Str_Confirm_comm = "Select CommSeq_SN FROM tbClientList where DID_Str= ? and FID_Str= ?";
				Cursor Client_cursor = Infos.singleton().W_db_Open("Run", SQL_Str_Confirm_comm, new String[]{DID_Str, getFID[ii]}, mContext, true, null, "");
				
				if (Client_cursor.getCount() > 0) {
					Client_cursor.moveToFirst();
					comm_SN = Client_cursor.getInt(0);
				}
				// Closing inside the loop releases each per-FID cursor before the next query opens
				// one.
				Client_cursor.close();			
				Request_ConfirmClient Inherit_Sync = new Request_ConfirmClient(mContext, DID_Str, getFID[ii], comm_SN);
				PendingRequestMaker mPendingRequestMaker = PendingRequestMaker.singleton(mContext);
				mPendingRequestMaker.put(Inherit_Sync);
			}
		}
		
	}
	
	/**
	 * Does the same lookup and queueing as one pass of OTA_Check_Inherit's loop, for a single
	 * caller-supplied FID; with no matching row the request carries sequence 0.
	 */
	static public void OTA_Check_One_Inherit (Context mContext, String DID_Str, String FID_Str) {
			int comm_SN = 0;
			String SQL_Str_Confirm_comm = "Select CommSeq_SN FROM tbClientList where DID_Str= ? and FID_Str= ?";
			Cursor Client_cursor = Infos.singleton().W_db_Open("Run", SQL_Str_Confirm_comm, new String[]{DID_Str, FID_Str}, mContext, true, null, "");
			
			if (Client_cursor.getCount() > 0) {
				Client_cursor.moveToFirst();
				comm_SN = Client_cursor.getInt(0);
			}
			Client_cursor.close();			
			Request_ConfirmClient Inherit_Sync = new Request_ConfirmClient(mContext, DID_Str, FID_Str, comm_SN);
			PendingRequestMaker mPendingRequestMaker = PendingRequestMaker.singleton(mContext);
			mPendingRequestMaker.put(Inherit_Sync);
	}
	
	static public void OTA_ClientResponse (Context mContext, String DID_Str) {
		Infos mInfos = Infos.singleton(mContext);
	
	}
	
	/**
	 * Queues a sync for each OTA lock, and each request carries that lock's own admin rolling
	 * number from getAdminRollingNO.
	 */
	static public void OTA_Sync_Client_All_Lock (Context mContext) {
		Infos mInfos = Infos.singleton(mContext);
		String[] getDID =  mInfos.getAll_OTA_Lock ();
		for (int i=0; i < getDID.length; i++) {
			int now_rolling = Infos.singleton(mContext).getAdminRollingNO(getDID[i]);
			Request_SyncClients Client_Request = new Request_SyncClients(mContext, getDID[i], now_rolling);
			PendingRequestMaker mPendingRequestMaker = PendingRequestMaker.singleton(mContext);
			mPendingRequestMaker.put(Client_Request);
		}
	}
	
	
	/**
	 * Unlike OTA_Sync_Client_All_Lock, every lock here is queued with the same caller-supplied
	 * RollingNO.
	 */
	static public void OTA_PairingCheck (int RollingNO, Context mContext) {
		Infos mInfos = Infos.singleton(mContext);
		String[] getDID =  mInfos.getAll_OTA_Lock ();
		for (int i=0; i < getDID.length; i++) {
			Request_SyncClients Client_Request = new Request_SyncClients(mContext, getDID[i], RollingNO);
			PendingRequestMaker mPendingRequestMaker = PendingRequestMaker.singleton(mContext);
			mPendingRequestMaker.put(Client_Request);
		}
	}
	
	/**
	 * Marks the client row with DeleteCheck "1" and ClientStatus "E", then sets NeedDel_Sync "1"
	 * on the device row; FID is converted to hex to match the FID_Str column.
	 */
	static public void OTA_DB_Delete (String DID_Str, byte[] FID) {
		ContentValues data_client = new ContentValues();
		String FID_Str = String_Byte.bytArrayToHex(FID);
		data_client.put("DeleteCheck", "1");//表示這支Client已經被刪掉
		data_client.put("ClientStatus", "E");
		Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, data_client, "tbClientList");
		
		// Clearing is required so that the device-row update carries only NeedDel_Sync and none of
		// the client columns.
		data_client.clear();
		data_client.put("NeedDel_Sync", "1");
		Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, MyApp.mContext, false, data_client, "tbDeviceList");
	}
	
	/**
	 * Stores Email and sets IsCard to "O" on the client row, and also sets ClientStatus to "1"
	 * when the current IsCard is null or "Q". For example, a row with IsCard "M" keeps its
	 * ClientStatus, while a row with IsCard "Q" gets "1".
	 */
	static public void OTA_DB_InserEmail (String DID_Str, byte[] FID, String Email) {
		ContentValues data_client = new ContentValues();
		String FID_Str = String_Byte.bytArrayToHex(FID);
		String SQL_Str = "select IsCard from tbClientList where DID_Str= ? and FID_Str= ?";
		Cursor cursor = Infos.singleton().W_db_Open("Run", SQL_Str, new String[]{DID_Str, FID_Str}, MyApp.mContext, true, null, "");
		// A matching tbClientList row is expected here; with none, reading column 0 from the empty
		// cursor fails.
		cursor.moveToFirst();
		if ((cursor.getString(0) != null) && (!cursor.getString(0).equals("Q")) ){
			data_client.put("IsCard", "O");//IsCard = O 就是要加上 email等相關資訊...
		} else {
			data_client.put("ClientStatus", "1");//表示這支Client正常
			data_client.put("IsCard", "O");//IsCard = O 就是要加上 email等相關資訊...
		}
		data_client.put("Email", Email);
		Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, data_client, "tbClientList");
		cursor.close();
	}
	
	/**
	 * Records the outcome of a confirm-client request on the row for this DID and FID; a result
	 * not listed in the switch leaves the row unchanged.
	 */
	static public void OTA_DB_InheritResult (ConfirmClientResult mResult , String DID_Str, String FID_Str) {
		ContentValues data_client = new ContentValues();
		
		switch (mResult) {
		case CLIENT_REPLY_THAT_HE_IS_NOT_CLIENT:
			String SQL_Str_Confirm = "select IsCard, CommSeq_SN from tbClientList where DID_Str= ? and FID_Str= ?";
			Cursor cursor_Confirm = Infos.singleton().W_db_Open("Run", SQL_Str_Confirm, new String[]{DID_Str, FID_Str}, MyApp.mContext, true, null, "");
			// The columns selected here are never read; the query only checks that the row exists,
			// so the update is skipped when it does not.
			if (cursor_Confirm.getCount() > 0) {
				cursor_Confirm.moveToFirst();
				data_client.put("ClientStatus", "G");
				data_client.put("IsCard", "O");
				data_client.put("DeleteCheck", "1");
				Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, data_client, "tbClientList");
			}
			cursor_Confirm.close();
			break;
		case CLIENT_REPLY_THAT_HE_IS_CLIENT:	
			//這個Client是真的Client.
			data_client.put("IsCard", "O");//IsCard = O 就是要加上 email等相關資訊...
			Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, data_client, "tbClientList");
			break;
		case SERVER_REPLY_THAT_HE_IS_NOT_REGISTERED:
			data_client.put("IsCard", "M");
			Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, data_client, "tbClientList");
			break;	
		}
	}
	
	/**
	 * Picks clients by Type and, for each selected row, queues a delete request and removes the
	 * client locally. "All" takes rows with IsCard 'O' on devices whose Otp1 is '1' and, unlike
	 * the other two types, does not exclude ClientStatus 'G'. "DID" filters by device and "FID" by
	 * the hex client id. All three types exclude status 'D' and 'E' and require DeleteCheck '1'.
	 */
	static public void OTA_Screen_Clinet (byte[] FID, String DID_Str, String Type, int OTA_RollingNO, Context mContext) {
		Infos mInfos = Infos.singleton(mContext);

		String SQL = "";
		String[] SQL_Args = null;
		if (Type.equals("All")) {
			SQL = "Select DID_Str, FID, Email FROM tbClientList where ClientStatus <> 'D' and ClientStatus <> 'E' and DeleteCheck='1' and IsCard='O' and  DID_Str in (select DID_Str from tbDeviceList where Otp1='1')";

		} else if (Type.equals("DID")){
			SQL = "Select DID_Str, FID, Email FROM tbClientList where ClientStatus <> 'D' and ClientStatus <> 'E' and ClientStatus <> 'G' and DeleteCheck='1' and DID_Str= ?";
			SQL_Args = new String[]{String.valueOf(DID_Str)};
		} else if (Type.equals("FID")){
			String FID_Str = String_Byte.bytArrayToHex(FID);
			SQL = "Select DID_Str, FID, Email FROM tbClientList where ClientStatus <> 'D' and ClientStatus <> 'E' and ClientStatus <> 'G' and DeleteCheck='1' and FID_Str='"+FID_Str+"'";
		}
		Cursor Client_cursor = Infos.singleton().W_db_Open("Run", SQL, SQL_Args, mContext, true, null, "");
		if (Client_cursor.getCount() > 0) {
			Client_cursor.getCount();
			Client_cursor.moveToFirst();
			String Cidient_Name = Client_cursor.getString(2);
			for (int j=0; j < Client_cursor.getCount(); j++) {
				String this_DID = Client_cursor.getString(0);
				// Each row gets a serial number from getAddCommSN for its DID; the same number
				// goes into both the queued request and the local delete, so the two match.
				int OTA_CommSN = mInfos.getAddCommSN(Client_cursor.getString(0),1);
				// Uses this row's DID, so under "All" or "FID" each row takes the rolling number
				// of its own DID.
				int RollingNO = mInfos.getAdminRollingNO(this_DID);
				Request_DeleteClient Delelete_OTA = new Request_DeleteClient(mContext, Client_cursor.getString(0), Client_cursor.getBlob(1), OTA_CommSN, RollingNO);
				PendingRequestMaker mPendingRequestMaker = PendingRequestMaker.singleton(mContext);
				mPendingRequestMaker.put(Delelete_OTA);							
				// The local delete uses the caller's OTA_RollingNO, while the queued request uses
				// the DID's admin rolling number.
				OTA_Data_Process.DeleteClientFromFID(Client_cursor.getString(0), Client_cursor.getBlob(1), mContext, OTA_RollingNO, OTA_CommSN, false);
				// The loop runs exactly getCount times with one moveToNext each, so it never reads
				// past the last row.
				Client_cursor.moveToNext();
			}
		}
		Client_cursor.close();
	}
}
