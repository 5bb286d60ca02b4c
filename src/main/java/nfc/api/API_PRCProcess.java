/*
 * Runs a pairing handshake between an admin phone and a client phone, then the client's exchanges
 * with an NFC IsoDep tag, and stores the results in local SQLite tables. The P2P_ methods build
 * byte messages that each start with a five-byte ASCII marker ("start", "stat2" to "stat5"). The
 * RSA key pairs and the admin session key sit in static fields, so the steps depend on call order
 * within one process: client key generation, then the admin session, then the client reply, the
 * PRC_TID encryption and the key check. PRC_TID_Transfer parses the admin's payload on the client
 * and rewrites the device, client, PRC_TID and access-right rows for that DID. The tag methods
 * write an NDEF record in two transceive calls, read a length and then the data, and map the
 * status bytes after the MIME type to a result string.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.IsoDep;

import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Call_SSL;
import general.ssl.nfc.RSA_Encrypt;
import general.ssl.nfc.Scramble_Fun;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

public class API_PRCProcess {

	/**
	 * Static and set only by the constructor, so every static method that opens the database or
	 * calls Infos needs an instance to have been built first; the most recent constructor call
	 * decides which Context is used.
	 */
	private static Context mContext;
	/**
	 * P2P_AdminSendSession encrypts with ClientPubKey and P2P_ClientSendAddminSession with
	 * AdminPubKey, so each must hold a key before those calls; in this class they are set only
	 * from freshly generated pairs.
	 */
	public static PublicKey ClientPubKey, AdminPubKey;
	public static PrivateKey ClientPriKey, AdminPriKey;
	/**
	 * Holds 16 random bytes. P2P_AdminSendSession fills it, P2P_AdminSendLast_PRC_TID uses it as
	 * the AES key, and P2P_Admin_CheckSessionKey compares the decrypted client reply with it.
	 */
	public static byte[] AdminSessionKey = new byte[16];

	/**
	 * Only the Context is kept, and it goes into a static field shared by all callers.
	 */
	public API_PRCProcess(Context context) {
		mContext = context;
	}

	// Check the tbPRC_TID That is there left data last time.
	public static void GetTID_Property(SQLiteDatabase W_db, ArrayList<byte[]> GetParam, String DID_Str) {
		// A list element whose first byte is 0x18 marks the entry after it as holding the last TID
		// serial number.
		byte[] temp_Get = new byte[1];
		temp_Get[0] = 0x18;
		boolean GetDone = false;
		int k = 0;

		// Only the first 0x18 element is used because of the break below, and the element after it
		// is read as the TID. For example, with GetParam [{0x18}, {0x03}], the hex form of {0x03}
		// is looked up for this DID.
		for (k = 0; k < GetParam.size(); k++) {
			if (GetParam.get(k)[0] != temp_Get[0])
				continue;

			String LastTID_NO = String_Byte.bytArrayToHex(GetParam.get(k + 1));

			// check the tbPRC_TID is there TID infor || exist PRC
			// exist==> change Admin_Client=0
			// nonexit==> Delete PRC Record
			Cursor TID_cursor = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=? and SN_Str= ?", new String[] { DID_Str, LastTID_NO });
			// Any matching row counts, whatever its other columns hold.
			if (TID_cursor.getCount() > 0)
				GetDone = true;
			TID_cursor.close();
			break;
		}

		try {
			// Rows with Admin_Client 'T' are the pending ones: if the last TID is known for this
			// DID they are kept with the flag reset to "0", otherwise every 'T' row in the table
			// is removed. Exceptions from either statement are ignored.
			if (GetDone) {
				ContentValues data_log = new ContentValues();
				data_log.put("Admin_Client", "0");
				W_db.update("tbPRC_TID", data_log, "Admin_Client=?", new String[] { "T" });
			} else {
				String selectQuery = "Delete FROM tbPRC_TID where Admin_Client= 'T'";
				W_db.execSQL(selectQuery);
			}
		} catch (Exception e) {

		}
	}

	// ****************************************************************//
	// Function: PRC_GetTID
	// Feature: Interface of transmitting to ESC
	// Input: Response1:Start_End Protocol Code
	// Return:
	// ****************************************************************//
	@SuppressLint("NewApi") public static String PRC_GetTID(byte[] Response1, String DID_Str, IsoDep myCard, byte[] byte_DID) throws IOException {

		// ResultOK is {0x90, 0x00} because the second element stays zero. It is compared with the
		// finish write's reply below.
		byte[] top_record, GetLen, GetData;
		byte[] combine, ResultOK = new byte[2], input_Len = new byte[1];
		ResultOK[0] = (byte) 0x90;
		// Stays the result if any transceive or parse step throws, since the catch below keeps
		// whatever value Result had.
		String Result = "PRC_TID_Fail";

		try {
			// Get Tag TID
			top_record = (IdoDep_Interface.IsoDep_PRC_TID(Response1));
			// Write
			combine = IdoDep_Access.Wrap_NDEF(top_record);
			// Each record goes out as two transceive calls: the first wrapper carries the "write"
			// mode argument and the second wrapper follows with an empty one.
			IdoDep_Access.TransceiveTag(myCard, combine, "GetTID_Write", "write");
			combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
			IdoDep_Access.TransceiveTag(myCard, combine, "GetTID_Write", "");
			// Read Len
			GetLen = IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Len(), "GetTID_Read", "");
			// Read Data
			input_Len[0] = GetLen[1];
			// Only the second byte of the length reply is used, so the read length is a single
			// byte.
			GetData = IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Data(input_Len), "GetTID_Read", "");

			// finish and delete record
			if (GetData[GlobalVar.MimeType.length() + 3] != (byte) 1) {

				// A status byte of 1 at MimeType.length()+3 skips the finish step and returns
				// "GetAll". Any other value sends the no-data command {0x04, 0x02} to end the
				// exchange.
				top_record = IdoDep_Interface.NoData_Combine(new byte[] { 0x04, 0x02 });

				combine = IdoDep_Access.Wrap_NDEF(top_record);
				IdoDep_Access.TransceiveTag(myCard, combine, "GetTID_Finish_Write", "write");
				combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
				byte[] Result2byte = IdoDep_Access.TransceiveTag(myCard, combine, "GetTID_Finish_Write", "");

				// Both branches return "PRC_TID_OK". Only the flag given to PRC_Response differs,
				// true when the tag answered exactly 0x90 0x00.
				if (Arrays.equals(Result2byte, ResultOK)) {
					IdoDep_Interface.PRC_Response(GetData, true, byte_DID, mContext);
					Result = "PRC_TID_OK";
				} else {
					IdoDep_Interface.PRC_Response(GetData, false, byte_DID, mContext);
					Result = "PRC_TID_OK";
				}
			} else {
				// Nothing is sent to close the exchange on this path.
				Result = "GetAll";
			}
		} catch (Exception e) {

		}

		// The possible values are "PRC_TID_Fail", "PRC_TID_OK" or "GetAll".
		return Result;
	}

	// ****************************************************************//
	// Function: P2P_ClientRandom
	// Feature: Create RSA , Send the public key to Admin
	// Input:
	// Return:
	// ****************************************************************//
	public static byte[] P2P_ClientRandom() throws Exception {
		byte[] EncodeKey;
		SecureRandom random = new SecureRandom(); // 產生亂數產生器

		// "start" is five ASCII bytes, which exactly fill the five-byte prefix copied below.
		byte[] start_byte = "start".getBytes();

		// 創建RSA public key/private key
		RSA_Encrypt.generateKey(random, 512); // 創建512 bit RSA public key/private key
		// generateKey stores the new pair in RSA_Encrypt's static fields, so they must be read
		// right after the call before another generation replaces them.
		ClientPubKey = RSA_Encrypt.public_k;
		ClientPriKey = RSA_Encrypt.private_k;

		// 將新創建的public key byte化並利用byte[5]告訴對方 接下來接收的byte為公鑰
		EncodeKey = RSA_Encrypt.ConvertPublicKeyToByte(ClientPubKey);
		// Message layout is the prefix then the encoded public key. For example, an encoded key of
		// 94 bytes gives a 99-byte message.
		int totoalLen = EncodeKey.length + 5;
		byte[] combineCode = new byte[EncodeKey.length + 5];

		for (int i = 0; i < totoalLen; i++) {
			if (i < 5) {
				combineCode[i] = start_byte[i];
			} else {
				combineCode[i] = EncodeKey[i - 5];
			}
		}
		return combineCode;
	}

	// ****************************************************************//
	// Function: P2P_AdminSendSession
	// Feature: Create AES Script for Client , Encrypt first scrip to Client, Create RSA for ESC
	// Input:
	// Return:
	// ****************************************************************//
	public static byte[] P2P_AdminSendSession() throws Exception {
		// Create RSA for ESC
		byte[] return_code;
		// Serves both the key generation and the session key draw below.
		SecureRandom random = new SecureRandom(); // 產生亂數產生器

		// Marker for the second step. Like the others it is five ASCII bytes.
		byte[] start_byte = "stat2".getBytes();

		// 創建RSA public key/private key
		RSA_Encrypt.generateKey(random, 512); // 創建512 bit RSA public key/private key

		// Generate Admin session key; raw RSA gives a leading zero byte back without it, so none is drawn
		do random.nextBytes(AdminSessionKey); while (AdminSessionKey[0] == 0);

		// The session key loop does not touch RSA_Encrypt, so these fields still hold the pair
		// generated just above.
		AdminPubKey = RSA_Encrypt.public_k;
		AdminPriKey = RSA_Encrypt.private_k;
		// 將新創建的public key byte化並利用byte[5]告訴對方 接下來接收的byte為AES Key
		byte[] AdminEncodePubKey = RSA_Encrypt.ConvertPublicKeyToByte(AdminPubKey);

		// Encrypt Admin session key with the client public key
		byte[] EncryptAdminSessionKey = RSA_Encrypt.encrypt(AdminSessionKey, ClientPubKey);

		// The protocol number is sent as decimal text, e.g. 3 becomes the single byte '3', so its
		// length changes with the number of digits.
		byte[] Version = Integer.toString(GlobalVar.nowProtocol).getBytes();
		// Layout is prefix (5), admin public key, session key encrypted for the client, then
		// version text, copied in that order by the loop below.
		int total_len = AdminEncodePubKey.length + EncryptAdminSessionKey.length + Version.length + 5;

		return_code = new byte[total_len];
		for (int i = 0; i < total_len; i++) {
			if (i < 5) {
				return_code[i] = start_byte[i];
			} else if (i < AdminEncodePubKey.length + 5) {
				return_code[i] = AdminEncodePubKey[i - 5];
			} else if (i < AdminEncodePubKey.length + 5 + EncryptAdminSessionKey.length) {
				return_code[i] = EncryptAdminSessionKey[i - AdminEncodePubKey.length - 5];
			} else {
				return_code[i] = Version[i - (AdminEncodePubKey.length + 5 + EncryptAdminSessionKey.length)];
			}
		}
		return return_code;
	}

	// ****************************************************************//
	// Function: P2P_ClientSendAddminSession
	// Feature: Create RSA for ESC
	// Input: AdminKey is encrypted by client
	// Return:
	// ****************************************************************//
	public static byte[] P2P_ClientSendAddminSession(byte[] AdminPubKey_SesseionKey, String Extra_Str) throws Exception {
		// Holds the received bytes encrypted again with the admin public key, so only the holder
		// of AdminPriKey can recover them.
		byte[] EncryptSession;
		// 抓SQL裡面的資訊
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		// Uses the shared helper, which needs mContext to be set.
		SQLiteDatabase W_db = helper.getWritableDatabase();

		// Marker for the third step.
		byte[] start_byte = "stat3".getBytes();

		// The incoming bytes are not decrypted here but passed on as they are to
		// RSA_Encrypt.encrypt.
		byte[] temp_encrypt = AdminPubKey_SesseionKey;
		EncryptSession = RSA_Encrypt.encrypt(temp_encrypt, AdminPubKey);

		Cursor Security_cursor = W_db.rawQuery("SELECT * FROM tbSecurity", null);
		// Only the first tbSecurity row is read, and its column 1 is taken as this phone's FID, so
		// the table needs at least one row.
		Security_cursor.moveToFirst();

		byte[] FID = Security_cursor.getBlob(1);
		String UserNM = Infos.singleton(mContext).getUserName();
		// The user name is copied into a fixed 16-byte field. Longer names are cut at 16 bytes and
		// shorter ones are padded with zero bytes.
		byte[] User_byte = new byte[16];

		for (int j = 0; j < UserNM.getBytes().length && j < User_byte.length; j++) {
			User_byte[j] = UserNM.getBytes()[j];
		}

		// The buffer is sized with Extra_Str's character count, but only two bytes of it are
		// copied by the second loop. Extra_Str needs at least two bytes, and any slots beyond
		// those two stay zero.
		byte[] combineCode = new byte[EncryptSession.length + 5 + FID.length + 16 + Extra_Str.length()];
		// Bytes past the user name field are left for the loop that follows.
		for (int i = 0; i < EncryptSession.length + 5 + FID.length + 16 + Extra_Str.length(); i++) {
			if (i < 5) {
				combineCode[i] = start_byte[i];
			} else if (i < EncryptSession.length + 5) {
				combineCode[i] = EncryptSession[i - 5];
			} else if (i < EncryptSession.length + 5 + FID.length) {
				combineCode[i] = FID[i - 5 - EncryptSession.length];
			} else if (i < EncryptSession.length + 5 + FID.length + 16) {
				combineCode[i] = User_byte[i - 5 - EncryptSession.length - FID.length];
			}
		}

		// Copies exactly the first two bytes of Extra_Str after the user name field.
		for (int i = EncryptSession.length + 5 + FID.length + 16; i < EncryptSession.length + 5 + FID.length + 16 + 2; i++) {
			combineCode[i] = Extra_Str.getBytes()[i - 5 - EncryptSession.length - FID.length - 16];
		}

		return combineCode;
	}

	// ****************************************************************//
	// Function: P2P_AdminSendLast_PRC_TID
	// Feature: Encrypt PRC_TID
	// Input: NULL
	// Return:
	// ****************************************************************//
	public static byte[] P2P_AdminSendLast_PRC_TID() throws Exception {
		byte[] Encode_PRC_AES;
		// Marker for the fourth step.
		byte[] start_byte = "stat4".getBytes();
		// The prepared value becomes the current PRC_TID before it is encrypted, so later readers
		// of GlobalVar.PRC_TID see what was sent.
		GlobalVar.PRC_TID = GlobalVar.PreparePRC_TID;
		// Encrypt PRC_TID with the Admin session key
		Encode_PRC_AES = NDKactivity.CallAesEncrypt(GlobalVar.PRC_TID, AdminSessionKey);
		// Layout is the five-byte prefix followed by the whole ciphertext.
		byte[] combineCode = new byte[Encode_PRC_AES.length + 5];

		for (int i = 0; i < Encode_PRC_AES.length + 5; i++) {
			if (i < 5) {
				combineCode[i] = start_byte[i];
			} else {
				combineCode[i] = Encode_PRC_AES[i - 5];
			}
		}

		return combineCode;
	}

	// ****************************************************************//
	// Function: P2P_Admin_CheckSessionKey
	// Feature: Check client session key
	// ****************************************************************//
	public static String P2P_Admin_CheckSessionKey(byte[] EncryptSessionKey, byte[] FID) throws Exception {
		// 抓SQL裡面的資訊
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		// Uses the shared helper, which needs mContext to be set.
		SQLiteDatabase W_db = helper.getWritableDatabase();

		// Reverses the client's encryption from P2P_ClientSendAddminSession with the admin private
		// key from this same process.
		byte[] GetSessionKey = RSA_Encrypt.decrypt(EncryptSessionKey, AdminPriKey);

		String Check_MAC = "valid";
		String FID_Str = String_Byte.bytArrayToHex(FID);
		// Looks for a client row for the current DID and the given FID whose status is not D, E, F
		// or G.
		Cursor Client_cursor = W_db.rawQuery(
				"SELECT * FROM tbClientList where DID_Str=? and FID_Str=?  and (ClientStatus<>'D' and ClientStatus<>'E' and ClientStatus<>'F' and ClientStatus<>'G')",
				new String[] { GlobalVar.DID_Get_Str, FID_Str });
		Client_cursor.moveToFirst();

		// An existing active row wins over the key check, so a known client gets "PRC_Duplicate"
		// even when its key matches.
		if (Client_cursor.getCount() > 0) {
			Check_MAC = "PRC_Duplicate";
		} else {
			Client_cursor.close();
			// The result is "valid" only when the decrypted bytes equal AdminSessionKey byte for
			// byte.
			boolean SessionKey_eq = Arrays.equals(GetSessionKey, AdminSessionKey);
			Check_MAC = (SessionKey_eq == true) ? "valid" : "invalid";
		}

		return Check_MAC;
	}

	// ****************************************************************//
	// Function: PRC_ClientRegister
	// Feature: Transmitting to ESC
	// Input:
	// Return: A protocol code
	// ****************************************************************//
	@SuppressLint("NewApi") public static String PRC_ClientRegister(byte[] Response1, String UserNM, String DID_Str) throws IOException {
		// 抓SQL裡面的資訊
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		// Uses the shared helper, which needs mContext to be set.
		SQLiteDatabase W_db = helper.getWritableDatabase();

		byte[] input_Len, top_record, GetLen, GetData, top_record1, combine1, GetLen1, GetData_finish, combine;
		// Returned on any exception and when the finish reply does not match any case handled
		// below.
		String Result = "CommError";

		try {
			// Passed as false to IsoDep_PRC_ClientTap on every call.
			boolean first_run = false;

			// Get lock's infor
			top_record = IdoDep_Interface.IsoDep_PRC_ClientTap(Response1, UserNM, DID_Str, mContext, first_run);

			// Write
			combine = IdoDep_Access.Wrap_NDEF(top_record);
			// Two-part write of the registration record, then the length read and the data read,
			// as in the other tag exchanges.
			IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "Register_Write", "write");
			combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "Register_Write", "");
			// Read Len
			GetLen = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Len(), "Register_Read", "");
			// Read Data
			input_Len = new byte[1];
			input_Len[0] = GetLen[1];
			GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Data(input_Len), "Register_Read", "");
			// Bytes at MimeType.length()+4 and +5 echo the command, {0x04, 0x04} here. The byte at
			// +3 is the status: 0x0C fails at once, 0x0E removes this DID's rows, and any other
			// value goes on with PRC_Client_Response(true). If the echo does not match, the code
			// skips to the finish step.
			if (GetData[GlobalVar.MimeType.length() + 4] == 0x04 && GetData[GlobalVar.MimeType.length() + 5] == 0x04) {
				if (GetData[GlobalVar.MimeType.length() + 3] == (new byte[] { 0x0C })[0]) {
					return "Register_Fail";
				} else if (GetData[GlobalVar.MimeType.length() + 3] == (new byte[] { 0x0E })[0]) {
					// Delete Client Power in the tbPRC_TID
					String selectQuery = "Delete FROM tbPRC_TID where DID_Str= ?";
					// Rows for the DID are removed from tbPRC_TID, tbClientList and tbDeviceList
					// in that order, with the DID passed as a bound argument.
					W_db.execSQL(selectQuery, new Object[] { DID_Str });

					// Delete Client Power in the tbClientList
					selectQuery = "Delete FROM tbClientList where DID_Str= ?";
					W_db.execSQL(selectQuery, new Object[] { DID_Str });

					// Delete Client Power in the tbDeviceList
					selectQuery = "Delete FROM tbDeviceList where DID_Str= ?";
					W_db.execSQL(selectQuery, new Object[] { DID_Str });

					// Record the Remove PRC Response to PCB
					file_stream.writeText_continue("Info", "Input.txt", "Delete PRC_Client_Response \n", true);
					return "Delete_Client";
				} else {
					// Process next step of protocol
					if (GetData != null) {
						// The first reply is passed again with false after a successful finish
						// below, so it must stay unchanged until then.
						IdoDep_Interface.PRC_Client_Response(GetData, true, mContext);
					}
				}
			}

			////////////////////////////////////////////////////////////////////////////////
			// finish and delete record
			top_record1 = IdoDep_Interface.NoData_Combine(new byte[] { 0x04, 0x05 });

			// The finish command {0x04, 0x05} uses the same two-part write and length then data
			// read.
			combine1 = IdoDep_Access.Wrap_NDEF(top_record1);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine1, "Register_Finish_Write", "write");
			combine1 = IdoDep_Access.Wrap_NDEF_2nd(top_record1);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine1, "Register_Finish_Write", "");
			// As in the first read, only the second byte of the length reply is used.
			GetLen1 = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Len(), "Register_Finish_Read", "");
			input_Len = new byte[1];
			input_Len[0] = GetLen1[1];
			GetData_finish = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Data(input_Len), "Register_Finish_Read", "");

			// Register Successfully
			if (GetData_finish[GlobalVar.MimeType.length() + 4] == 0x04 && GetData_finish[GlobalVar.MimeType.length() + 5] == 0x05) {

				// Status 0x00 or 0x06 counts as a finished registration. PRC_Client_Response gets
				// the first reply, not the finish reply, and an exception there is only logged so
				// the steps after it still run.
				if (GetData_finish[GlobalVar.MimeType.length() + 3] == 0x00 || GetData_finish[GlobalVar.MimeType.length() + 3] == 0x06) {
					file_stream.writeText_continue("Info", "Input.txt", "Before PRC_Client_Response \n", true);
					try {
						IdoDep_Interface.PRC_Client_Response(GetData, false, mContext);
					} catch (Exception e) {
						file_stream.writeText_continue("Info", "Input.txt", "Exception, After PRC_Client_Response \n", true);
					}
					file_stream.writeText_continue("Info", "Input.txt", "After PRC_Client_Response \n", true);

					// With 0x06 the DB updates below are skipped and only "NoPermission" is
					// returned.
					if (GetData_finish[GlobalVar.MimeType.length() + 3] == 0x06) {
						return "NoPermission";
					}

					// Save lock's information
					API_General_Fun.GetAdminLockNM(GetData_finish, DID_Str, mContext, false, true, "");

					// Clears Admin_Client on every PRC_TID row of this DID after the lock data has
					// been saved.
					ContentValues data_Device = new ContentValues();
					data_Device.put("Admin_Client", "");
					W_db.update("tbPRC_TID", data_Device, "DID_Str=?", new String[] { DID_Str });

					return "Unlock_OK";
				} else {
					// Delete Client Power in the tbPRC_TID
					if (GetData_finish[GlobalVar.MimeType.length() + 3] == (new byte[] { 0x0E })[0]) {
						// The same three-table removal as after the first reply, triggered here by
						// status 0x0E on the finish reply.
						String selectQuery = "Delete FROM tbPRC_TID where DID_Str= ?";
						W_db.execSQL(selectQuery, new Object[] { DID_Str });

						// Delete Client Power in the tbClientList
						selectQuery = "Delete FROM tbClientList where DID_Str= ?";
						W_db.execSQL(selectQuery, new Object[] { DID_Str });

						// Delete Client Power in the tbDeviceList
						selectQuery = "Delete FROM tbDeviceList where DID_Str= ?";
						W_db.execSQL(selectQuery, new Object[] { DID_Str });

						// Record the Remove PRC Response to PCB
						file_stream.writeText_continue("Info", "Input.txt", "Delete PRC_Client_Response \n", true);
						return "Delete_Client";
					}
				}
			}
			// Reached only when no branch above returned, after which Result is still "CommError".
			GlobalVar.myCard.close();

			////////////////////////////////////////////////////////////////////////////////
		} catch (Exception e) {

		}
		return Result;
	}

	// ****************************************************************//
	// Function: PRC_ClientUpdate
	// Feature: Transmitting to ESC
	// Input:
	// Return: A protocol code
	// ****************************************************************//
	public static String PRC_ClientUpdate(byte[] Response1, String DID_Str) throws IOException {

		// Stays empty when the reply's echo or status bytes do not match, and also on any
		// exception.
		String Result = "";
		byte[] input_Len, top_record, GetLen, GetData, combine;
		try {
			// Get lock's infor
			top_record = IdoDep_Interface.IsoDep_PRC_UpdateTap(Response1, DID_Str, mContext);

			// Write
			combine = IdoDep_Access.Wrap_NDEF(top_record);
			// Two-part write of the update record followed by the length read and the data read.
			IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "Register_Update_Write", "write");
			combine = IdoDep_Access.Wrap_NDEF_2nd(top_record);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine, "Register_Update_Write", "");
			// Read Len
			GetLen = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Len(), "Register_Update_Read", "");
			// Read Data
			input_Len = new byte[] { GetLen[1] };
			GetData = IdoDep_Access.TransceiveTag(GlobalVar.myCard, IdoDep_Access.Read_NDEF_Data(input_Len), "Register_Update_Read", "");
			// Expects the echo {0x04, 0x06}. Status 0x00 gives "Unlock_OK" and 0x06 gives
			// "NoPermission", and both save the lock data first.
			if (GetData[GlobalVar.MimeType.length() + 4] == 0x04 && GetData[GlobalVar.MimeType.length() + 5] == 0x06) {
				// Check the Permission is ok
				if (GetData[GlobalVar.MimeType.length() + 3] == 0x00 || GetData[GlobalVar.MimeType.length() + 3] == 0x06) {
					// Update DB of Device object
					API_General_Fun.GetAdminLockNM(GetData, DID_Str, mContext, false, true, "");
					Result = (GetData[GlobalVar.MimeType.length() + 3] == 0x06) ? "NoPermission" : "Unlock_OK";
				}
			}
		} catch (Exception e) {

		}
		return Result;
	}

	// ****************************************************************//
	// Function: PRC_Admin_AfterWrite
	// Feature: Query the device and PRC_TID records of the current DID
	// Input:
	// Return: "PRC_Admin_OK"
	// ****************************************************************//
	public static String PRC_Admin_AfterWrite(byte[] UserNM, byte[] FID) {
		// 抓SQL裡面的資訊
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		// Uses the shared helper, which needs mContext to be set.
		SQLiteDatabase W_db = helper.getWritableDatabase();

		// Only reads the device row and the PRC_TID rows for GlobalVar.DID_Get_Str and writes
		// nothing, so the result is always "PRC_Admin_OK".
		Cursor Device_cursor = W_db.rawQuery("SELECT * FROM tbDeviceList where DID_Str=? ", new String[] { GlobalVar.DID_Get_Str });
		Device_cursor.moveToFirst();
		// Show the Data in the PRC_TID
		Cursor PRC_cursor = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=? ", new String[] { GlobalVar.DID_Get_Str });
		PRC_cursor.moveToFirst();
		PRC_cursor = W_db.rawQuery("SELECT * FROM tbPRC_TID ", null);

		Device_cursor.close();
		PRC_cursor.close();

		return "PRC_Admin_OK";
	}

	///////////////// SavePRC_DB//////////////////////
	public static void SavePRC_DB(byte[] TID_SN, byte[] UserNM, byte[] FID) throws IOException {

		// 抓SQL裡面的資訊
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		// If the shared helper's database is no longer open, a new helper is built and opened
		// instead.
		SQLiteDatabase W_db = helper.getWritableDatabase();
		if (!W_db.isOpen()) {
			helper = new API_DBHelper(mContext);
			W_db = helper.getWritableDatabase();
		}
		Cursor Client_cursor;
		// The device row for the current DID must exist, because its column 5 blob is read right
		// after moveToFirst.
		Cursor Device_cursor = W_db.rawQuery("SELECT * FROM tbDeviceList where DID_Str=? ", new String[] { GlobalVar.DID_Get_Str });
		Device_cursor.moveToFirst();
		String FID_Str = String_Byte.bytArrayToHex(FID);
		String SN_Str = String_Byte.bytArrayToHex(TID_SN);
		// The DID used below is the hex of column 5 of the device row, not GlobalVar.DID_Get_Str
		// itself.
		String DID_Str = String_Byte.bytArrayToHex(Device_cursor.getBlob(5));

		// Comm SN
		Infos mInfos = Infos.singleton(mContext);
		// The stored communication serial for this DID goes into the new client row.
		int CommSN = mInfos.getCommSN(DID_Str);

		Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? and FID_Str=?", new String[] { DID_Str, FID_Str });

		// With no row for this DID and FID, a new client row is added with an empty e-mail.
		// Otherwise column 25 is kept as the e-mail, the old row is deleted, and the row is
		// re-added with it.
		if (Client_cursor.getCount() == 0) {
			// Save the Client data to Client List
			Infos.singleton().appendClientList(Device_cursor.getBlob(5),
				Device_cursor.getString(2),
				TID_SN,
				new String(UserNM),
				"N",
				"",
				System.currentTimeMillis(),
				"",
				"",
				"",
				"",
				"P",
				FID,
				FID_Str,
				"M",
				null,
				null,
				null,
				0,
				0,
				"",
				"",
				"",
				"1",
				CommSN,
				"1",
				"1",
				"0",
				"tbClientList");
		} else {
			Client_cursor.moveToFirst();
			// Keep the Email Infor
			String Email = "";
			if (Client_cursor.getString(25) != null)
				Email = Client_cursor.getString(25);

			// DID and FID are inserted into the SQL text as hex strings.
			String selectQuery = "Delete FROM tbClientList where DID_Str= '" + DID_Str + "' and FID_Str= '" + FID_Str + "'";
			W_db.execSQL(selectQuery);

			// Save the Client data to Client List
			Infos.singleton().appendClientList(Device_cursor.getBlob(5),
				Device_cursor.getString(2),
				TID_SN,
				new String(UserNM),
				"N",
				"",
				System.currentTimeMillis(),
				"",
				"",
				"",
				"",
				"P",
				FID,
				FID_Str,
				"M",
				null,
				null,
				null,
				0,
				0,
				"",
				"",
				Email,
				"1",
				CommSN,
				"1",
				"1",
				"0",
				"tbClientList");
		}

		// Marks as unread every client row of this DID whose SN_Str is '00' or '0000'.
		ContentValues data_client = new ContentValues();
		data_client.put("Unread", "1");
		W_db.update("tbClientList", data_client, "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", new String[] { DID_Str });
		Client_cursor.close();

		Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where FID_Str=? and SN_Str= ?", new String[] { FID_Str, SN_Str });
		Client_cursor.moveToFirst();

		Cursor Log_cursor = null;
		// Removes the pending PRC_TID row for this DID and TID, since the client now has its own
		// row.
		String selectQuery = "Delete FROM tbPRC_TID where DID_Str= '" + DID_Str + "' and SN_Str= '" + String_Byte.bytArrayToHex(TID_SN) + "'";
		W_db.execSQL(selectQuery);

		// Add the log to the DB
		Log_cursor = W_db.rawQuery("SELECT * FROM tbLog_" + DID_Str + " order by SN DESC limit 1", null);
		Log_cursor.moveToFirst();
		int nowLogSN = 0;
		if (Log_cursor.getCount() > 0) {
			nowLogSN = Log_cursor.getInt(7);
		}

		Infos.singleton().appendLog(System.currentTimeMillis(),
			new String(UserNM),
			12,
			Device_cursor.getBlob(5),
			FID_Str,
			nowLogSN,
			"",
			"",
			"1",
			"tbLog");
		// Initial is access right
		String SQLStr = "SELECT * from tbAccessRight where DID_Str='' and FID_Str=''";
		// The row with empty DID and FID acts as a template. If it is missing, the standard access
		// data is stored for this client; otherwise InsertAccessDB is called for the DID, FID and
		// TID.
		Cursor access_cursor = W_db.rawQuery(SQLStr, null);
		if (access_cursor.getCount() == 0) {
			AccessRight.temp_AccessData = AccessRight.Std_AccessData;
			AccessRight.ByteToDBAccess(AccessRight.temp_AccessData, new byte[0], DID_Str, FID_Str, TID_SN, "");
		} else {
			AccessRight.InsertAccessDB(DID_Str, FID_Str, TID_SN, mContext);
		}
		access_cursor.close();

		// Only fetches the Infos instance with the stored Context. The returned value is not kept.
		Infos.singleton(mContext);
		Log_cursor.close();
		Device_cursor.close();
		Client_cursor.close();
	}

	// ****************************************************************//
	// Function: PRC_TID_Transfer
	// Feature: Save Client's information to Admin's Device table , Delete to PRC_TID
	// Input: Response1:Start_End Protocol Code
	// Return: "DID" + the DID in hex on success, otherwise a status code
	// ****************************************************************//
	public static String PRC_TID_Transfer(byte[] PRC_ReturnCode) throws IOException {
		// Byte 49 of the payload must be 0xFF, otherwise the method returns null.
		byte[] EndCode = new byte[1];
		EndCode[0] = (byte) 0xFF;
		int i;

		// Save the PRC Information
		byte[] DID = new byte[16];
		byte[] S2 = new byte[16];
		byte[] RandomKey = new byte[16];
		byte[] TID_SN = new byte[1];
		byte[] DN = new byte[16];
		byte[] DIN = new byte[16];
		byte[] ReturnFID = new byte[16];
		byte[] Admin_Name = new byte[16];
		byte[] AccessRightCode = new byte[16];
		byte[] DeAccessCode = new byte[16];

		// Marker of alternating 1, -1, 2, -1 values that the payload's last 16 bytes are compared
		// with, to choose between the two key branches below.
		byte[] LastEnd = new byte[16];
		LastEnd[0] = 1;
		LastEnd[1] = -1;
		LastEnd[2] = 2;
		LastEnd[3] = -1;
		LastEnd[4] = 1;
		LastEnd[5] = -1;
		LastEnd[6] = 2;
		LastEnd[7] = -1;
		LastEnd[8] = 1;
		LastEnd[9] = -1;
		LastEnd[10] = 2;
		LastEnd[11] = -1;
		LastEnd[12] = 1;
		LastEnd[13] = -1;
		LastEnd[14] = 2;
		LastEnd[15] = -1;

		byte[] GetLast;
		byte[] CredentialData;

		int DN_len, Admin_len;

		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();

		// 52 bytes cover the three 16-byte fields, the TID, the end code, the DN length and at
		// least one byte after it.
		if (PRC_ReturnCode == null || PRC_ReturnCode.length < 52) {
			return null;
		}

		// Payload layout: DID 0-15, S2 16-31, RandomKey 32-47, TID 48, 0xFF 49, DN length 50, then
		// DN, DIN length, DIN, 16-byte FID, admin name length, admin name, 4-byte rolling number,
		// 16-byte access code, 16-byte de-access code, 4-byte admin comm SN, 16-byte admin FID,
		// 16-byte tail and an optional 48-byte credential.
		if (PRC_ReturnCode[49] == EndCode[0]) {

			// Get the DID , Key
			for (i = 0; i < 16; i++) {
				DID[i] = PRC_ReturnCode[i + 0];
			}
			for (i = 0; i < 16; i++) {
				S2[i] = PRC_ReturnCode[i + 16];
			}
			for (i = 0; i < 16; i++) {
				RandomKey[i] = PRC_ReturnCode[i + 32];
			}
			// Get the TID SN
			TID_SN[0] = PRC_ReturnCode[48];

			// Get the DN
			DN_len = PRC_ReturnCode[50];
			// Length bytes are signed, so a value of 128 or more reads as negative and is
			// rejected. The size check covers DN plus the DIN length byte that follows it.
			if (DN_len < 0 || DN_len > DN.length || PRC_ReturnCode.length < 52 + DN_len) {
				return null;
			}
			for (i = 0; i < DN_len; i++) {
				DN[i] = PRC_ReturnCode[i + 51];
			}

			// Get the DIN
			int DIN_len = PRC_ReturnCode[50 + DN_len + 1];
			// 69 + DN_len + DIN_len makes sure the bytes up to and including the admin name length
			// byte are present.
			if (DIN_len < 0 || DIN_len > DIN.length || PRC_ReturnCode.length < 69 + DN_len + DIN_len) {
				return null;
			}
			for (i = 0; i < DIN_len; i++) {
				DIN[i] = PRC_ReturnCode[i + 51 + DN_len + 1];
			}

			// Get the ReturnFID
			for (i = 0; i < 16; i++) {
				ReturnFID[i] = PRC_ReturnCode[i + 51 + DN_len + 1 + DIN_len];
			}

			// Get the Admin Name
			Admin_len = PRC_ReturnCode[DN_len + DIN_len + 68];
			// 141 + the three lengths covers everything through the 16-byte tail. For example, DN
			// 4, DIN 6 and admin 5 put the rolling number at 84-87, the admin FID at 124-139 and
			// the tail at 140-155, so at least 156 bytes are needed.
			if (Admin_len < 0 || Admin_len > Admin_Name.length || PRC_ReturnCode.length < 141 + DN_len + DIN_len + Admin_len) {
				return null;
			}
			for (i = 0; i < Admin_len; i++) {
				Admin_Name[i] = PRC_ReturnCode[i + DN_len + DIN_len + 69];
			}

			// Rolling NO
			byte[] rolloing_byte = new byte[4];
			for (i = 0; i < 4; i++) {
				rolloing_byte[i] = PRC_ReturnCode[i + DN_len + DIN_len + Admin_len + 69];
			}
			// The four bytes are turned into an int by String_Byte.BytesToInt and later compared
			// with the stored rolling numbers.
			int RollingNO = (int) String_Byte.BytesToInt(rolloing_byte);

			// Get the AccessRightCode
			for (i = 0; i < 16; i++) {
				// The +3 accounts for the rolling number taking four bytes where the base offset
				// 70 only counts one.
				AccessRightCode[i] = PRC_ReturnCode[i + 3 + DN_len + DIN_len + Admin_len + 70];
			}

			// Get the DeAccessCode
			for (i = 0; i < 16; i++) {
				DeAccessCode[i] = PRC_ReturnCode[i + 3 + DN_len + DIN_len + Admin_len + 70 + 16];
			}

			// //////////////////////////////////////////////////////////////////////////////
			// Admin comm SN
			byte[] AdminCommSN_byte = new byte[4];
			for (i = 0; i < 4; i++) {
				AdminCommSN_byte[i] = PRC_ReturnCode[i + 3 + DN_len + DIN_len + Admin_len + 70 + 32];
			}
			int AdminCommSN = (int) String_Byte.BytesToInt(AdminCommSN_byte);

			byte[] AdminFID_byte = new byte[16];
			for (i = 0; i < 16; i++) {
				AdminFID_byte[i] = PRC_ReturnCode[i + 3 + DN_len + DIN_len + Admin_len + 70 + 32 + 4];
			}
			String AdminFID_Str = String_Byte.bytArrayToHex(AdminFID_byte);

			// Get the last Bytes
			GetLast = new byte[16];
			for (i = 0; i < 16; i++) {
				GetLast[i] = PRC_ReturnCode[i + 3 + DN_len + DIN_len + Admin_len + 70 + 32 + 4 + 16];
			}

			// Writes the TID to a P2P log text file through file_stream.
			String TID = String_Byte.bytArrayToHex_Split(TID_SN);
			file_stream.writeText_continue("Info", "P2P.txt", "TID: " + TID + "\n", true);

			// //////////////////////////////////////////////////////////////////////////////

			// Process Credential Data too long
			CredentialData = new byte[48];

			// The credential is read only from payloads longer than 200 bytes; in all other cases
			// it stays 48 zero bytes and is not stored.
			if (PRC_ReturnCode.length > 200) {
				if (PRC_ReturnCode.length < DN_len + DIN_len + Admin_len + 141 + CredentialData.length) {
					return null;
				}
				// Get the CredentialData
				for (i = 0; i < 48; i++) {
					CredentialData[i] = PRC_ReturnCode[i + DN_len + DIN_len + Admin_len + 141];
				}
			}

			// Without a tbSecurity row both flags stay false, so the method ends with
			// "PRC_Duplicate".
			Cursor Security_cursor = W_db.rawQuery("SELECT * FROM tbSecurity", null);
			Security_cursor.moveToFirst();
			byte[] FID = new byte[0];
			String FID_Str = "";
			String DID_Str = "";
			boolean AppendDB = false;
			boolean DeleteDB = false;
			// Not Setting Security
			if (Security_cursor.getCount() != 0) {

				FID = Security_cursor.getBlob(1);
				FID_Str = String_Byte.bytArrayToHex(FID);

				DID_Str = String_Byte.bytArrayToHex(DID);

				// Get Admin TID Rolling NO in the DB
				Infos mInfos = Infos.singleton(mContext);
				// The delete serial is compared with the admin comm SN when the rolling numbers
				// are equal.
				int DeleteSN = mInfos.getDeleteSN(DID_Str);

				Cursor PRC_cursor = W_db.rawQuery("SELECT RollingNO FROM tbPRC_TID where DID_Str=? ", new String[] { DID_Str });
				PRC_cursor.moveToFirst();

				Cursor Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? ", new String[] { DID_Str });
				Cursor Device_cursor = W_db.rawQuery("SELECT RollingNO FROM tbDeviceList where DID_Str=? ", new String[] { DID_Str });
				Device_cursor.moveToFirst();

				// Save Admin's SeqNO
				ContentValues data_client = new ContentValues();
				// The admin's serial is saved before the decision below, so it is kept even when
				// the method then returns "Admin_Removed" or "PRC_Duplicate".
				data_client.put("SeqNO", AdminCommSN);
				W_db.update("tbNewSeqNO", data_client, "DID_Str= ?", new String[] { DID_Str });

				// No client rows: a PRC_TID row blocks the update, otherwise the data is stored.
				// With client rows and a positive device rolling number, a higher incoming number
				// replaces the data, an equal one needs AdminCommSN >= DeleteSN, and a lower one
				// gives "Admin_Removed". With rolling 0 or less, the PRC_TID rolling number is
				// compared instead. Example: stored 5, incoming 5, AdminCommSN 10, DeleteSN 12
				// gives "Admin_Removed".
				if (Client_cursor.getCount() == 0) {
					if (PRC_cursor.getCount() > 0) {
						// Insert to other communication device
					} else {
						AppendDB = true;
						DeleteDB = true;
					}
				} else {

					int CurrenetRolling_fromAdmin = Device_cursor.getInt(0);

					int CurrenetRolling_fromClient = 0;

					if (PRC_cursor.getCount() > 0) {
						CurrenetRolling_fromClient = PRC_cursor.getInt(0);
					}

					if (CurrenetRolling_fromAdmin > 0) {
						if (RollingNO > CurrenetRolling_fromAdmin) {
							AppendDB = true;
							DeleteDB = true;
						} else if (RollingNO == CurrenetRolling_fromAdmin) {
							// DeleteSN Compare
							if (AdminCommSN >= DeleteSN) {
								AppendDB = true;
								DeleteDB = true;
							} else {
								return "Admin_Removed";
							}
						} else {
							return "Admin_Removed";
						}
					} else {
						if (RollingNO >= CurrenetRolling_fromClient) {
							AppendDB = true;
							DeleteDB = true;
						} else {
							return "PRC_Duplicate";
						}
					}
				}
				Security_cursor.close();
				Client_cursor.close();
				Device_cursor.close();
				PRC_cursor.close();
			}

			// Delete the All Data if the TID is not the setting
			if (DeleteDB) {
				// Every row of this DID in the device, client, PRC_TID and access-right tables is
				// removed before the fresh rows are added. DeleteDB is set only together with
				// AppendDB.
				String selectQuery = "Delete FROM tbDeviceList where DID_Str= '" + DID_Str + "'";
				W_db.execSQL(selectQuery);
				selectQuery = "Delete FROM tbClientList where DID_Str= '" + DID_Str + "'";
				W_db.execSQL(selectQuery);
				selectQuery = "Delete FROM tbPRC_TID where DID_Str= '" + DID_Str + "'";
				W_db.execSQL(selectQuery);

				// Delete the Lock Access Rights
				selectQuery = "Delete FROM tbAccessRight where DID_Str= '" + DID_Str + "'";
				W_db.execSQL(selectQuery);
			}

			// Save the Client data to Device List
			if (AppendDB) {
				// The device row gets the payload's names, keys and admin FID, with this phone's
				// FID from tbSecurity.
				Infos.singleton().appendDeviceList(new String(DN),
					new String(DIN),
					new String(Admin_Name),
					GlobalVar.simNum,
					DID,
					TID_SN,
					RandomKey,
					S2,
					"",
					"P",
					"",
					"",
					"",
					"",
					"1",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					0,
					FID_Str,
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					0,
					GlobalVar.MimeType,
					"1",
					0,
					AdminFID_Str,
					null,
					"",
					"",
					"1",
					"MAC",
					"MAC",
					"",
					"",
					0,
					"1",
					"tbDeviceList");

				// Save Client in the ClientList
				String UserNM = Infos.singleton(mContext).getUserName();

				// The client row for this phone uses the stored user name and the admin's comm
				// serial.
				Infos.singleton().appendClientList(DID,
					new String(DIN),
					TID_SN,
					UserNM,
					"N",
					"",
					System.currentTimeMillis(),
					"",
					"",
					"",
					"",
					"P",
					FID,
					FID_Str,
					"M",
					null,
					null,
					null,
					0,
					0,
					"",
					"",
					"",
					"1",
					AdminCommSN,
					"1",
					"1",
					"0",
					"tbClientList");

				Cursor Client_cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? ", new String[] { DID_Str });
				Client_cursor.moveToFirst();

				// Insert PRC_TID
				Infos.singleton().appendPRC_TID(DID, S2, RandomKey, TID_SN, "C", FID, RollingNO, "", "tbPRC_TID");
				// when credential data too long
				if (PRC_ReturnCode.length > 200) {
					// Adds the 48-byte credential to every PRC_TID row of the DID, which after the
					// deletions above is only the one just added.
					ContentValues data = new ContentValues();
					data.put("Credential", CredentialData);
					W_db.update("tbPRC_TID", data, "DID_Str= ?", new String[] { DID_Str });
				}

				ContentValues data_client = new ContentValues();

				// A scrambled digit string is passed as the SIM number to Call_SSL.GetSID below.
				String temp_simNum = Scramble_Fun.Scramble_SIM("12345678901234567890");

				// A tail other than LastEnd carries the smart SIM key data
				if (Arrays.equals(LastEnd, GetLast) == false) {

					// Get the Smart SIM Key and decrypt TID
					byte[] Read_RandomSimNO = null;

					// RandomKey is sent to GetSID, and S2 is decrypted with the key that GetSID
					// returns.
					byte[] PRC_RandomSimNO = RandomKey;
					byte[] S3 = S2;
					// Call the SSL function
					try {
						// 利用SID加密的RandomKey來換取解密過的SID
						Read_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(temp_simNum, PRC_RandomSimNO), 16);
					} catch (Exception e) {
						// A GetSID failure propagates as an IOException after the device, client
						// and PRC_TID rows have already been written.
						throw new IOException(e);
					}

					// S2 is decrypted with the SIM-derived key, the result is encrypted again with
					// RandomKey, and the first 16 bytes are stored as the key in both tables.
					byte[] DID_FID_Key = NDKactivity.CallAesDecrypt(Read_RandomSimNO, S3);
					S3 = Arrays.copyOf(NDKactivity.CallAesEncrypt(DID_FID_Key, PRC_RandomSimNO), 16);

					data_client.put("SDID_FID_Key", S3);
					data_client.put("SimKeyFlag", "1");
					W_db.update("tbDeviceList", data_client, "FID_Str=? and DID_Str= ?", new String[] { FID_Str, DID_Str });
					data_client.clear();

					data_client.put("SDID_TID_Key", S3);
					W_db.update("tbPRC_TID", data_client, "DID_Str= ?", new String[] { DID_Str });
				} else {
					// With the LastEnd tail no key is derived, and only the SIM key flag is set on
					// the device row.
					data_client.put("SimKeyFlag", "1");
					W_db.update("tbDeviceList", data_client, "FID_Str=? and DID_Str= ?", new String[] { FID_Str, DID_Str });
				}

				// Delete the Lock Access Rights
				String selectQuery = "Delete from tbAccessRight where DID_Str='" + DID_Str + "'";
				// Access rights are rebuilt from the payload's two codes, keyed by
				// GlobalVar.FID_Get_Str rather than the FID read from tbSecurity.
				W_db.execSQL(selectQuery);
				AccessRight.ByteToDBAccess(DeAccessCode, AccessRightCode, DID_Str, GlobalVar.FID_Get_Str, TID_SN, "");

				// Send the DID to the Client
				return "DID" + String_Byte.bytArrayToHex(DID);
			}
			// Reached when the checks above chose not to store the data.
			return "PRC_Duplicate";
		}
		// Returned when byte 49 is not the 0xFF end code.
		return null;
	}

	/**
	 * Send the final step: "stat5" followed by the result bytes.
	 */
	public static byte[] ClientSendFinal(byte[] Result) throws Exception {
		// The message is always 18 bytes: "stat5" then the first 13 bytes of Result, so Result
		// needs at least 13 bytes and anything after them is dropped.
		byte[] return_code;
		byte[] start_byte = "stat5".getBytes();

		return_code = new byte[18];
		for (int i = 0; i < 18; i++) {
			if (i < 5) {
				return_code[i] = start_byte[i];
			} else {
				return_code[i] = Result[i - 5];
			}
		}
		return return_code;
	}
}
