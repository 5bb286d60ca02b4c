/*
 * Builds the byte payloads and the Credential record that pass one device's access data to a
 * client. Each method reads that device's row from tbDeviceList by DID_Str. The first two methods
 * recover an admin key by AES-decrypting column 8 of that row with a 16-byte key derived from
 * GlobalVar.simNum and column 7. The third method asks Infos for the key instead. The access bytes
 * are AES-encrypted with that key and placed at fixed offsets, and encrypted credential blocks
 * from P2P_Activity are added when GlobalVar.DeviceProtocol is 5 or more.
 */
package nfc.ota;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.ble.lime.P2P_Activity;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.API_DBHelper;
import nfc.api.API_MimeTypeParse;
import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class API_OTA_Prepare {

	/**
	 * Returns null when DID_Str is empty or tbPRC_TID has no row for it. Otherwise the buffer
	 * holds, in order: three 16-byte blocks, a parameter byte, the 0xff end byte, the
	 * length-prefixed device name and DIN, FID, the length-prefixed admin name, a 4-byte rolling
	 * number, the access code, the access bytes, FID again, the credential, and 11 MAC bytes.
	 */
	public static byte[] Pass_OTA_TID_toClient(String DID_Str, SQLiteDatabase W_db, Infos mInfos, byte[] AccessInput, Context mContext)
			throws Exception {
		byte[] PrepareOTA_TID = null;
		byte[] EndByte = { (byte) 0xff };
		int DN_len = 0, DIN_len = 0;
		byte[] MACID = new byte[11];
		// The handle passed in may already be closed, so a writable one is taken from the
		// API_DBHelper singleton.
		if (!W_db.isOpen()) {
			API_DBHelper dbHelper = API_DBHelper.getInstance(mContext);
			W_db = dbHelper.getWritableDatabase();
		}

		if ("".equals(DID_Str) || DID_Str == null)
			return null;
		Cursor Device_cursor = null;

		try {
			Device_cursor = W_db
					.rawQuery("SELECT * FROM tbDeviceList where DID_Str=? ",
							new String[] { DID_Str });
			Device_cursor.moveToFirst();

			// MACID keeps its 11 zero bytes when this lookup throws, because the exception is
			// swallowed.
			MACID = Device_cursor.getString(50).getBytes();
		} catch (Exception e) {
			e.toString();
		}

		Cursor PRC_cursor = W_db.rawQuery(
				"SELECT * FROM tbPRC_TID where DID_Str=?  ",
				new String[] { DID_Str });
		PRC_cursor.moveToFirst();

		int AdminNM_len = 0;
		// Lengths count the bytes of the default charset encoding, and each is later stored in one
		// byte, so only its low 8 bits go into the prefix.
		if (Device_cursor.getCount() > 0) {
			DN_len = Device_cursor.getString(1).getBytes().length;
			DIN_len = Device_cursor.getString(2).getBytes().length;
			AdminNM_len = Device_cursor.getString(3).getBytes().length;

		}

		// Get SuperKey(FID)
		Cursor Security_cursor = W_db.rawQuery("SELECT * FROM tbSecurity", null);
		Security_cursor.moveToFirst();
		byte[] FID = new byte[0];
		// The loops below copy 16 bytes of FID, so tbSecurity must hold a blob of at least 16
		// bytes in column 1.
		if (Security_cursor.getCount() != 0) {
			FID = Security_cursor.getBlob(1);
		}
		// Derive the admin key from the stored random key
		byte[] Pair_RandomSimNO = null;
		byte[] AdminKey = null;
		byte[] RandomKey = Device_cursor.getBlob(7);
		Pair_RandomSimNO = Arrays.copyOf(
				Call_SSL.GetSID(GlobalVar.simNum, RandomKey), 16);
		AdminKey = AESencrypt.AES_Decrypt(Pair_RandomSimNO,
				Device_cursor.getBlob(8));

		// The length of the access code feeds both the buffer size and every later offset.
		byte[] AccessCode = AESencrypt.AES_encrypt(AccessInput, AdminKey);
		if (PRC_cursor.getCount() > 0) {
			// The buffer is exactly 100 + access input + access code + the three name lengths +
			// credential length. The credential length is 4+16+input+2 rounded up to a multiple of
			// 16: with 16 input bytes, 38 % 16 = 6 > 0, so (38/16+1)*16 = 48. With 16-byte input
			// and code and three 4-byte names, that gives 100+32+12+48 = 192 bytes.
			PrepareOTA_TID = new byte[65 + AccessInput.length
					+ AccessCode.length + 11 // add mac_id
					+ 4 // rolling code
					+ DN_len + DIN_len + AdminNM_len + 4 + 16
					+ (((4 + 16 + AccessInput.length + 2) % 16) > 0 ? (((16 + 4
							+ AccessInput.length + 2) / 16 + 1) * 16)
							: ((16 + 4 + AccessInput.length + 2))) + 0];

			// Offsets 0 to 47 come from tbPRC_TID columns 1 to 3. For protocol 5 and above, bytes
			// 16 to 47 are overwritten at the end.
			for (int i = 0; i < 16; i++)
				PrepareOTA_TID[i] = PRC_cursor.getBlob(1)[i];
			for (int i = 0; i < 16; i++)
				PrepareOTA_TID[i + 16] = PRC_cursor.getBlob(2)[i];
			for (int i = 0; i < 16; i++)
				PrepareOTA_TID[i + 32] = PRC_cursor.getBlob(3)[i];

			boolean Is08 = false;

			if (Infos.singleton().getSN_Str(DID_Str).length() == 4)
				Is08 = true;

			PRC_cursor.getBlob(4);
			// Either way, offset 48 receives byte 1 of column 4.
			if (Is08)
				PrepareOTA_TID[48] = PRC_cursor.getBlob(4)[1]; // For parameter
			else
				PrepareOTA_TID[48] = PRC_cursor.getBlob(4)[1]; // for Door Lock
			PrepareOTA_TID[49] = EndByte[0];

			PrepareOTA_TID[50] = (byte) DN_len;

			// The device name starts at 51, right after its length byte at 50.
			for (int i = 0; i < DN_len; i++)
				PrepareOTA_TID[i + 51] = Device_cursor.getString(1)
						.getBytes()[i];

			PrepareOTA_TID[51 + DN_len] = (byte) DIN_len;

			for (int i = 0; i < DIN_len; i++)
				PrepareOTA_TID[i + 52 + DN_len] = Device_cursor.getString(2)
						.getBytes()[i];

			// FID fills 52+DN to 67+DN+DIN, here with DN and DIN standing for the two name
			// lengths, so the admin name length lands at 68+DN+DIN.
			for (int i = 0; i < 16; i++)
				PrepareOTA_TID[i + 52 + DN_len + DIN_len] = FID[i];// SuperKey(FID)

			PrepareOTA_TID[68 + DN_len + DIN_len] = (byte) AdminNM_len;
			Device_cursor.getString(3);
			Device_cursor.getString(3).getBytes();

			for (int i = 0; i < AdminNM_len; i++)
				PrepareOTA_TID[i + 69 + DN_len + DIN_len] = Device_cursor
						.getString(3).getBytes()[i];

			// The rolling number comes from column 37 and takes the 4 bytes just after the admin
			// name.
			byte[] rolling_byte = String_Byte.IntToBytes(Device_cursor
					.getInt(37));// rolling number
			for (int j = 0; j < 4; j++) {
				PrepareOTA_TID[j + 69 + DN_len + DIN_len + AdminNM_len] = rolling_byte[j];
			}
			// Send Access Code
			byte[] AccessRight_Pad = new byte[AccessInput.length];
			for (int i = 0; i < AccessInput.length; i++)
				AccessRight_Pad[i] = AccessInput[i];

			// 3+70 is 73, the first byte after the 4 rolling-number bytes that start at 69.
			for (int i = 0; i < AccessCode.length; i++)
				PrepareOTA_TID[i + 3 + 70 + DN_len + DIN_len + AdminNM_len] = AccessCode[i];

			for (int i = 0; i < AccessInput.length; i++)
				// Send Access AccessRight_Pad
				PrepareOTA_TID[i + 3 + 70 + DN_len + DIN_len + AdminNM_len
						+ AccessInput.length] = AccessRight_Pad[i];
			for (int i = 0; i < 16; i++)
				// Send FID
				PrepareOTA_TID[i + 3 + 70 + DN_len + DIN_len + AdminNM_len
						+ AccessCode.length + AccessInput.length] = FID[i];

			// Send Credential to Client
			Cursor cursor_device = W_db
					.rawQuery(
							"SELECT MimeType FROM tbDeviceList where DID_Str=?",
							new String[] { DID_Str });
			cursor_device.moveToFirst();
			cursor_device.close();
			// For protocol values below 5, the credential area and the last 11 bytes stay zero.
			if (GlobalVar.DeviceProtocol >= 5) {
				// The TID key is stored encrypted in column 2 and is decrypted with AdminKey
				// through native code.
				byte[] S_TID_Key = PRC_cursor.getBlob(2);
				byte[] TID_Key = NDKactivity.CallAesDecrypt(AdminKey, S_TID_Key);

				byte[] Credential = P2P_Activity.CredentialData(
						AccessRight_Pad, TID_Key, null, DID_Str, mInfos);
				Credential = AESencrypt.AES_encrypt(Credential, AdminKey);
				// The credential is truncated or zero-padded to the same rounded length used in
				// the buffer size, so that the MAC bytes end exactly at the last index.
				Credential = Arrays.copyOf(Credential, (((16 + 4
						+ AccessInput.length + 2) % 16) > 0 ? (((16 + 4
						+ AccessInput.length + 2) / 16 + 1) * 16)
						: ((16 + 4 + AccessInput.length + 2))));

				for (int i = 0; i < Credential.length; i++)
					PrepareOTA_TID[i + 3 + 70 + DN_len + DIN_len + AdminNM_len
							+ AccessCode.length + AccessInput.length + 16] = Credential[i];
				for (int i = 0; i <11; i++)
					PrepareOTA_TID[i + 3 + 70 + DN_len + DIN_len + AdminNM_len
							+ AccessCode.length + AccessInput.length + 16 +Credential.length] = MACID[i];
				
				
				// Bytes 16 to 31 are replaced by the TID key encrypted under a fresh random key,
				// and that random key is put at 32 to 47 so the receiver can undo it.
				SecureRandom sr = new SecureRandom();
				byte[] PRC_Random = new byte[16];
				sr.nextBytes(PRC_Random);
				byte[] TID_S2 = AESencrypt.AES_encrypt(TID_Key, PRC_Random);
				for (int i = 0; i < 16; i++)
					PrepareOTA_TID[i + 16] = TID_S2[i];
				for (int i = 0; i < 16; i++)
					PrepareOTA_TID[i + 16 + 16] = PRC_Random[i];
			}
		}
		Device_cursor.close();
		PRC_cursor.close();
		Security_cursor.close();		
		return PrepareOTA_TID;
	}
	/**
	 * Fills a fixed 152-byte buffer: rolling number at 0 to 3, the first 16 bytes of the access
	 * code at 4, the access bytes at 20, the DID blob at 36, and two 48-byte encrypted credentials
	 * at 52 and 100. Bytes 148 to 151 stay zero.
	 */
	public static byte[] OTA_AccessRight_toClient(String DID_Str, byte[] FID,
			byte[] Accessright, SQLiteDatabase W_db, Context mContext) throws Exception {

		byte[] PrepareOTA_Access = null;
		byte[] DID_byte = null;
		if ("".equals(DID_Str) || DID_Str == null)
			return null;
		Cursor Device_cursor = null;

		try {
			Device_cursor = W_db
					.rawQuery("SELECT * FROM tbDeviceList where DID_Str=? ",
							new String[] { DID_Str });
			Device_cursor.moveToFirst();
			// DID_byte is set only when the row exists, and the copy below needs at least 16 bytes
			// in it.
			if (Device_cursor.getCount() > 0) {
				DID_byte = Device_cursor.getBlob(5);

			}

		} catch (Exception e) {
			Device_cursor.close();

		}

		PrepareOTA_Access = new byte[152];
		byte[] rolling_byte = String_Byte.IntToBytes(Device_cursor.getInt(37));// rolling number
		byte[] AdminKey = null;
		byte[] RandomKey = Device_cursor.getBlob(7);
		byte[] Pair_RandomSimNO = Arrays.copyOf(
				Call_SSL.GetSID(GlobalVar.simNum, RandomKey), 16);
		AdminKey = AESencrypt.AES_Decrypt(Pair_RandomSimNO,
				Device_cursor.getBlob(8));
		for (int j = 0; j < 4; j++) {
			PrepareOTA_Access[j] = rolling_byte[j];
		}

		// Send Access Code
		byte[] AccessRight_Pad = new byte[16];
		// Reads the static AccessRight.temp_AccessData, which must already hold at least 16 bytes.
		for (int i = 0; i < 16; i++)
			AccessRight_Pad[i] = AccessRight.temp_AccessData[i];
		
		byte[] AccessCode = AESencrypt.AES_encrypt(AccessRight_Pad, AdminKey);
		// Only the first 16 ciphertext bytes are kept, to fit the 16-byte slot.
		AccessCode = Arrays.copyOf(AccessCode, 16);
		for (int i = 0; i < 16; i++)
			PrepareOTA_Access[i + 4] = AccessCode[i];

		for (int i = 0; i < 16; i++)
			// Send Access AccessRight_Pad
			PrepareOTA_Access[i + 4 + 16] = AccessRight_Pad[i];

		for (int i = 0; i < 16; i++)
			// Send DID
			PrepareOTA_Access[i + 4 + 32] = DID_byte[i];

		// Send Credential to Client
		Cursor cursor_device = W_db.rawQuery(
				"SELECT MimeType FROM tbDeviceList where DID_Str=?",
				new String[] { DID_Str });
		cursor_device.moveToFirst();

		if (cursor_device.getCount() > 0) {
			API_MimeTypeParse.ParseMimeType(
					cursor_device.getString(0), DID_Str, mContext);
		}
		cursor_device.close();
		// Below protocol 5, offsets 52 to 151 remain zero.
		if (GlobalVar.DeviceProtocol >= 5) {
			String FID_Str = String_Byte.bytArrayToHex(FID);
			Infos mInfos = Infos.singleton(mContext);
			byte[] Credential = P2P_Activity.CredentialData(AccessRight_Pad,
					null, FID, DID_Str, mInfos);
			byte[] Credential_2 = P2P_Activity.TID_Credential(AccessRight_Pad,
					DID_Str, FID_Str, mInfos);

			Credential = AESencrypt.AES_encrypt(Credential, AdminKey);
			// Both credentials are truncated or zero-padded to 48 bytes, to match their fixed
			// slots.
			Credential = Arrays.copyOf(Credential, 48);
			Credential_2 = AESencrypt.AES_encrypt(Credential_2, AdminKey);
			Credential_2 = Arrays.copyOf(Credential_2, 48);
			// Send Access Credential & Credential_2
			for (int i = 0; i < Credential.length; i++)
				PrepareOTA_Access[i + 4 + 16 + 16 + 16] = Credential[i];
			for (int i = 0; i < Credential_2.length; i++)
				PrepareOTA_Access[i + 4 + 16 + 16 + 16 + 48] = Credential_2[i];
		}

		Device_cursor.close();

		return PrepareOTA_Access;
	}

	/**
	 * Builds a Credential record with hex strings instead of a byte buffer. The admin key comes
	 * from Infos, and if that lookup throws, the key stays null.
	 */
	public static Credential OTA_AR_toClient_Cred(String DID_Str, byte[] FID,
			SQLiteDatabase W_db, String SN_Str, Context mContext)
			throws Exception {
		Credential cre_data;
		Infos mInfos = Infos.singleton(mContext);
		String FID_Str = String_Byte.bytArrayToHex(FID);

		byte[] AccessRight_Pad = new byte[16];
		for (int i = 0; i < 16; i++)
			AccessRight_Pad[i] = AccessRight.temp_AccessData[i];
		byte[] Credential = null;
		byte[] Credential_2 = null;
		byte[] AdminKey = null;
		try {
			AdminKey = mInfos.getDID_FID_Key(DID_Str);
			
		} catch (Exception e) {
		}
		AccessRight AR16_Obj = new AccessRight(mContext);
		// Both credentials are built from the masked access bytes, while dec_access_right below
		// still carries the unmasked 16 bytes.
		byte[] Combine_byte = AR16_Obj.AR_Portion_mask(AccessRight_Pad);
		Credential = P2P_Activity.CredentialData(Combine_byte, null, FID,
				DID_Str, mInfos);
		Credential_2 = P2P_Activity.TID_Credential(Combine_byte, DID_Str,
				FID_Str, mInfos);

		Credential = AESencrypt.AES_encrypt(Credential, AdminKey);
		Credential = Arrays.copyOf(Credential, 48);
		Credential_2 = AESencrypt.AES_encrypt(Credential_2, AdminKey);
		Credential_2 = Arrays.copyOf(Credential_2, 48);

		byte[] TID_Key_byte = new byte[16];
		// The TID key bytes are taken from offsets 20 to 35 of the encrypted, 48-byte
		// Credential_2.
		for (int i = 0; i < 16; i++)
			TID_Key_byte[i] = Credential_2[i + 20];
		byte[] RandomKey = new byte[16];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(RandomKey);
		// S2 is produced by native AES from those 16 bytes and AdminKey.
		byte[] S2_byte = NDKactivity.CallAesEncrypt(TID_Key_byte, AdminKey);
		cre_data = new Credential();
		cre_data.DID = DID_Str;
		cre_data.S2_DID_TID_Key = String_Byte.bytArrayToHex(S2_byte); // S2
		cre_data.DID_TID_SN = SN_Str;

		// The rolling and sequence numbers are stored as decimal strings.
		cre_data.rolling_number = Integer.toString(Infos.singleton(mContext).getAdminRollingNO(DID_Str));
		// The caller has already advanced the command sequence number and stored it on the client
		// row; the credential carries that same value.
		cre_data.seq_number = Integer.toString(Infos.singleton(mContext).getCommSN(DID_Str));
		cre_data.enc_access_right = String_Byte
				.bytArrayToHex(Credential_2);
		cre_data.enc_access_right_v2 = String_Byte.bytArrayToHex(Credential);
		cre_data.dec_access_right = String_Byte
				.bytArrayToHex(AccessRight_Pad);
		cre_data.message = "";
		cre_data.version = "1";

		return cre_data;
	}
}
