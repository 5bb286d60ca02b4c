/*
 * Writes a new user name or lock name to the device reached through GlobalVar.myCard, and on
 * success clears the matching sync flag in tbDeviceList. Both methods frame the payload with a
 * 3-byte header {5, command, length}, nest it under the MIME precode from MimeTypeWrape, and send
 * it twice: first through Wrap_NDEF, then through Wrap_NDEF_2nd. Only the reply to the second send
 * is compared with the status {0x90, 0x00}. Any exception records ComError with a per-method code,
 * unless another error status is already set, and returns false.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.Context;

import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateLock;
import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

public class API_ClientUserNM_Sync {

	/**
	 * @Title : Admin_ChangeNM
	 * @Description: Admin change user name
	 */
	@SuppressLint("NewApi")
	public static boolean Admin_ChangeNM(byte[] AdminUserNM, String DID_Str, Context mContext) {

		try {
			byte[] data_lenCode;
			// Counts the length byte, the name bytes and the 3 header bytes; for example, a 6-byte
			// name gives 6 + 1 + 3 = 10.
			int data_Len = AdminUserNM.length + 1 + 3; // (+1) User name data
														// length
			byte[] NDEF_precode2 = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);

			byte[] DataByte2 = new byte[AdminUserNM.length + 1]; // (+1) User
																	// name data
			DataByte2[0] = BigInteger.valueOf(AdminUserNM.length).toByteArray()[0];
			for (int j = 0; j < AdminUserNM.length; j++) {
				DataByte2[j + 1] = AdminUserNM[j];
			}

			// The length in the header covers the length byte plus the name, so a 6-byte name
			// gives 7.
			data_lenCode = BigInteger.valueOf(AdminUserNM.length + 1).toByteArray(); // (+1)
																						// User
																						// name
																						// data
																						// length

			byte[] combineCode2 = { 5, 5, data_lenCode[0] };
			// The header {5, 5, length} and the payload are combined by NDEF_data, then combined
			// again under the MIME precode.
			byte[] ndef_data2 = IdoDep_Access.NDEF_data(combineCode2, DataByte2);

			byte[] top_record2 = IdoDep_Access.NDEF_data(NDEF_precode2, ndef_data2);
			byte[] combine2 = IdoDep_Access.Wrap_NDEF(top_record2);

			byte[] GetData;
			byte[] ResultOK = new byte[2];
			// The second byte stays 0, so success means the reply is exactly the two bytes 0x90
			// 0x00.
			ResultOK[0] = (byte) 0x90;
			GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine2, "Register_Read", "write");

			combine2 = IdoDep_Access.Wrap_NDEF_2nd(top_record2);
			// This reply replaces the first one, so only the second send decides the result.
			GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine2, "Admin_ChangeNM_Write", "");

			if (Arrays.equals(GetData, ResultOK)) {
				// Update device column UR_NM_Sync from "1" to "0"
				API_DB_Check_Write.SetDB_Mark("tbDeviceList", "UR_NM_Sync", "0", DID_Str, mContext);
				GlobalVar.ErrorStatus = "ChangeNM_OK";
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// The loop body always returns false on its first pass; an ErrorStatus that is already
			// set is kept unchanged.
			while (true) {
				if (GlobalVar.ErrorStatus.equals("")) {
					GlobalVar.ErrorStatus = "ComError";
					GlobalVar.ErrorCode = "ChNM";
				}
				try {
					return false;
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * @Title : Admin_ChangeLockNM
	 * @Description: Admin change lock name
	 */
	public static boolean Admin_ChangeLockNM(byte[] LockNM, String DID_Str, Context mContext) {

		try {
			// The name field is always 16 bytes, plus 3 header bytes, giving 19.
			int data_Len = 16 + 3;

			byte[] DataByte2 = new byte[16];
			byte[] NDEF_precode2 = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
			// Names longer than 16 bytes are cut to 16, and shorter ones are zero-padded; for
			// example, a 5-byte name is followed by 11 zero bytes.
			for (int j = 0; j < LockNM.length; j++) {
				if (j < 16) {
					DataByte2[j] = LockNM[j]; // LockName
				}
			}
			data_Len = 16; // Lock name length

			byte[] data_lenCode = BigInteger.valueOf(data_Len).toByteArray();
			// Command code 12 marks the lock name write, where the user name write uses 5.
			byte[] combineCode2 = { 5, 12, data_lenCode[0] };
			byte[] ndef_data2 = IdoDep_Access.NDEF_data(combineCode2, DataByte2);

			byte[] top_record2 = IdoDep_Access.NDEF_data(NDEF_precode2, ndef_data2);
			byte[] combine2 = IdoDep_Access.Wrap_NDEF(top_record2);

			byte[] GetData = null;
			byte[] ResultOK = new byte[2];
			ResultOK[0] = (byte) 0x90;
			GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine2, "Admin_ChangeLockNM_Write", "write");

			combine2 = IdoDep_Access.Wrap_NDEF_2nd(top_record2);
			GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine2, "Admin_ChangeLockNM_Write", "");

			// queue lock name update for OTA
			String FW_Ver = Infos.singleton().getFW_Version(DID_Str);
			// The OTA request is queued whatever the tag replies, so the new name also goes out
			// through pending requests after a failed write.
			Request_UpdateLock r = new Request_UpdateLock(mContext, DID_Str, new String(LockNM), FW_Ver);
			PendingRequestMaker maker = PendingRequestMaker.singleton(mContext);
			maker.put(r);

			if (Arrays.equals(GetData, ResultOK)) {
				// Update devices LockNM
				API_DB_Check_Write.SetDB_Mark("tbDeviceList", "LockNM_Sync", "0", DID_Str, mContext);
				GlobalVar.ErrorStatus = "LockNM_OK";
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			// Same fallback as the user name write, but with the error code ChLNM.
			while (true) {
				if (GlobalVar.ErrorStatus.equals("")) {
					GlobalVar.ErrorStatus = "ComError";
					GlobalVar.ErrorCode = "ChLNM";
				}
				try {
					return false;
				} catch (Exception e1) {
				}
			}
		}

	}

}
