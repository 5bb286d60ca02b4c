/*
 * Shows a status message for a lock in a CustomDialog. ShowInfo stores the status key in
 * GlobalVar.ErrorStatus and maps it to title and text string resources through
 * NewShowUI.StateShowUI_New. It then fills the dialog with a header icon picked from the device ID
 * and a low-battery override and nickname read from tbDeviceList. A granted icon follows
 * GlobalVar.OK_icon, and the title is either the nickname or the message title.
 */
package nfc.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.R;

import nfc.api.general_fun.String_Byte;

public class API_ShowMsg {

	public API_ShowMsg(Context context, CustomDialog dlg) {
	}

	/**
	 * Exceptions from the resource lookup or the dialog are caught and dropped; ModalID_Str is
	 * cleared only when both string lookups succeed.
	 */
	public static void ShowInfo(String NowMsg, Context mContext, SQLiteDatabase W_db, boolean ShowProgress, byte[] DID_byte, CustomDialog dlg) {
		GlobalVar.ErrorStatus = NowMsg;
		int GetID[] = NewShowUI.StateShowUI_New(NowMsg);

		// GetTitle_byte
		try {
			String GetTitle = mContext.getString(GetID[0]);
			String GetCont1 = mContext.getString(GetID[1]);
			String AllSubMsg = "";

			try {
				ShowAlertDialogAnd3Button(GetTitle, GetCont1, AllSubMsg, NowMsg, mContext, W_db, ShowProgress, DID_byte,dlg);
			} catch (Exception e) {
			}
			GlobalVar.ModalID_Str = "";
		} catch (Exception e) {
		}

	}

	private static void ShowAlertDialogAnd3Button(String Title, String Content, String SubMsg, String NowMsg, Context mContext, SQLiteDatabase W_db, boolean ShowProgress, byte[] DID_byte,
			CustomDialog dlg) {

		dlg.show();
		// Header Icon
		String DID_Str = "";
		if (DID_byte != null) {
			DID_Str = String_Byte.bytArrayToHex(DID_byte);
		} else if (GlobalVar.DID_Get_Str != null) {
			DID_Str = GlobalVar.DID_Get_Str;
		} else {
			DID_Str = "00000000000000000000000000000000";
		}

		dlg.setProgressBar(ShowProgress);

		if ((!NowMsg.equals("ComError")) && (!NowMsg.equals("")) && (!DID_Str.equals("00000000000000000000000000000000"))) {
			// For example, an ID starting "1A2B" looks up the drawable "icon_admin_lock_1A2B";
			// getIdentifier gives 0 when no such drawable exists.
			String image_str = "icon_admin_lock_" + DID_Str.substring(0, 4);
			int resID = mContext.getResources().getIdentifier(image_str, "drawable", "com.melrato.keybutler");
			dlg.setICon(resID);
		} else {
			dlg.setICon(R.drawable.icon_home_app);
		}

		// Get Tittle
		String LockNickNM = "";
		if (W_db.isOpen()) {
			String selectQuery = "select LowBattery, Lock_TwoNM, DeviceNM from tbDeviceList where DID_Str=?";
			Cursor cursor = W_db.rawQuery(selectQuery, new String[] { DID_Str });
			cursor.moveToFirst();

			if (cursor.getCount() > 0) {
				// A LowBattery value of "1" replaces the title, text and message icon with the
				// low-battery string.
				if (cursor.getString(0).equals("1")) {
					String getStr = mContext.getString(R.string.Tran_MesBox_cont_Battery);
					SubMsg = SubMsg + getStr;
					Content = getStr;
					Title = getStr;
					dlg.setMessageICon(R.drawable.icon_low_battery);
				}

				// The nickname is Lock_TwoNM, or DeviceNM when Lock_TwoNM is empty.
				if (!cursor.getString(1).equals("")) {
					LockNickNM = cursor.getString(1);
				} else {
					LockNickNM = cursor.getString(2);
				}

			}
			cursor.close();
		}

		// setICon
		if (GlobalVar.OK_icon.equals("false")) {
			dlg.setGrantedICon(R.drawable.message_denied, true);
			
			
		} else if (GlobalVar.OK_icon.equals("true")) {
			dlg.setGrantedICon(R.drawable.icon_granted, true);
		} else {
			dlg.setGrantedICon(R.drawable.icon_granted, false);
		}

		// titleText
		if (GlobalVar.OK_icon.equals("true")) {
			// With OK_icon "true" the title is the nickname, otherwise the message title; either
			// one over 16 characters disables the left icon.
			if (LockNickNM.length() > 16) {
				dlg.DisableLeftICon();
			}
			dlg.setMessageText("\n" + Content + "\n");
			dlg.setTitleText(LockNickNM.trim());
			
		} else {
			dlg.setMessageText("\n" + Content);
			dlg.setTitleText(Title);
			if (Title.length() > 16) {
				dlg.DisableLeftICon();
			}
		}

	}

}
