/*
 * Drives one shared dialog for a lock app, opened by ShowMsg and then changed by numbered messages
 * that handleMessage receives in msg.what. The dialog, the context, the device DID and the Wi-Fi
 * prompt flags are all static, so every instance, ShowMsg and CloseMsg work on the same state, and
 * each new constructor call replaces that state. ShowMsg adds a cancel button that resets the
 * global communication state. handleMessage then sets text and progress, closes the dialog, or
 * broadcasts a status to the tab page. A nearly finished log sync (case 3) can post CloseProgress,
 * which offers Wi-Fi or gateway setup, and success messages close themselves through KeepMsg's
 * timed thread, which takes the same class lock as ShowMsg, CloseMsg and the message switch.
 */
package com.melrato.quaretor.showMsg;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import quaretor.param.GetParam;
import quaretor.melrato.quaretor.netcode.Netcode_Setting;
import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.PersonalSetting;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.RegisterInfoController;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.GlobalVar;
import nfc.api.NewShowUI;
import nfc.api.general_fun.file_stream;

public class MyHandler extends Handler {
	/**
	 * Only getInstance creates this object; objects made directly with new are separate from it
	 * but still share every static field below.
	 */
	private static MyHandler instance = null;
	/**
	 * The single dialog that every path reads and writes; most paths set it back to null after
	 * dismissing, so the next message creates a fresh one on demand.
	 */
	private static a_CustomDialog dlg;
	private static Context mContext;
	private static String MAC_addr = "";
	/**
	 * An empty value turns off the icon and lock-name lookup in ShowMsg and the pairing-flag
	 * update on cancel.
	 */
	private static String DID_Str = "";
	private static String LockNM = "";
	private static boolean ShowWifi = false;
	private static boolean ShowGateway = false;
	/**
	 * ShowMsg resets this, so case 3 posts CloseProgress at most once for each dialog opened.
	 */
	private static boolean HasRunWifi = false;

	/**
	 * Replaces the shared context and device ids for all callers, and dismisses any dialog already
	 * showing before the passed one becomes the shared dialog.
	 */
	public MyHandler(Context getContext, a_CustomDialog get_dlg, final String MAC_ID, final String getDID_Str) {
		mContext = getContext;
		MAC_addr = MAC_ID;
		DID_Str = getDID_Str;
		if (dlg != null) {
			dlg.dismiss();
		}

		dlg = get_dlg;

	}

	/**
	 * Builds the instance from whatever the static fields hold now; it passes dlg itself, so the
	 * first call dismisses the current dialog while keeping the reference.
	 */
	public static MyHandler getInstance() {
		if (instance == null) {
			instance = new MyHandler(mContext, dlg, MAC_addr, DID_Str);
		}
		return instance;
	}

	/**
	 * Always discards the previous dialog and builds a new one, so callers get a fresh dialog with
	 * no buttons or listeners left over.
	 */
	public static synchronized void ShowMsg(String title_ResourceID, String cont_ResourceID, String cancel_close, boolean ShowProgress, Context mContext) {
		if (dlg != null) {
			dlg.dismiss();
			dlg = null;
		}

		dlg = new a_CustomDialog(mContext);
		dlg.show();
		dlg.setTitleText(title_ResourceID);
		dlg.setMessageText(cont_ResourceID);
		dlg.setProgressBar(ShowProgress);
		int resID = 0;

		HasRunWifi = false;

		// A non-empty DID must have at least four characters for the substring; getIdentifier
		// returns 0 when no drawable of that name exists, and the icon then stays unchanged.
		if (!DID_Str.equals("")) {
			String image_str = "icon_admin_lock_" + DID_Str.substring(0, 4);
			String s = "com.melrato.keybutler";
			resID = MyApp.mContext.getResources().getIdentifier(image_str, "drawable", s);
			if (resID > 0) {
				dlg.setICon(resID);
			}

			if (!DID_Str.equals("")) {
				// Whenever a DID is set, the stored lock name replaces title_ResourceID as the
				// title, so the passed title is shown only for dialogs with no device.
				LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str).trim();
				if (!DID_Str.equals(""))
					dlg.setTitleText(LockNM);
			}
		}

		int string_id = (R.string.cancel);
		// The label becomes close only when the argument equals the localized close string
		// exactly; any other value, including an empty one, gives cancel.
		if (cancel_close.equals(mContext.getString(R.string.close))) {
			string_id = (R.string.close);
		}

		dlg.setNegativeButton(string_id, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cancel ends the BLE exchange: it clears the command and reconnect markers, stops
				// monitoring and drops any pending Wi-Fi or gateway prompt before clearing
				// PureControl.
				GlobalVar.ble_Comm = "None";
				GlobalVar.Re_Connecting = "";
				PureControl.StartMonitor = false;
				ShowWifi = false;
				ShowGateway = false;

				if (!DID_Str.equals("")) {
					// A lock that is still unpaired gets IsPairing set to "1" in its tbDeviceList
					// row, which is selected by DID.
					if (!Infos.singleton().IsPaired(DID_Str)) {
						ContentValues data_pair = new ContentValues();
						data_pair.put("IsPairing", "1");
						Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[] { DID_Str }, MyApp.mContext, false, data_pair, "tbDeviceList");
					}
				}

				PureControl.getInstance(MyApp.mContext).AllClear("ShowMsg, cancel");

				if (MyApp.Backup_ManualShow) {
					MyApp.UnderBackup_Manual = false;
					MyApp.Backup_ManualShow = false;
				}

				// LoginStatus is cleared only when it holds text; a null value stays null.
				if (GlobalVar.LoginStatus != null && !GlobalVar.LoginStatus.equals(""))
					GlobalVar.LoginStatus = "";
				dlg.dismiss();
				dlg = null;

			}
		});
	}

	/**
	 * While ble_Comm is Sync_Wifi or contains ":", the dialog stays open, which matches the guards
	 * in handleMessage cases 2 to 4.
	 */
	public static synchronized void CloseMsg() {
		if (!GlobalVar.ble_Comm.equals("Sync_Wifi") && !GlobalVar.ble_Comm.contains(":"))
			if (dlg != null) {
				dlg.dismiss();
				dlg = null;
			}
	}

	/**
	 * Posted from case 3 and runs 10 s later. It stops the spinner and, if a Wi-Fi or gateway
	 * prompt is pending, turns the dialog into a yes or cancel question.
	 */
	private Runnable CloseProgress = new Runnable() {
		public void run() {
			if (dlg == null)
				return;
			dlg.setProgressBar(false);

			if (ShowWifi || ShowGateway) {
				dlg.setMessageText(R.string.SetWifi_AfterPair);
				ContentValues data_pair = new ContentValues();
				data_pair.put("IsPairing", "1");
				// The device is marked as pairing as soon as the setup question appears, even
				// before the user answers.
				Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[] { DID_Str }, mContext, false, data_pair, "tbDeviceList");

				dlg.setPositiveButton(R.string.yes, new a_CustomDialog.onPositiveClickListener() {

					@Override
					public void onClick(boolean NoParam) {
						// If both flags are set, Wi-Fi setup is chosen over gateway setup; either
						// way both flags are cleared so case 4 can auto-close dialogs again.
						if (ShowWifi) {
							QuaretorMain_1.UpdateBroadcast("Set_Wifi", DID_Str, MyApp.mContext);
						} else if (ShowGateway) {
							QuaretorMain_1.UpdateBroadcast("Set_Gateway", DID_Str, MyApp.mContext);
						}
						dlg.dismiss();
						dlg = null;
						ShowWifi = false;
						ShowGateway = false;
					}
				}, true, R.string.cancel);

			}

		}
	};

	public void handleMessage(Message msg) {
		// This intent is sent only by cases 2 and 4, after they set QuaretorMain_1.StatusPage to
		// report the outcome.
		Intent intent = new Intent("com.android.tabPage");
		// This if governs the whole synchronized block, so when the app is not in front, every
		// message, including closes and broadcasts, is dropped.
		if (MyApp.IsFront) // If APP goes to background, stop UI update

		synchronized (MyHandler.class) { // CloseMsg, called from worker threads, waits until dlg is filled in
		switch (msg.what) {
		case 1:
			file_stream.writeText_continue("Info", "log_1.txt", "Msg 1 \n", true);
			break;
		case 2:
			// The guards here and in cases 3 and 4 keep dialogs away during AutoUnlock, during
			// Sync_Wifi, and while ble_Comm holds a value containing ":". Case 3 also leaves the
			// diagnosis result (Diagnose_Only) shown.
			if (!GlobalVar.ble_Comm.equals("AutoUnlock") && !GlobalVar.ble_Comm.equals("Sync_Wifi") && !GlobalVar.ble_Comm.contains(":")) {
				// The tab page is told the unlock finished even when no dialog is shown
				// afterwards.
				QuaretorMain_1.StatusPage = "Unlock_Finish";
				mContext.sendBroadcast(intent);

				// Only Sync_Only and Unlock results reach the dialog and the ble_Comm reset; other
				// commands keep ble_Comm unchanged.
				if (GlobalVar.ble_Comm.equals("Sync_Only") || GlobalVar.ble_Comm.equals("Unlock")) {

					if (!GlobalVar.OpenLock_DID.equals("")) {
						if (dlg == null)
							dlg = new a_CustomDialog(mContext);

						// A dialog is shown only if its title view already holds text, as after
						// ShowMsg; a blank one created just above stays hidden.
						if (dlg.titleText != null && !dlg.titleText.getText().equals("")) {
							dlg.show();
							file_stream.writeText_continue("Info", "log_1.txt", "Msg 2 \n", true);
							boolean IsPaired = Infos.singleton(mContext).IsPaired(GlobalVar.OpenLock_DID);

							// For example, an unpaired lock that reported 10 logs leaves the
							// dialog text unchanged and starts no timed close, while 7 logs or a
							// paired lock shows success and closes after 3 s.
							if (IsPaired || BLE_UpdateData.Total_Log_Qty < 8) {
								if (GlobalVar.ble_Comm.equals("Sync_Only"))
									dlg.setMessageText(mContext.getString(R.string.SyncDone));
								else
									dlg.setMessageText(mContext.getString(R.string.Tran_access_granted_content_1));

								KeepMsg(3000);
							}
						}
					}
					// This reset runs for every Sync_Only or Unlock result, whether or not a
					// dialog was shown.
					GlobalVar.ble_Comm = "";
				}
			}
			break;
		case 3:
			// Don't show UI when auto unlock
			if (!GlobalVar.ble_Comm.equals("AutoUnlock") && !GlobalVar.ble_Comm.equals("Sync_Wifi") && !GlobalVar.ble_Comm.equals("Diagnose_Only") && !GlobalVar.ble_Comm.contains(":")) {
				try {
					String GetTitle = "";
					String GetCont1 = "";
					// StateShowUI_New maps the error status to a title and a content string
					// resource; a 0 in either slot means no text for it.
					int[] GetID = NewShowUI.StateShowUI_New(GlobalVar.ErrorStatus);
					if (GetID[0] != 0)
						GetTitle = mContext.getString(GetID[0]);

					if (GetID[1] != 0)
						GetCont1 = mContext.getString(GetID[1]);

					// When the status gives no title, the message is ignored if the sync is small
					// (6 logs or fewer) or all logs have arrived; otherwise the dialog shows
					// progress or status text.
					if (!(BLE_UpdateData.Total_Log_Qty <= 6 && GetTitle.trim().equals("")
							|| BLE_UpdateData.GetLogQty >= BLE_UpdateData.Total_Log_Qty && GetTitle.trim().equals(""))) {
						if (dlg == null)
							dlg = new a_CustomDialog(mContext);

						dlg.show();

						LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str).trim();

						// Syncs of more than 6 logs always use the sync title and text, replacing
						// whatever the error status chose.
						if (BLE_UpdateData.Total_Log_Qty > 6) {
							GetCont1 = mContext.getString(R.string.SyncOnly_cont);
							GetTitle = mContext.getString(R.string.SyncOnly_title);
							// The last 6 logs count as done; with 20 logs in total, receiving 14
							// gives 14 + 6 >= 20 and enters the finishing branch.
							if ((BLE_UpdateData.GetLogQty + 6) >= BLE_UpdateData.Total_Log_Qty) {

								file_stream.writeText_continue("Info", "ble_write.txt", "GetLogQty>2: " + Integer.toString(BLE_UpdateData.GetLogQty) + "\n", true);
								file_stream.writeText_continue("Info", "ble_write.txt", "Total_Log_Qty>2: " + Integer.toString(BLE_UpdateData.Total_Log_Qty) + "\n", true);

								ParamConvert getParam = new ParamConvert(MyApp.mContext);
								int Index = getParam.getIndexByDID(GlobalVar.OpenLock_DID);
								GlobalVar.ble_Comm = "";

								if (!DID_Str.equals("")) {
									// The Wi-Fi prompt applies only to unpaired locks whose entry
									// in the IsWifi parameter list is "1"; an index below 0 means
									// the DID was not found.
									if (!Infos.singleton().IsPaired(DID_Str) && Index >= 0) {
										if (MyApp.getParam.IsWifi.get(Index).equals("1")) {
											ShowWifi = true;
										}
									}
								}

								// Once the prompt has been posted, later finishing messages do
								// nothing, so neither the done text nor a second timer replaces
								// the pending question.
								if (ShowWifi && !HasRunWifi) {
									HasRunWifi = true;
									// CloseProgress runs 10 s later on the looper of the calling
									// thread. It reads dlg at that moment and does nothing if dlg
									// is null by then.
									new Handler().postDelayed(CloseProgress, 10000);
								} else if (!ShowWifi) {
									dlg.setMessageText(mContext.getString(R.string.SyncDone));
									KeepMsg(3000);
								}

							} else {
								file_stream.writeText_continue("Info", "ble_write.txt", "GetLogQty>6: " + Integer.toString(BLE_UpdateData.GetLogQty) + "\n", true);
								file_stream.writeText_continue("Info", "ble_write.txt", "Total_Log_Qty>6: " + Integer.toString(BLE_UpdateData.Total_Log_Qty) + "\n", true);

								// The divisor is at least 7 here, so it is never zero; for
								// example, 10 of 20 logs shows 50 %, and a negative result is
								// shown as 100.
								int showPercent = ((BLE_UpdateData.GetLogQty) * 100) / (BLE_UpdateData.Total_Log_Qty);
								if (showPercent < 0)
									showPercent = 100;
								dlg.setMessageText(GetCont1 + "  " + Integer.toString(showPercent) + " %");
								dlg.setTitleText(GetTitle);
							}
						} else {
							// With no long sync, the status text is shown, and an empty text
							// closes the dialog instead of leaving it blank.
							dlg.setMessageText(GetCont1);
							if (GetCont1.equals("")) {
								dlg.dismiss();
								dlg = null;
							}
						}
					}
				} catch (Exception e) {
					;
				}
			}
			break;
		case 4:
			if (!GlobalVar.ble_Comm.equals("Sync_Wifi") && !GlobalVar.ble_Comm.contains(":")) {
				// A paired lock with no pending setup prompt gets its dialog closed 1 s later, but
				// only if no reconnect is running then; dlg keeps its reference.
				if (Infos.singleton().IsPaired(DID_Str) && !ShowWifi && !ShowGateway)
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// Keep the dialog while re-connecting
							if (dlg != null && GlobalVar.Re_Connecting.equals("")) {
								dlg.dismiss();
							}
						}
					}, 1000);
			}

			// This broadcast runs even when the guard above blocked the dialog handling; only an
			// ongoing pairing suppresses it.
			if (!GlobalVar.ble_Comm.equals("Pairing")) {
				QuaretorMain_1.StatusPage = "Cancel";
				mContext.sendBroadcast(intent);
			}

			break;
		case 6:
			// show() is called only when a new dialog is created here; an existing one is updated
			// in place.
			if (dlg == null) {
				dlg = new a_CustomDialog(mContext);
				dlg.show();
			}
			LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str).trim();
			dlg.setTitleText(LockNM);
			dlg.setMessageText("\n" + mContext.getString(R.string.Wifi_Check));
			dlg.setProgressBar(true);
			break;
		case 7:
			// Cases 7 and 8 end the Wi-Fi check from case 6 by turning off the spinner and
			// offering a close button.
			if (dlg == null) {
				dlg = new a_CustomDialog(mContext);
				dlg.show();
			}
			LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str).trim();
			dlg.setTitleText(LockNM);
			dlg.setNegativeButton(R.string.close);
			dlg.setMessageText("\n" + mContext.getString(R.string.Wifi_OK));
			dlg.setProgressBar(false);
			break;
		case 8:
			if (dlg == null) {
				dlg = new a_CustomDialog(mContext);
				dlg.show();
			}
			LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str).trim();
			dlg.setTitleText(LockNM);
			dlg.setNegativeButton(R.string.close);
			dlg.setMessageText("\n" + mContext.getString(R.string.Wifi_Fail_cont));
			dlg.setProgressBar(false);
			break;
		case 9:
			// From here on, most cases call show() on every message, so a dialog hidden by case
			// 4's delayed dismiss reappears.
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			LockNM = Infos.singleton(mContext).getLockNameByDID(DID_Str).trim();
			dlg.setTitleText(LockNM);
			dlg.setNegativeButton(R.string.close);
			dlg.setMessageText("\n" + mContext.getString(R.string.Tran_UI_NoAccess_cont1));
			dlg.setProgressBar(false);
			break;
		case 10:
			// The dialog is closed only if it is showing; a hidden one keeps its reference before
			// the IPA broadcast goes out.
			if (dlg != null && dlg.isShowing()) {
				dlg.dismiss();
				dlg = null;
			}
			Intent intent_ipa = new Intent("com.android.IPA_1st");
			mContext.sendBroadcast(intent_ipa);
			break;

		case 11:
			// Cases 11 to 13 set the close button both before and after the text.
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setNegativeButton(R.string.close);
			dlg.setTitleText(mContext.getString(R.string.IPA_DuplicateCode_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.IPA_DuplicateCode_cont1));
			dlg.setProgressBar(false);
			dlg.setNegativeButton(R.string.close);
			break;

		case 12:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setNegativeButton(R.string.close);
			dlg.setTitleText("Download completely");
			dlg.setMessageText("\n" + "Download completely");
			dlg.setProgressBar(false);
			dlg.setNegativeButton(R.string.close);
			break;
		case 13:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setNegativeButton(R.string.close);
			dlg.setTitleText(mContext.getString(R.string.IPA_CodeFail_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.IPA_CodeFail_cont));
			dlg.setProgressBar(false);
			dlg.setNegativeButton(R.string.close);
			break;
		case 14:
			// Cases that call setNegativeButton_On give the user a way to close the notice; cases
			// such as 21, 22, 34 and 47 change only the text.
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.register_but_password_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.register_but_password_cont));
			dlg.setNegativeButton_On();
			break;
		case 15:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.becoming_ghost_confirm_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.becoming_ghost_confirm_content));
			dlg.setNegativeButton_On();
			break;
		case 16:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.no_account_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.no_account_cont));
			dlg.setNegativeButton_On();
			break;
		case 17:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.wrong_password_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.wrong_password_cont));
			dlg.setNegativeButton_On();
			break;
		case 18:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.connection_failed));
			dlg.setMessageText("\n" + mContext.getString(R.string.check_network_availability));
			dlg.setNegativeButton_On();
			break;
		case 19:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.re_password_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.re_password_cont));
			dlg.setNegativeButton_On();
			break;
		case 20:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.wrong_email_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.wrong_email_cont));
			dlg.setNegativeButton_On();
			break;
		case 21:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.login_OK_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.login_OK_cont));
			break;
		case 22:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.login_OK_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.login_OK_cont));
			break;
		case 23:
			// The spinner with no negative button leaves the dialog up until another message
			// replaces or closes it; case 39 shows the same text but does not touch the button.
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.please_wait));
			dlg.setMessageText("\n" + mContext.getString(R.string.SyncOnly_cont));
			dlg.setProgressBar(true);
			dlg.setNegativeButton_Gone();
			break;
		case 24:
			// Login and logout results need a close action that does more than dismiss, so they go
			// through StepMessage.
			StepMessage(24);

			break;
		case 25:
			StepMessage(25);
			break;
		case 26:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.UploadOK_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.UploadOK_cont));
			dlg.setNegativeButton_On();
			break;
		case 27:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.ChangfePWD_OK_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.ChangfePWD_OK_cont));
			dlg.setNegativeButton_On();
			break;
		case 28:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.download_fail_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.download_fail_cont));
			dlg.setNegativeButton_On();
			break;

		case 29:
			PersonalSetting.Update_BackupUI(true);
			break;

		case 30:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.noBackup_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.noBackup_cont));
			dlg.setNegativeButton_On();
			break;
		case 31:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.noPassword_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.noPassword_cont));
			dlg.setNegativeButton_On();
			break;
		case 32:
			// The briefing is skipped entirely while a backup is in progress.
			if (!MyApp.UnderBackup) {
				if (dlg == null)
					dlg = new a_CustomDialog(mContext);
				dlg.show();
				dlg.setTitleText(mContext.getString(R.string.becoming_ghost_briefing_title));
				dlg.setMessageText("\n" + mContext.getString(R.string.becoming_ghost_briefing_content));
				dlg.setNegativeButton_On();
			}
			break;

		case 33:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.PasswordDisable_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.PasswordDisable_cont));
			dlg.setNegativeButton_On();
			break;

		case 34:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.Wifi_claim_pend_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.Wifi_claim_pend_cont));
			break;

		case 35:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setNegativeButton(R.string.close);
			dlg.setTitleText(mContext.getString(R.string.Wifi_NoFound_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.Wifi_NoFound_cont));
			break;

		case 36:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.WrongValidationCode_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.WrongValidationCode_cont));
			dlg.setNegativeButton_On();
			break;

		case 37:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.ServerExcep_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.ServerExcep_cont));
			dlg.setNegativeButton_On();
			break;
			
		case 38:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.Mail_error_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.Mail_error_cont));
			dlg.setNegativeButton_On();
			break;
		case 39:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.please_wait));
			dlg.setMessageText("\n" + mContext.getString(R.string.SyncOnly_cont));
			dlg.setProgressBar(true);
			break;

		case 40:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();

			// The code comes in the message Bundle under the key Netcode_Setting.putNetCode_Value
			// and is put into the format string; an absent key gives a null value.
			String NetCode = msg.getData().getString(Netcode_Setting.putNetCode_Value);
			dlg.setTitleText(mContext.getString(R.string.getNetCode_title));
			dlg.setMessageText("\n" + String.format(mContext.getString(R.string.getNetCode_cont), NetCode));
			break;
		case 41:
			if (dlg == null)
				dlg = new a_CustomDialog(mContext);
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.ValidateCode_Expired_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.ValidateCode_Expired_cont));
			dlg.setNegativeButton_On();
			break;

		case 42:
			if (dlg == null) {
				dlg = new a_CustomDialog(mContext);
			}
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.UI_FW_Update));

			// PackageQty must not be 0; for example, NextSN_int 49 of 50 gives 98 %, and because
			// 49 >= 50 - 1 the success text then replaces it.
			int showPercent = ((BLE_UpdateData.NextSN_int) * 100) / (BLE_UpdateData.PackageQty);

			dlg.setMessageText("\n" + Integer.toString(showPercent) + "%");
			if (BLE_UpdateData.NextSN_int >= BLE_UpdateData.PackageQty - 1) {
				dlg.setMessageText(mContext.getString(R.string.FW_Update_OK_cont));
			}

			break;

		case 43:
			if (dlg == null) {
				dlg = new a_CustomDialog(mContext);
			}
			dlg.show();
			dlg.setTitleText("Warning");
			dlg.setMessageText("\n" + mContext.getString(R.string.UI_ObsoleteApp));
			break;
		case 44:
			if (dlg == null) {
				dlg = new a_CustomDialog(mContext);
			}
			dlg.show();
			dlg.setTitleText("Warning");
			dlg.setMessageText("\n" + mContext.getString(R.string.UI_NewAppCheck));
			break;
		case 45:
			if (dlg == null) {
				dlg = new a_CustomDialog(mContext);
			}
			dlg.show();
			dlg.setTitleText("Warning");
			dlg.setMessageText("\n" + mContext.getString(R.string.Incompatible_Command));
			break;

		case 46:
			if (dlg == null) {
				dlg = new a_CustomDialog(mContext);
			}
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.BLE_ConnectFail));
			dlg.setMessageText("\n" + mContext.getString(R.string.BLE_ConnectFail_cont));
			// This sets the existing negative button's label directly, without a listener of its
			// own.
			dlg.negativeBtn.setText(R.string.close);
			break;

		case 47:
			if (dlg == null) {
				dlg = new a_CustomDialog(mContext);
			}
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.LockBusy));
			dlg.setMessageText("\n" + mContext.getString(R.string.LockBusy_cont));
			break;

		case 48:
			if (dlg == null) {
				dlg = new a_CustomDialog(mContext);
			}
			dlg.show();
			dlg.setProgressBar(false);
			dlg.setTitleText(mContext.getString(R.string.LoginByOthers_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.LoginByOthers_cont));
			dlg.setNegativeButton_On();
			break;
		case 49:
			if (dlg == null) {
				dlg = new a_CustomDialog(mContext);
			}
			dlg.show();
			dlg.setTitleText(mContext.getString(R.string.BLE_133_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.BLE_133_cont));
			break;
		case 50:
			if(dlg == null)
				dlg = new a_CustomDialog(mContext);
				
			dlg.show();
			dlg.setNegativeButton_On();
			dlg.setProgressBar(false);
			dlg.setTitleText(mContext.getString(R.string.Tran_notClient_anymore_title));
			dlg.setMessageText("\n" +mContext.getString(R.string.Tran_notClient_anymore_content_1));
			break;
		case 51:
			if(dlg == null)
				dlg = new a_CustomDialog(mContext);
				
			dlg.show();
			dlg.setNegativeButton_On();
			dlg.setProgressBar(false);
			dlg.setTitleText(mContext.getString(R.string.NoSimpleHash_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.NoSimpleHash_cont));
			break;
		case 52:
			// Show Diagnose result
			if(dlg == null)
				dlg = new a_CustomDialog(mContext);
				
			dlg.show();
			dlg.setNegativeButton_On();
			dlg.setProgressBar(false);
			dlg.setTitleText(mContext.getString(R.string.Diagnose_Result_title));
			
			// The bars are drawn only when keys 22 and 36 both have a value. A non-numeric value
			// in either throws NumberFormatException out of handleMessage.
			if(new GetParam().GetValue(GlobalVar.OpenLock_DID, "22") != null && !new GetParam().GetValue(GlobalVar.OpenLock_DID, "22").equals("")
					&& new GetParam().GetValue(GlobalVar.OpenLock_DID, "36") != null && !new GetParam().GetValue(GlobalVar.OpenLock_DID, "36").equals("")){
				// Each value is fetched again with a new GetParam, so the checks above and these
				// parses each read the stored value separately.
				int AP_Rssi_int = Integer.parseInt(new GetParam().GetValue(GlobalVar.OpenLock_DID, "22"));
				int Lock_Rssi_int = Integer.parseInt(new GetParam().GetValue(GlobalVar.OpenLock_DID, "36"));
			
				// Scales to 0..100 for the bars; a stored 70 gives (-70 + 100) * 2 = 60, 50 or
				// below gives 100, and 100 or above gives 0.
				AP_Rssi_int = ((AP_Rssi_int*(-1))+100)*2;	// Max: 100dB Min: 50dB, bar graph: 0~100;
				// Here 256 is subtracted first; a stored 196 gives (196 - 256 + 100) * 2 = 80, 206
				// or more gives 100, and 156 or less gives 0.
				Lock_Rssi_int = ((Lock_Rssi_int-256)+100)*2;
				
				if(AP_Rssi_int > 100){
					AP_Rssi_int = 100;
				}
				else if(AP_Rssi_int < 0){
					AP_Rssi_int = 0;
				}
				
				if(Lock_Rssi_int > 100){
					Lock_Rssi_int = 100;
				}else if(Lock_Rssi_int < 0){
					Lock_Rssi_int = 0;
				}
			
				// If either value is missing, the dialog keeps its earlier message and only the
				// diagnosis title changes.
				dlg.setMessageText("\nAP RSSI:"+Integer.toString(AP_Rssi_int) + "\nLock RSSI: "+Integer.toString(Lock_Rssi_int));
			}
			break;
		case 53: 
			// Show Another Handset LogIn
			if(dlg == null)
				dlg = new a_CustomDialog(mContext);
				
			dlg.show();
			dlg.setNegativeButton_On();
			dlg.setProgressBar(false);
			dlg.setTitleText(mContext.getString(R.string.LoginByOthers_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.LoginByOthers_cont));
	
			break;
		case 54:
			// Show No Password belong to this lock
			if(dlg == null)
				dlg = new a_CustomDialog(mContext);
				
			dlg.show();
			dlg.setNegativeButton_On();
			dlg.setProgressBar(false);
			dlg.setTitleText(mContext.getString(R.string.NoPassword_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.NoPassword_cont));
			break;
		default:
			break;
		}
		}
	}

	/**
	 * Closes the dialog after time_span ms on a separate thread; an interrupt ends the wait early
	 * and closes it sooner.
	 */
	private void KeepMsg(final int time_span) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(time_span);
				} catch (InterruptedException e) {

				}
				// The class lock makes this close wait for any handleMessage or ShowMsg that is
				// changing dlg, and a dialog already closed or replaced by null is left alone.
				synchronized (MyHandler.class) {
					if (dlg != null && dlg.isShowing()) {
						dlg.dismiss();
						dlg = null;
					}
				}

			}
		}).start();

	}

	/**
	 * Reuses any open dialog, and its close button runs the login or logout follow-up only after
	 * the shared dialog is cleared.
	 */
	public void StepMessage(final int Code) {
		if (dlg == null)
			dlg = new a_CustomDialog(mContext);
		dlg.show();

		dlg.setNegativeButton_On();

		if (Code == 24) {
			dlg.setTitleText(mContext.getString(R.string.login_OK_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.login_OK_cont));
		} else if (Code == 25) {
			dlg.setTitleText(mContext.getString(R.string.logout_OK_title));
			dlg.setMessageText("\n" + mContext.getString(R.string.logout_OK_cont));
		}

		dlg.setNegativeButton(R.string.close, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				dlg = null;
				// Codes other than 24 and 25 only close the dialog, with no follow-up and no title
				// or message change.
				if (Code == 24)
					RegisterInfoController.LoginOK();
				else if (Code == 25)
					PersonalSetting.LogoutOK();
			}
		});
	}
}
