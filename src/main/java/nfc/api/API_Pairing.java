/*
 * Runs one NFC pairing exchange. It builds the request from 16-byte padded name fields and writes
 * it to the lock in two NDEF writes. It then reads the reply's length and data. On success it
 * replaces the lock's local device, client and log records. GlobalVar.MimeType must already hold
 * the lock's type, because the status byte is located from its length.
 */
package nfc.api;

import android.content.Context;
import android.database.Cursor;
import android.nfc.tech.IsoDep;

import quaretor.wifi.comm.getAgen;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

/**
 * Pairing with a lock over NFC: the twin of data_handle.Pairing_data for BLE.
 */
public class API_Pairing {

	/** Time of the pairing request, seconds since the epoch, 4 bytes big-endian. */
	public static byte[] newTime = new byte[4];

	/**
	 * Sends Pairing_In, reads the lock's reply and stores the new lock. Returns false when the
	 * lock gave no reply, true otherwise; GlobalVar.ErrorStatus tells the result
	 * ("Pairing_OK", "WrongDIN", "NoPairing" or "Pair_Fail").
	 */
	public static boolean PairingProcedure(String Input_DIN, String InputDN, IsoDep myCard, Context mContext) throws Exception {
		// Single quotes in the device name become spaces before the name is padded and stored.
		InputDN = InputDN.replace("'", " ");
		// The user name is taken from the first row of tbParam, so the table is expected to hold a
		// row.
		Cursor SafeCursor = Infos.singleton().W_db_Open("Run", "SELECT UseNM FROM tbParam", null, mContext, true, null, "");
		SafeCursor.moveToFirst();
		String DIN = String_Byte.GetByte(Input_DIN, 16);
		String DN = String_Byte.GetByte(InputDN, 16);
		String UserNM = String_Byte.GetByte(SafeCursor.getString(0), 16);
		SafeCursor.close();
		GlobalVar.ErrorStatus = "";
		// GetByte pads a blank entry to 16 spaces, so trim() yields "" and the default is used;
		// the device name falls back the same way.
		if (DIN.trim().equals(""))
			DIN = "odinodinodinodin";
		if (DN.trim().equals(""))
			DN = String_Byte.GetByte("NLock1", 16);

		long NewLongTime = System.currentTimeMillis();
		// Seconds since the epoch, truncated to int and kept in the static newTime as 4 big-endian
		// bytes.
		newTime = String_Byte.IntToBytes((int) (NewLongTime / 1000));
		// An already connected tag is reused rather than connected again.
		if (!myCard.isConnected())
			myCard.connect();
		byte[] top_record = IdoDep_Interface.PairingIn(DIN.getBytes(), DN.getBytes(), UserNM.getBytes());
		byte[] combine = IdoDep_Access.Wrap_NDEF(top_record);
		// The same record is written in two parts; only the first transceive carries the "write"
		// flag.
		IdoDep_Access.TransceiveTag(myCard, combine, "Pairing_Write", "write");
		combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
		IdoDep_Access.TransceiveTag(myCard, combine, "Pairing_Write", "");
		// The reply length is read before the data, and a missing reply at either step returns
		// false.
		byte[] GetLen = IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Len(), "Pairing_Read", "");
		if (GetLen == null)
			return false;
		// The second byte of the length reply is the one-byte length requested for the data read.
		byte[] GetData = IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Data(new byte[] { GetLen[1] }), "Pairing_Read", "");
		if (GetData == null)
			return false;

		// The status byte sits three bytes past the MIME type's length; a 16-character type, for
		// example, puts it at index 19.
		byte Status = GetData[GlobalVar.MimeType.length() + 3];
		// Statuses 0x07 and 0x06 still return true, because the lock did answer; only ErrorStatus
		// tells the caller the pairing did not go through.
		if (Status == 0x07) {
			GlobalVar.ErrorStatus = "WrongDIN";
			return true;
		}
		if (Status == 0x06) {
			GlobalVar.ErrorStatus = "NoPairing";
			return true;
		}
		byte[] Pair_DID = IdoDep_Interface.PairingRespose(GetData, DN, DIN, UserNM);
		if (Pair_DID == null) {
			GlobalVar.ErrorStatus = "Pair_Fail";
			return true;
		}

		// Same rows as Pairing_data.blePairingRespose and blePairFinishParse store for BLE; the
		// NFC reply is the lock's confirmation, so the lock is shown at once.
		String DID_Str = String_Byte.bytArrayToHex(Pair_DID);
		// Runs before the new rows are appended, so this lock's earlier local records go first.
		API_General_Fun.DeleteClientLock(Pair_DID, true, -1, mContext, false);
		String FID_Str = Infos.singleton(mContext).getFid();
		String FW_Ver = new String(IdoDep_Interface.FW_Version).trim();
		int seq_no = (int) String_Byte.BytesToInt(IdoDep_Interface.Seq_NO);
		// The "0" after the two empty strings following FID_Str is the claimed slot; pairing
		// always stores it as not yet claimed.
		Infos.singleton().appendDeviceList(DN.trim(), DIN, UserNM.trim(), GlobalVar.simNum, Pair_DID, IdoDep_Interface.Pair_DID_FID_SN,
				IdoDep_Interface.Pair_RandomKey, IdoDep_Interface.SDID_FID_Key, "", "", "", "", "", "",
				"1", "", "", "", "", "", "", "", "", "",
				FW_Ver, 0, FID_Str, "", "", "0", "", "", "",
				"", IdoDep_Interface.intRolling, GlobalVar.MimeType, "1", seq_no, "", IdoDep_Interface.SeqHashKey, "", "", "1", "", ""
				, "0", "", 0, "1", "tbDeviceList");
		Infos.singleton().appendClientList(Pair_DID, DN.trim(),
				IdoDep_Interface.Pair_DID_FID_SN, UserNM.trim(), "Y", "", NewLongTime, "", "", "", "", "",
				String_Byte.HextoByteArray(FID_Str), FID_Str, "M", null, null, null, 0L, 0L, "", "", "", "1"
				, 0, "1", "1", "0", "tbClientList");
		getAgen.getAgent_time(DID_Str, mContext);

		// The lock's log table is dropped and recreated, so after pairing it holds only the
		// pairing entry appended below.
		String sql = "DROP TABLE IF EXISTS " + "tbLog_" + DID_Str;
		Infos.singleton().W_db_Open("Delete", sql, null, mContext, false, null, "");
		Infos.singleton().W_db_Open("Create", "Create table IF not EXISTS tbLog_" + DID_Str + TransferDB.CreateLog_sql, null, mContext, false, null, "");
		Infos.singleton().appendLog(IdoDep_Interface.LogTime[0], UserNM.trim(), IdoDep_Interface.LogState, Pair_DID, FID_Str, -1, "", "", "0", "tbLog");

		// Pairing_DID is set only on this success path, with the DID as lower-case hex.
		GlobalVar.Pairing_DID = DID_Str;
		GlobalVar.ErrorStatus = "Pairing_OK";
		return true;
	}
}
