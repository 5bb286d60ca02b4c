/*
 * Splits a payload into BLE packets of at most 20 bytes after prefixing it with the marker 0xA1
 * and a one-byte length, logging the input and each packet to text files. BLE_Send_withSN does the
 * same split, then stamps bytes 16 to 19 of every packet but the last with consecutive serials
 * from the tbPowerCount counter and saves the advanced counter.
 */
package com.melrato.quaretor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_DBHelper;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class ByteWrape {
	public void BLE_Wrape(byte[] InputData) {

		if (InputData.length > 18) {
			int PackageQty = InputData.length / 20;

			if (InputData.length % 20 > 0) {
				PackageQty = PackageQty + 1;
			}
		}
		byte[] return_byte = new byte[InputData.length + 2];
		byte autoID = (byte) 0xA1;
		byte[] Head01 = new byte[] { (byte) autoID };
		return_byte[0] = Head01[0];
		return_byte[1] = (byte) InputData.length;
		for (int i = 2; i < InputData.length; i++) {
			return_byte[i] = InputData[i - 2];
		}
	}

	/**
	 * Returns the packets in order; every one but the last holds 20 bytes, and the last holds what
	 * remains of the length+2 framed bytes.
	 */
	public static byte[][] BLE_Send(byte[] InputData) {

		String data_str = String_Byte.bytArrayToHex_Split(InputData);
		file_stream.writeText_continue("Info", "ble_write.txt", GlobalVar.ActMode + ": " + data_str + "\n", true);
		int PackQty = 0;
		int Slit_Qty = 20;

		// Ceiling of (length+2)/20: a 25-byte input gives a 27-byte frame and 2 packets, an
		// 18-byte input exactly 1.
		if ((InputData.length + 2) % Slit_Qty > 0) {
			PackQty = ((InputData.length + 2) / Slit_Qty) + 1;
		} else {
			PackQty = (InputData.length + 2) / Slit_Qty;
		}

		byte[][] retur_byte = new byte[PackQty][];
		byte[] data_20 = new byte[Slit_Qty];

		byte autoID = (byte) 0xA1;
		byte[] Head01 = new byte[] { (byte) autoID };
		data_20[0] = Head01[0];
		// The cast keeps only the low 8 bits, so a 300-byte input records 44.
		data_20[1] = (byte) InputData.length;

		int PackageQty = 0;
		// i indexes the whole frame; subtracting PackageQty*20 gives the slot in the current
		// packet, and (i+1)%20==0 marks its last slot, where the full packet is stored and a fresh
		// one started.
		for (int i = 2; i < (InputData.length + 2); i++) {
			if ((i + 1) % Slit_Qty == 0) {
				data_20[i - (PackageQty * Slit_Qty)] = InputData[i - 2];
				retur_byte[PackageQty] = data_20;
				data_20 = new byte[Slit_Qty];
				PackageQty++;
			} else {
				data_20[i - (PackageQty * Slit_Qty)] = InputData[i - 2];
			}
		}

		// For 25 input bytes the loop stores one full packet, leaving 7 bytes here; an empty input
		// yields a single 2-byte packet of just the marker and a zero length.
		if ((InputData.length + 2) % Slit_Qty > 0) {
			byte[] last_byte = new byte[(InputData.length + 2) - (PackageQty * Slit_Qty)];
			for (int j = 0; j < last_byte.length; j++) {
				last_byte[j] = data_20[j];
			}
			retur_byte[PackageQty] = last_byte;
		}

		for (int i = 0; i < retur_byte.length; i++) {
			data_str = String_Byte.bytArrayToHex_Split(retur_byte[i]);
			file_stream.writeText_continue("Info", "ble_unlock.txt", "splite: " + data_str + "\n", true);
		}

		return retur_byte;
	}

	/**
	 * Same split as BLE_Send, but the input goes to ble_unlock.txt and packets are logged before
	 * the serials are stamped.
	 */
	public static byte[][] BLE_Send_withSN(byte[] InputData, Context mContext) {

		String data_str = String_Byte.bytArrayToHex_Split(InputData);
		file_stream.writeText_continue("Info", "ble_unlock.txt", GlobalVar.ActMode + ": " + data_str + "\n", true);
		int PackQty = 0;
		int Slit_Qty = 20;

		if ((InputData.length + 2) % Slit_Qty > 0) {
			PackQty = ((InputData.length + 2) / Slit_Qty) + 1;
		} else {
			PackQty = (InputData.length + 2) / Slit_Qty;
		}

		byte[][] retur_byte = new byte[PackQty][];
		byte[] data_20 = new byte[Slit_Qty];

		byte autoID = (byte) 0xA1;
		byte[] Head01 = new byte[] { (byte) autoID };
		data_20[0] = Head01[0];
		data_20[1] = (byte) InputData.length;

		int PackageQty = 0;
		for (int i = 2; i < (InputData.length + 2); i++) {
			if ((i + 1) % Slit_Qty == 0) {
				data_20[i - (PackageQty * Slit_Qty)] = InputData[i - 2];
				retur_byte[PackageQty] = data_20;
				data_20 = new byte[Slit_Qty];
				PackageQty++;
			} else {
				data_20[i - (PackageQty * Slit_Qty)] = InputData[i - 2];
			}
		}

		if ((InputData.length + 2) % Slit_Qty > 0) {
			byte[] last_byte = new byte[(InputData.length + 2) - (PackageQty * Slit_Qty)];
			for (int j = 0; j < last_byte.length; j++) {
				last_byte[j] = data_20[j];
			}
			retur_byte[PackageQty] = last_byte;
		}

		for (int i = 0; i < retur_byte.length; i++) {
			data_str = String_Byte.bytArrayToHex_Split(retur_byte[i]);
			file_stream.writeText_continue("Info", "ble_unlock.txt", "splite: " + data_str + "\n", true);
		}

		// Add Serial Number:
		// 1.Get Serial Number:
		API_DBHelper helper = API_DBHelper.getInstance(mContext);
		SQLiteDatabase W_db = helper.getWritableDatabase();
		String getBL_SQL = "SELECT PowerValue FROM tbPowerCount";
		Cursor BlackList_cursor = W_db.rawQuery(getBL_SQL, null);
		BlackList_cursor.moveToFirst();
		ContentValues values = new ContentValues();
		int getSN = 0;
		byte[] getSN_byte = new byte[4];

		if (BlackList_cursor.getCount() > 0) {
			getSN = BlackList_cursor.getInt(0);
			getSN = getSN + 1;
			getSN_byte = String_Byte.IntToBytes(getSN);
			// Example: stored 10 and three packets give first serial 11 and a new stored value 12,
			// the serial of the last stamped packet; with no where clause the update covers every
			// row.
			values.put("PowerValue", getSN + Math.max(retur_byte.length - 2, 0));
			W_db.update("tbPowerCount", values, null, null);
		} else {
			// With no row, the first serial bytes stay the initial four zeros.
			Infos.singleton().appendPowerCount(0L, 0, 0, 0, "tbPowerCount");
		}
		BlackList_cursor.close();
		// 2.Add to Package:
		for (int i = 0; i < retur_byte.length - 1; i++) {
			for (int j = 0; j < 4; j++) {
				retur_byte[i][16 + j] = getSN_byte[j];
			}
			getSN = getSN + 1;
			getSN_byte = String_Byte.IntToBytes(getSN);
		}

		return retur_byte;
	}
}
