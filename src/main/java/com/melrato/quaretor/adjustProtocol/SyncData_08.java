/*
 * Builds one device's sync command, which carries pending client deletes, access-right assigns,
 * one optional extra access entry and suspend changes, and later settles the database once that
 * sync is done. Sync_DataIN reads the rows flagged for sync and fits them into a 173-byte budget.
 * It packs them after a 27-byte header, wraps the bytes in NDEF records, and sends them over BLE
 * when asked. It marks the rows it packed with DeleteNow='1', Access_Sync='2' or SuspendSync='2'.
 * Sync_2nd is meant to run afterwards: it acts on those marks and on the static ChangeQty and
 * mask_type left by Sync_DataIN.
 */
package com.melrato.quaretor.adjustProtocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import quaretor.server.xml.ParamConvert;

import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.String_Byte;

public class SyncData_08 {
	/**
	 * Total number of entries packed by the last Sync_DataIN call; it is written to header byte 26
	 * and read by Sync_2nd to decide on "DeleteOK".
	 */
	public static int ChangeQty = 0;
	/**
	 * Set to "Delete" when the last Sync_DataIN found any DeleteCheck='1' row, counted before the
	 * cap of six; otherwise it is empty.
	 */
	public static String mask_type = "";
	/**
	 * Number of assign entries in the last call; on the code-lock path it is the row count divided
	 * by ten (25 rows give 2), then capped by the byte budget.
	 */
	public static int AssignQty = 0;

	/**
	 * The statics, counts and CommSN lookup are all set before SyncType is checked, so any type
	 * other than "Normal" or "Normal_IPA" still updates them and returns an empty array.
	 */
	public static byte[] Sync_DataIN(byte[] Response1, byte[] ComCode, byte[] NowDID, String SyncType, String PIN_data,
			byte[] ActionCode, byte[] MaxLogQty, int DB_LogSN, Context mContext, Boolean IsIPA, boolean BLE_Path)
			throws Exception {
		// Mask values:
		// the Delete:0x01
		// the Suspend:0x04
		// the Assign:0x80
		// the AssignKey:0x02 added on 0x80
		int AccessQty = 0, DeleteQty = 0, SuspendQty = 0, LimitQty = 0;
		// An assign slot is a 26-byte entry head plus 21 access bytes; code lock raises both
		// lengths to 74 (26 + 48).
		int AR_Portion_len = 47, IPA_AR_Portion_len = AR_Portion_len;
		AccessRight_4byte AR_Obj = new AccessRight_4byte();
		ContentValues data_client = new ContentValues();
		String DID_Str = String_Byte.bytArrayToHex(NowDID);
		String selectQuery = "SELECT * FROM tbClientList where DID_Str=? and DeleteCheck='1'";
		ParamConvert SpecialTrans;
		Cursor getAR_cursor;
		Cursor cursor_suspend;
		boolean IsCodeLock;
		SpecialTrans = new ParamConvert(mContext);
		// IsCodeLock selects the access table (tbAccessRight_4byte or tbAccessRight), the slot
		// size and the builder that fills the access bytes.
		IsCodeLock = SpecialTrans.IsCodeLock(DID_Str);
		Cursor cursor_access;
		if (IsCodeLock) {
			AR_Portion_len = 74;
			IPA_AR_Portion_len = 74;
			cursor_access = Infos.singleton().W_db_Open("Run",
					"SELECT * FROM tbAccessRight_4byte where DID_Str=? and Access_Sync='1'",
					new String[] { DID_Str }, mContext, true, null, "");
			AssignQty = cursor_access.getCount() / 10;
		} else {
			cursor_access = Infos.singleton().W_db_Open("Run",
					"SELECT * FROM tbAccessRight where DID_Str=? and Access_Sync='1'",
					new String[] { DID_Str }, mContext, true, null, "");
			AssignQty = cursor_access.getCount();
		}
		// Each block below overwrites Mask and entry_ctrl_byte; Mask_2 and entry_ctrl_2 stay zero
		// and fill bytes 20 and 21 of every entry.
		byte[] entry_ctrl_byte = new byte[] { (byte) 0xFF },
				Mask = new byte[] { (byte) 0x01 };
		byte[] entry_ctrl_2 = new byte[1], Mask_2 = new byte[1];
		// The four bytes of this serial close every entry that gets packed.
		int CommSN = Infos.singleton().getAddCommSN(DID_Str, 1);
		byte[] CommSN_byte = String_Byte.IntToBytes(CommSN);
		Cursor cursor_client = Infos.singleton().W_db_Open("Run", selectQuery, new String[] { DID_Str }, mContext, true,
				null, "");
		DeleteQty = cursor_client.getCount();
		if (DeleteQty > 0) {
			SyncData_08.mask_type = "Delete";
		} else {
			SyncData_08.mask_type = "";
		}
		// mask_type was already set from the uncapped count.
		if (DeleteQty > 6) {
			DeleteQty = 6;
		}
		byte[] IPA_Act = new byte[] { (byte) 0x05, (byte) 0x04 };
		// Only command code 05 04 adds the single extra access entry.
		if (Arrays.equals(ComCode, IPA_Act)) {
			AccessQty = 1;
		}
		selectQuery = "SELECT * FROM tbClientList where DID_Str=? and SuspendSync='1'";
		cursor_suspend = Infos.singleton().W_db_Open("Run", selectQuery, new String[] { DID_Str }, mContext, true, null,
				"");
		SuspendQty = cursor_suspend.getCount();
		// The budget is 175 minus 2 = 173 bytes; when even one assign-size slot does not fit after
		// the deletes, the extra entry is dropped. Example, plain path, DeleteQty 2: (173-52)/47 =
		// 2, so AccessQty stays 1.
		LimitQty = (175 - 2 - (DeleteQty * 26)) / AR_Portion_len;
		if (LimitQty == 0) {
			AccessQty = 0;
		}
		// Continuing the example: (173-52-47)/47 = 1, so AssignQty is capped at 1.
		LimitQty = (175 - 2 - (DeleteQty * 26) - (AR_Portion_len * AccessQty)) / AR_Portion_len;
		if (AssignQty > LimitQty) {
			AssignQty = LimitQty;
		}
		// Continuing the example: (173-50-47-47)/25 = 1 suspend entry.
		LimitQty = (175 - 2 - (DeleteQty * 25) - (AR_Portion_len * AccessQty) - (AssignQty * AR_Portion_len))
				/ 25;
		if (SuspendQty > LimitQty) {
			SuspendQty = LimitQty;
		}
		byte[] top_record = new byte[0];
		SyncData_08.ChangeQty = AssignQty + DeleteQty + AccessQty + SuspendQty;
		if (SyncType.equals("Normal") || SyncType.equals("Normal_IPA")) {
			// 3-byte command header, then 27 bytes of fixed fields before the entries
			int data_Len = 3 + 16 + 1 + 4 + 1 + 4 + 1 + (DeleteQty * 26) + (AssignQty * AR_Portion_len)
					+ (AccessQty * IPA_AR_Portion_len) + (SuspendQty * 26);
			// The precode length counts the 3-byte command header, which is not part of DataByte.
			byte[] NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
			// Layout: bytes 0-15 come from Response1, 16 is the action code, 17-20 hold
			// DB_LogSN+1, 21 is MaxLogQty, 22-25 hold DB_LogSN, 26 is ChangeQty, and entries start
			// at 27.
			byte[] DataByte = new byte[data_Len - 3];
			for (int j = 0; j < 16; j++) {
				DataByte[j] = Response1[j];
			}
			DataByte[16] = ActionCode[0];
			byte[] GetIntByte = String_Byte.IntToBytes(DB_LogSN + 1);
			for (int j = 0; j < 4; j++) {
				DataByte[17 + j] = GetIntByte[j];
			}
			DataByte[21] = MaxLogQty[0];
			// -1 is sent as 0 here, while bytes 17-20 carry -1+1 = 0 as well.
			if (DB_LogSN == -1) {
				GetIntByte = String_Byte.IntToBytes(0);
			} else {
				GetIntByte = String_Byte.IntToBytes(DB_LogSN);
			}
			for (int j = 0; j < 4; j++) {
				DataByte[22 + j] = GetIntByte[j];
			}
			// Only the low 8 bits of ChangeQty are kept.
			DataByte[26] = (byte) (ChangeQty);
			// To insert DeleteList
			int j = 0;
			// j counts only the delete entries actually written, so written slots stay contiguous
			// even when a row is passed over.
			boolean update = false;
			cursor_client.moveToFirst();
			cursor_client.moveToFirst();
			for (int i = 0; i < DeleteQty; i++) {
				// Only rows whose column 11 is "1" are packed, with mask 0x01 and control 0x00;
				// any other row still uses up one of the DeleteQty iterations.
				if (cursor_client.getString(11) != null && cursor_client.getString(11).equals("1")) {
					entry_ctrl_byte = new byte[] { (byte) 0x00 };
					Mask = new byte[] { (byte) 0x01 };
					update = true;
				}
				// To handle Delete data
				// entry_ctrl.mask.0x01
				if (update == true) {
					String_Byte.bytArrayToHex(cursor_client.getBlob(3));
					byte[] DeleteFID = String_Byte.HextoByteArray(cursor_client.getString(16));
					// The 26-byte entry holds 2 bytes from blob column 3, a 16-byte FID from
					// column 16, mask, control, Mask_2, entry_ctrl_2 and the 4 CommSN bytes; with
					// j=1 it starts at 27+26 = 53.
					DataByte[27 + j * 26] = cursor_client.getBlob(3)[0];
					DataByte[28 + j * 26] = cursor_client.getBlob(3)[1];
					for (int q = 0; q < 16; q++) {
						DataByte[29 + q + j * 26] = DeleteFID[q];
					}
					DataByte[45 + j * 26] = Mask[0];
					DataByte[46 + j * 26] = entry_ctrl_byte[0];
					DataByte[47 + j * 26] = Mask_2[0];
					DataByte[48 + j * 26] = entry_ctrl_2[0];
					for (int k = 0; k < 4; k++) {
						DataByte[49 + k + j * 26] = CommSN_byte[k];
					}
					// The row is marked by its serial (column 13) so that Sync_2nd deletes it and
					// its related rows.
					data_client.put("DeleteNow", "1");
					Infos.singleton().W_db_Open("Update", "DID_Str= ? and SN_Str= ? and DeleteCheck='1'", new String[] {
							DID_Str, cursor_client.getString(13) }, mContext, false, data_client, "tbClientList");
					j++;
					update = false;
				}
				cursor_client.moveToNext();
			}
			cursor_client.close();
			// to handle the AR_Data
			if (AssignQty > 0) {
				entry_ctrl_byte = new byte[] { (byte) 0x80 };
				Mask = new byte[] { (byte) 0x80 };
				cursor_access.moveToFirst();
				for (int i = 0; i < AssignQty; i++) {
					// Assign slots start after every delete slot; with DeleteQty 2 on the plain
					// path, i=1 starts at 27+52+47 = 126.
					DataByte[27 + DeleteQty * 26 + (i * AR_Portion_len)] = cursor_access.getBlob(3)[0];
					DataByte[28 + DeleteQty * 26 + (i * AR_Portion_len)] = cursor_access.getBlob(3)[1];
					String FID_Str = cursor_access.getString(2);
					byte[] Assign_FID = String_Byte.HextoByteArray(FID_Str);
					for (int k = 0; k < 16; k++) {
						DataByte[29 + k + DeleteQty * 26 + (i * AR_Portion_len)] = Assign_FID[k];
					}
					DataByte[45 + DeleteQty * 26 + (i * AR_Portion_len)] = Mask[0];
					DataByte[46 + DeleteQty * 26 + (i * AR_Portion_len)] = entry_ctrl_byte[0];
					DataByte[47 + DeleteQty * 26 + (i * AR_Portion_len)] = Mask_2[0];
					DataByte[48 + DeleteQty * 26 + (i * AR_Portion_len)] = entry_ctrl_2[0];
					for (int k = 0; k < 4; k++) {
						DataByte[49 + k + DeleteQty * 26 + (i * AR_Portion_len)] = CommSN_byte[k];
					}
					if (IsCodeLock) {
						// The 48 access bytes fill the slot from offset 26 up to 74.
						byte[] GetAccess = AR_Obj.AR_Portion(DID_Str, FID_Str, null);
						for (int k = 0; k < 48; k++) {
							DataByte[53 + k + DeleteQty * 26 + (i * AR_Portion_len)] = GetAccess[k];
						}
					} else {
						selectQuery = "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str= ?";
						getAR_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[] { DID_Str, FID_Str },
								mContext, true, null, "");
						byte[] GetAccess = AccessRight.TransferDB_Access(getAR_cursor);
						AccessRight AR_Object = new AccessRight(mContext);
						GetAccess = AR_Object.AR_Portion(GetAccess);
						getAR_cursor.close();
						// Only 21 bytes are copied on the plain path, the room the 47-byte slot
						// leaves.
						for (int k = 0; k < 21; k++) {
							DataByte[53 + k + DeleteQty * 26 + (i * AR_Portion_len)] = GetAccess[k];
						}
					}
					data_client.clear();
					// A '2' marks the right as sent; Sync_2nd resets it to empty.
					data_client.put("Access_Sync", "2");
					if (IsCodeLock) {
						Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?",
								new String[] { DID_Str, FID_Str }, mContext, false, data_client,
								"tbAccessRight_4byte");
					} else {
						Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?",
								new String[] { DID_Str, FID_Str }, mContext, false, data_client, "tbAccessRight");
					}
					cursor_access.moveToNext();
				} // for
			} // if
			if (AccessQty > 0) {
				entry_ctrl_byte = new byte[] { (byte) 0x80 };
				Mask = new byte[] { (byte) 0x80 };
				// The extra entry has no client, so its FID is all zeros and its first two bytes
				// are 0xFF.
				byte[] Assign_FID = new byte[16];
				if (IsCodeLock) {
					if (AccessRight_4byte.temp_AccessData.AR_Type != null
							&& AccessRight_4byte.temp_AccessData.AR_Type.equals("1")) {
						// Adding 0x02 turns 0x80 into 0x82 when AR_Type is "1".
						entry_ctrl_byte[0] = (byte) (entry_ctrl_byte[0] + (byte) 0x02);
						Mask[0] = (byte) (Mask[0] + (byte) 0x02);
					}
				} else {
					if (AccessRight.AR_Type != null && AccessRight.AR_Type.equals("1")) {
						entry_ctrl_byte[0] = (byte) (entry_ctrl_byte[0] + (byte) 0x02);
						Mask[0] = (byte) (Mask[0] + (byte) 0x02);
					}
				}
				DataByte[27 + DeleteQty * 26 + (AssignQty * AR_Portion_len)] = (byte) 0xFF;
				DataByte[28 + DeleteQty * 26 + (AssignQty * AR_Portion_len)] = (byte) 0xFF;
				for (int k = 0; k < 16; k++) {
					DataByte[29 + k + DeleteQty * 26 + (AssignQty * AR_Portion_len)] = Assign_FID[k];
				}
				DataByte[45 + DeleteQty * 26 + (AssignQty * AR_Portion_len)] = Mask[0];
				DataByte[46 + DeleteQty * 26 + (AssignQty * AR_Portion_len)] = entry_ctrl_byte[0];
				DataByte[47 + DeleteQty * 26 + (AssignQty * AR_Portion_len)] = Mask_2[0];
				DataByte[48 + DeleteQty * 26 + (AssignQty * AR_Portion_len)] = entry_ctrl_2[0];
				for (int k = 0; k < 4; k++) {
					DataByte[49 + k + DeleteQty * 26 + (AssignQty * AR_Portion_len)] = CommSN_byte[k];
				}
				if (IsCodeLock) {
					byte[] GetAccess = AR_Obj.AR_Portion_Assign(DID_Str);
					for (int k = 0; k < 48; k++) {
						DataByte[53 + k + DeleteQty * 26 + (AssignQty * AR_Portion_len)] = GetAccess[k];
					}
				} else {
					// The plain path copies the first 21 bytes of the static temp_AccessData,
					// which is filled outside this method.
					byte[] GetAccess = AccessRight.temp_AccessData;
					for (int k = 0; k < 21; k++) {
						DataByte[53 + k + DeleteQty * 26 + (AssignQty * AR_Portion_len)] = GetAccess[k];
					}
				}
			} // if
				// to handle for Suspend data Suspend
			cursor_suspend.moveToFirst(); // reset the cursor
			// Suspend slots are 26 bytes, placed after the delete, assign and extra-entry slots.
			if (SuspendQty > 0) {
				entry_ctrl_byte = new byte[] { (byte) 0x04 };
				Mask = new byte[] { (byte) 0x04 };
				for (int i = 0; i < SuspendQty; i++) {
					// The FID bytes come from blob column 15, while the hex FID in column 16 keys
					// the lookups and the update.
					byte[] Suspend_FID = cursor_suspend.getBlob(15);
					String FID_Str = cursor_suspend.getString(16);
					// Suspend entries begin after the IPA slot, which is measured with
					// AR_Portion_len, the same as IPA_AR_Portion_len used in data_Len.
					DataByte[27 + (DeleteQty * 26) + (AssignQty * AR_Portion_len) + (AR_Portion_len * AccessQty) + (i * 26)] = cursor_suspend
							.getBlob(3)[0];
					DataByte[28 + (DeleteQty * 26) + (AssignQty * AR_Portion_len) + (AR_Portion_len * AccessQty) + (i * 26)] = cursor_suspend
							.getBlob(3)[1];
					for (int k = 0; k < 16; k++) {
						DataByte[29 + k + (DeleteQty * 26) + (AssignQty * AR_Portion_len)
								+ (AR_Portion_len * AccessQty) + (i * 26)] = Suspend_FID[k];
					}
					DataByte[45 + (DeleteQty * 26) + (AssignQty * AR_Portion_len) + (AR_Portion_len * AccessQty) + (i * 26)] = Mask[0];
					// The mask stays 0x04; control is 0x04 when the client is currently suspended,
					// and 0x00 otherwise.
					if (Infos.singleton().getClientSuspend(DID_Str, FID_Str).equals("1")) {
						entry_ctrl_byte[0] = (byte) 0x04;
					} else {
						entry_ctrl_byte[0] = (byte) 0x00;
					}
					DataByte[46 + (DeleteQty * 26) + (AssignQty * AR_Portion_len) + (AR_Portion_len * AccessQty) + (i * 26)] = entry_ctrl_byte[0];
					DataByte[47 + (DeleteQty * 26) + (AssignQty * AR_Portion_len) + (AR_Portion_len * AccessQty) + (i * 26)] = Mask_2[0];
					DataByte[48 + (DeleteQty * 26) + (AssignQty * AR_Portion_len) + (AR_Portion_len * AccessQty) + (i * 26)] = entry_ctrl_2[0];
					for (int k = 0; k < 4; k++) {
						DataByte[49 + k + (DeleteQty * 26) + (AssignQty * AR_Portion_len) + (AR_Portion_len * AccessQty) + (i * 26)] = CommSN_byte[k];
					}
					data_client.clear();
					data_client.put("SuspendSync", "2");
					Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[] { DID_Str, FID_Str },
							mContext, false, data_client, "tbClientList");
					cursor_suspend.moveToNext();
				}
			} // if
			// Now equals DataByte.length, which excludes the 3-byte command header.
			data_Len = (27 + (DeleteQty * 26) + (AssignQty * AR_Portion_len) + (IPA_AR_Portion_len * AccessQty)
					+ (SuspendQty * 26));
			// The length is sent in one byte.
			byte[] data_lenCode = new byte[] { (byte) data_Len };
			// The command header is the two ComCode bytes followed by the one-byte length.
			byte[] combineCode = new byte[3];
			combineCode[0] = ComCode[0];
			combineCode[1] = ComCode[1];
			combineCode[2] = data_lenCode[0];
			// The "Command_IPA" mode replaces the command code with 05 0E.
			if (GlobalVar.ble_Comm.equals("Command_IPA")) {
				combineCode = new byte[3];
				combineCode[0] = (byte) 0x05;
				combineCode[1] = (byte) 0x0E;
				combineCode[2] = data_lenCode[0];
			}
			// The command header and payload are joined first, and the MIME precode then goes in
			// front of both.
			byte[] ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);
			top_record = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);
			cursor_access.close();
			cursor_suspend.close();
			// On the BLE path the return value is whatever TransceiveTag returns, not the built
			// record.
			if (BLE_Path) {
				byte[] combine = IdoDep_Access.Wrap_NDEF(top_record);
				top_record = IdoDep_Access.TransceiveTag(combine);
			}
		} // if(SyncType.equals("Normal"))
		return top_record;
	}// Sync_DataIN

	/**
	 * Relies on the marks and statics left by Sync_DataIN, so it must run after that method.
	 */
	public static void Sync_2nd(String DID_Str, Context mContext) {
		// An ErrorStatus already equal to one of the four listed values is kept; any other is
		// cleared, then set to "DeleteOK" when the last packing had entries and delete rows.
		if (!GlobalVar.ErrorStatus.equals("DeleteOK") && !GlobalVar.ErrorStatus.equals("AddNewClient")
				&& !GlobalVar.ErrorStatus.equals("Bypass")
				&& !GlobalVar.ErrorStatus.equals("Keep_Sync")) {
			GlobalVar.ErrorStatus = "";
			if (SyncData_08.ChangeQty > 0 && SyncData_08.mask_type.equals("Delete")) {
				GlobalVar.ErrorStatus = "DeleteOK";
			}
		}
		Cursor cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and DeleteNow=?",
				new String[] { DID_Str, "1" }, mContext, true, null, "");
		cursor.moveToFirst();
		// The four related tables are cleared for the serial of each DeleteNow row. The
		// tbClientList delete below then removes every DeleteNow row.
		if (cursor.getCount() > 0) {
			String selectQuery;
			do {
			// Serials come from column 13; sqlLiteral quotes each value that is spliced into the
			// SQL text.
			selectQuery = "Delete from tbDeviceList where DID_Str=" + sqlLiteral(DID_Str) + " and SN_Str="
					+ sqlLiteral(cursor.getString(13));
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			selectQuery = "Delete from tbAccessRight where DID_Str=" + sqlLiteral(DID_Str) + " and SN_Str="
					+ sqlLiteral(cursor.getString(13));
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			selectQuery = "Delete from tbAccessRight_4byte where DID_Str=" + sqlLiteral(DID_Str) + " and SN_Str="
					+ sqlLiteral(cursor.getString(13));
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			selectQuery = "Delete from tbPRC_TID where DID_Str=" + sqlLiteral(DID_Str) + " and SN_Str="
					+ sqlLiteral(cursor.getString(13));
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
			} while (cursor.moveToNext());
			cursor.moveToFirst();
			// Column 8 gives the name, or column 4 when it is empty; a "D" in column 26 is passed
			// on as the list flag, and "TestUser***" is never logged.
			for (int i = 0; i < cursor.getCount(); i++) {
				// A failing row is skipped and the cursor moves on to the next row.
				try {
					String InputNM;
					if (!cursor.getString(8).equals("")) {
						InputNM = cursor.getString(8);
					} else {
						InputNM = cursor.getString(4);
					}
					String ClientStatus = cursor.getString(26);
					if (!InputNM.equals("TestUser***")) {
						if (ClientStatus.equals("D")) {
							Infos.singleton().appendDeleteList(InputNM, DID_Str, cursor.getString(13),
									cursor.getString(16), "D", "tbDeleteList");
						} else {
							Infos.singleton().appendDeleteList(InputNM, DID_Str, cursor.getString(13),
									cursor.getString(16), "", "tbDeleteList");
						}
					}
					cursor.moveToNext();
				} catch (Exception e) {
					cursor.moveToNext();
				}
			}
			// Client rows are removed only after the loop above has logged them to tbDeleteList.
			selectQuery = "Delete FROM tbClientList where DID_Str=" + sqlLiteral(DID_Str) + " and DeleteNow='1'";
			Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
		} // To handle delete data
		ContentValues values = new ContentValues();
		values.put("Access_Sync", "");
		Infos.singleton().W_db_Open("Update", "DID_Str=? and Access_Sync='2'", new String[] { DID_Str }, mContext, false,
				values, "tbAccessRight");
		// The same cleared value resets the '2' marks in the 4-byte access table.
		values.put("Access_Sync", "");
		Infos.singleton().W_db_Open("Update", "DID_Str=? and Access_Sync='2'", new String[] { DID_Str }, mContext, false,
				values, "tbAccessRight_4byte");
		// To handle Suspend data
		values.clear();
		// Suspend marks set by Sync_DataIN go back to empty.
		values.put("SuspendSync", "");
		Infos.singleton().W_db_Open("Update", "DID_Str= ? and SuspendSync= '2'", new String[] { DID_Str }, mContext,
				false, values, "tbClientList");
	}// Sync_2nd

	private static String sqlLiteral(String value) {
		// sqlEscapeString wraps the text in single quotes and doubles any inner quote; a null
		// value becomes the text "null".
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Always returns null.
	 */
	public static byte[] BLE_Read() {
		return null;
	}

	/**
	 * Always returns null, whatever its arguments are.
	 */
	public static byte[] Sync_Parse(byte[] GetData, String DID_Str) {
		return null;
	}
}// SyncData_08
