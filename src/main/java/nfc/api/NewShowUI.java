/*
 * Turns a status string from the lock communication flow into a title/content pair of Android
 * string resource IDs. It also turns numeric log event codes into display text. StateShowUI_New
 * changes shared fields in GlobalVar and MyApp as a side effect: OK_icon, ErrorStatus,
 * SelectDeviceNM, NowState, State_ReStart and ClosePage. Those values are left set for whatever
 * reads them after the call returns. PrintEvent reads none of that shared state and uses its
 * Context only to resolve string resources.
 */
package nfc.api;

import android.content.Context;

import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;

/**
 * Tools used during bluetooth communication/ setting process to change UI.
 */
public class NewShowUI {

    /**
     * Show UI
     *
     * @param NowErrorStatus Now Error Status
     * @return int[]
     */

    public static int[] StateShowUI_New(String NowErrorStatus) {
        // Zero means no resource was chosen. Branches that assign nothing, such as FPIN_OK,
        // RemovePFIN, GIN_Pass, IPA_OK and the PIN_SetOK group, return all zeros. GetContent2 is
        // never assigned in this method, so the third slot of the result is always 0.
        int GetTitle = 0, GetContent1 = 0, GetContent2 = 0;
        // Records the global status as it stands on entry, before any branch or the tail of the
        // method can blank GlobalVar.ErrorStatus.
        GlobalVar.MsgID.add(GlobalVar.ErrorStatus);
        // Default icon state. Failure branches overwrite it with "false", and neutral ones
        // (NFC_Disabled, ComError, Waiting) with the empty string. Branches that leave it alone,
        // such as Unlock_OK or DeleteOK, keep "true".
        GlobalVar.OK_icon = "true";

        // NowErrorStatus must be non-null, because equals is called on it here and null throws
        // NullPointerException before any branch runs. The chain is first-match. Order matters
        // wherever a condition tests shared state instead of the argument, because that test
        // catches inputs meant for later branches.
        if (NowErrorStatus.equals("NFC_Disabled")) {
            GetTitle = R.string.msg_NFC_disabled_title;
            GetContent1 = R.string.msg_NFC_disabled_cont1;
            GlobalVar.OK_icon = "";
            // Blanks the global status inside the branch; the tail clears it again anyway, since
            // NFC_Disabled is neither Pairing_OK nor IPA_OK.
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("Unlock_OK")) {

            GetTitle = R.string.Tran_access_granted_title;
            GetContent1 = R.string.Tran_access_granted_content_1;
            // Sync-only connections with a small log backlog show the sync-done text instead of
            // the access-granted content, while the title stays the same. For example,
            // Total_Log_Qty of 5 gives SyncDone, while 9 keeps Tran_access_granted_content_1.
            if (GlobalVar.ble_Comm.equals("Sync_Only")) {
                if (BLE_UpdateData.Total_Log_Qty <= 8) {
                    GetContent1 = R.string.SyncDone;
                }
            }

            // The restart flag is cleared on a successful unlock only when the pairing page is the
            // current page; elsewhere it keeps its previous value.
            if (MyApp.NowPage.equals("PairingActivity")) {
                MyApp.State_ReStart = "";
            }
        } else if (NowErrorStatus.equals("Unlock_Fail")) {
            GetTitle = R.string.Tran_access_denied_title;
            GetContent1 = R.string.Tran_access_denied_content_1;
            GlobalVar.OK_icon = "false";
            // A failed unlock also forgets the selected device name and clears the restart flag,
            // unlike WrongPIN, which shows the same texts but leaves both fields untouched.
            GlobalVar.SelectDeviceNM = "";
            MyApp.State_ReStart = "";
        } else if (NowErrorStatus.equals("ComError")) {
            GetTitle = R.string.Tran_operation_issue_title;
            GetContent1 = R.string.Tran_operation_issue_content_1;
            GlobalVar.OK_icon = "";
            MyApp.State_ReStart = "";
        }
        else if (NowErrorStatus.equals("DeleteOK")) {
            GetTitle = R.string.Tran_delete_ok_title;
            GetContent1 = R.string.Tran_delete_ok_content_1;
            // DeleteOK and Delete_Client are the only branches that set State_ReStart to "true";
            // the others that touch it reset it to the empty string.
            MyApp.State_ReStart = "true";
        } else if (NowErrorStatus.equals("FPIN_OK")) {
        } else if (NowErrorStatus.equals("RemovePFIN")) {
        } else if (NowErrorStatus.equals("ChangeNM_OK")) {
            GetTitle = R.string.Tran_ChangeClientNM_ok_title;
            GetContent1 = R.string.Tran_ChangeClientNM_ok_content_1;
        } else if (NowErrorStatus.equals("Delete_Client")) {
            GetTitle = R.string.Tran_notClient_anymore_title;
            GetContent1 = R.string.Tran_notClient_anymore_content_1;
            MyApp.State_ReStart = "true";
            GlobalVar.OK_icon = "false";
            GlobalVar.SelectDeviceNM = "";
            // Delete_Client resets icon, device name and status together, so no device stays
            // selected after the client is removed.
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("WrongPIN")) {
            GetTitle = R.string.Tran_access_denied_title;
            GetContent1 = R.string.Tran_access_denied_content_1;
            GlobalVar.OK_icon = "false";
        } else if (NowErrorStatus.equals("PIN_Pass")) {
            GetTitle = R.string.Tran_access_granted_title;
            GetContent1 = R.string.Tran_access_granted_content_1;
        } else if (NowErrorStatus.equals("Remove_PIN_Pass")) {
            // No text is chosen here; the only effect is resetting NowState, so the caller
            // receives three zeros.
            MyApp.NowState = "";
        } else if (NowErrorStatus.equals("PIN_SetOK") || NowErrorStatus.equals("Change_PIN_Pass") || NowErrorStatus.equals("PIN_Change_OK")) {

        } else if (NowErrorStatus.equals("IPA_TooMany")) {
            GetTitle = R.string.Tran_IPA_TooMany_title;
            GetContent1 = R.string.Tran_IPA_TooMany_content_1;
            GlobalVar.OK_icon = "false";
            MyApp.NowState = "";
        } else if (NowErrorStatus.equals("IPA_Collision")) {
            GetTitle = R.string.Tran_IPA_Collision_title;
            GetContent1 = R.string.Tran_IPA_Collision_content_1;
            GlobalVar.OK_icon = "false";
            MyApp.NowState = "";
        } else if (NowErrorStatus.equals("IPA_Fail")) {
            GetTitle = R.string.Tran_IPA_Fail_title;
            GetContent1 = R.string.Tran_IPA_Fail_content_1;
            GlobalVar.OK_icon = "false";
            MyApp.NowState = "";
        } else if (NowErrorStatus.equals("Pair_Fail")) {
            GetTitle = R.string.Tran_Pair_Fail_title;
            GetContent1 = R.string.Tran_Pair_Fail_content_1;
            GlobalVar.OK_icon = "false";
            MyApp.NowState = "";
        } else if (NowErrorStatus.equals("IPA_OK")) {
            MyApp.NowState = "";
        } else if (MyApp.NowState.equals("PRC_Push")) {
            MyApp.NowState = "";
        } else if (NowErrorStatus.equals("IPA_Finish") || GlobalVar.ErrorStatus.equals("PRC_Client_OK")) {
            GetTitle = R.string.Tran_add_client_final_title;
            GetContent1 = R.string.Tran_add_client_final_content_1;
            GlobalVar.ErrorStatus = "";
        } else if (MyApp.NowState.equals("PIN_Different")) {
            GlobalVar.OK_icon = "false";
            MyApp.NowState = "";
        } else if (MyApp.NowState.equals("GIN_Different")) {
            GlobalVar.OK_icon = "false";
            MyApp.NowState = "";
        } else if (NowErrorStatus.equals("GIN_Pass")) {
        } else if (NowErrorStatus.equals("AddNewClient")) {
            // Only the content slot is set, so index 0 of the result stays 0 for AddNewClient.
            GetContent1 = R.string.SyncOnly_cont;
        } else if (NowErrorStatus.equals("PRC_Admin_OK")) {
            GetTitle = R.string.UI_P2P_Admin_OK_title;
            GetContent1 = R.string.UI_P2P_Admin_OK_cont1;
        } else if (NowErrorStatus.equals("PRC_Client_OK")) {
            GetTitle = R.string.UI_P2P_Client_OK_title;
            GetContent1 = R.string.UI_P2P_Client_OK_cont1;
        } else if (NowErrorStatus.equals("PRC_Duplicate")) {
            GetTitle = R.string.UI_P2P_Duplicate_title;
            GetContent1 = R.string.UI_P2P_Duplicate_cont1;
            GlobalVar.OK_icon = "false";
        } else if (NowErrorStatus.equals("NO_TID")) {
            GetTitle = R.string.UI_NO_TID_title;
            GetContent1 = R.string.UI_NO_TID_cont1;
        } else if (NowErrorStatus.equals("PRC_Admin_Fail")) {
            GetTitle = R.string.UI_PRC_AdminFail_title;
            GetContent1 = R.string.UI_PRC_AdminFail_cont1;
            GlobalVar.OK_icon = "false";
        } else if (NowErrorStatus.equals("PRC_Admin_Duplicate")) {
            GetTitle = R.string.UI_PRC_AdminDuplicate_title;
            GetContent1 = R.string.UI_PRC_AdminDuplicate_cont1;
            GlobalVar.OK_icon = "false";
        } else if (NowErrorStatus.equals("PRC_Admin_Removed")) {
            // Shows the same texts as Delete_Client, but leaves State_ReStart and SelectDeviceNM
            // untouched.
            GetTitle = R.string.Tran_notClient_anymore_title;
            GetContent1 = R.string.Tran_notClient_anymore_content_1;
            GlobalVar.OK_icon = "false";
        } else if (NowErrorStatus.equals("Denounce_Admin")) {
            GetTitle = R.string.Tran_notAdmin_anymore_title;
            GetContent1 = R.string.Tran_notAdmin_anymore_content_1;
            GlobalVar.OK_icon = "false";
        } else if (NowErrorStatus.equals("Waiting")) {
            GetTitle = R.string.Tran_Progress_title;
            GetContent1 = R.string.Tran_Progress_cont1;
            // While waiting, the icon is neutral (empty string) rather than the "true" default.
            GlobalVar.OK_icon = "";
        } else if (NowErrorStatus.equals("PRC_BT_Fail")) {
            GetTitle = R.string.UI_PRC_BT_Fail_title;
            GetContent1 = R.string.UI_PRC_BT_Fail_cont1;
            GlobalVar.OK_icon = "false";
        } else if (NowErrorStatus.equals("Wrong_Lock")) {
            GlobalVar.OK_icon = "false";
            MyApp.NowState = "";
        } else if (NowErrorStatus.equals("Keep_Sync")) {
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("Sync_Data")) {
            // Sync_Data uses the same resource ID for both title and content.
            GetTitle = R.string.Tran_log_GetTID_OK;
            GetContent1 = R.string.Tran_log_GetTID_OK;
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("Bypass")) {
            GetTitle = R.string.Tran_Bypass_title;
            GetContent1 = R.string.Tran_Bypass_cont1;
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("DND_Mode")) {
            GetTitle = R.string.Tran_DND_Mode_title;
            GetContent1 = R.string.Tran_DND_Mode_cont1;
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("Channel_Mode")) {
            GetTitle = R.string.Tran_Channel_Mode_title;
            GetContent1 = R.string.Tran_Channel_Mode_cont1;
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("NoPairing")) {
            GetTitle = R.string.Tran_UI_NoPairing_title;
            GetContent1 = R.string.Tran_UI_NoPairing_cont1;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("WrongDIN")) {
            GetTitle = R.string.Tran_WrongDIN_title;
            GetContent1 = R.string.Tran_WrongDIN_cont1;
            GlobalVar.OK_icon = "false";
            // WrongDIN is the only branch that sets MyApp.ClosePage, marking the page to close
            // besides showing the error.
            MyApp.ClosePage = "close";
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("NotAdmin")) {
            GetTitle = R.string.Tran_NotAdmin_title;
            GetContent1 = R.string.Tran_NotAdmin_cont1;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("IPA_ReAdd")) {
            GetTitle = R.string.Tran_UI_IPA_ReAdd_title;
            GetContent1 = R.string.Tran_UI_IPA_ReAdd_cont1;
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("NoPermission")) {
            GetTitle = R.string.Tran_UI_NoAccess_title;
            GetContent1 = R.string.Tran_UI_NoAccess_cont1;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("NotInFW")) {
            GetTitle = R.string.UI_Not_InFW_title;
            GetContent1 = R.string.UI_Not_InFW_content_1;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("Wrong_FW_Lock")) {
            GetTitle = R.string.UI_WrongFW_Lock_title;
            GetContent1 = R.string.UI_WrongFW_Lock_content_1;
            GlobalVar.OK_icon = "false";
            // Clears NowState but not ErrorStatus in the branch; the tail still blanks ErrorStatus
            // for this input.
            MyApp.NowState = "";
        } else if (NowErrorStatus.equals("FW_Done")) {
            GetTitle = R.string.Tran_FW_Done_title;
            GetContent1 = R.string.Tran_FW_Done_cont1;
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("LockNM_OK")) {
            GetTitle = R.string.Tran_UI_LockNM_OK_title;
            GetContent1 = R.string.Tran_UI_LockNM_OK_cont1;
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("ErrorDevice")) {
            GetTitle = R.string.Tran_UI_ErrorDevice_title;
            GetContent1 = R.string.Tran_UI_ErrorDevice_cont1;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("NotRegister")) {
            GetTitle = R.string.UI_OTA_NotRegister;
            GetContent1 = R.string.UI_OTA_NotRegister_cont;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("OldClient")) {
            GetTitle = R.string.UI_OldClientApp;
            GetContent1 = R.string.UI_OldClientApp_cont;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("Password_Finish")) {
            GetTitle = R.string.IPA_CodeDone_title;
            GetContent1 = R.string.IPA_CodeDone_cont;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("NoNFC")) {
            GetTitle = R.string.No_NFC_Warn_title;
            GetContent1 = R.string.No_NFC_Warn_cont;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("UnsupportVersion")) {
            GetTitle = R.string.Unsupport_Version_title;
            GetContent1 = R.string.Unsupport_Version_cont;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else if (NowErrorStatus.equals("UnsupportBLE")) {
            GetTitle = R.string.Unsupport_BLE_title;
            GetContent1 = R.string.Unsupport_BLE_cont;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else {
            // Reached by any argument no branch above takes, as long as NowState is none of the
            // values tested in the chain. The method then returns zeros with ErrorStatus set to
            // "Close". The tail keeps "Close" only when the argument is "Pairing_OK"; for any
            // other unmatched string it is blanked again.
            GlobalVar.ErrorStatus = "Close";
        }

        // Low-battery state does not change the result or any shared field here.
        if (GlobalVar.MK_lowBattery == 1) {

        }

        // Runs after every branch: ErrorStatus is cleared unless the argument is Pairing_OK or
        // IPA_OK. For example, "IPA_OK" clears NowState in its branch and leaves ErrorStatus as it
        // was on entry. An unknown string like "Foo", with NowState not matched, has ErrorStatus
        // set to "Close" and then to "" here.
        if (NowErrorStatus.equals("Pairing_OK") || NowErrorStatus.equals("IPA_OK")) {

        } else {
            GlobalVar.ErrorStatus = "";
        }
        // A NowState of "Sync" is consumed by every call, whichever branch ran, so a second call
        // cannot see it.
        if (MyApp.NowState.equals("Sync")) {
            MyApp.NowState = "";
        }
        // Fixed positions: index 0 is the title, 1 the first content line, 2 the second content
        // line, each 0 when unset.
        int[] getID = {GetTitle, GetContent1, GetContent2};
        return getID;
    }

    /**
     * Print Events of Log
     *
     * @param EventCode EventCode
     * @param mContext mContext
     * @return String
     */
    public static String PrintEvent(int EventCode, Context mContext) {
        // Codes not listed in the switch have no default case, so they return this empty string
        // and mContext is never used. Any listed code except 129 calls getResources, so those
        // codes need a non-null Context.
        String GetLog = "";
        if (EventCode == 255) GetLog = "";
        ;
        // Several codes share one text: 1 and 9 both give the unlock-door string, 18 and 22 the
        // client-auth-fail string, and 4 and 98 the client-added string. Case order has no effect
        // because every case ends in break.
        switch (EventCode) {
            case 12:
                // Each mapped case resolves its text through the Context's resources, so the
                // returned string follows the device's current locale.
                GetLog = mContext.getResources().getString(R.string.Tran_log_P2P_Add);
                break;
            case 81:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Cylinder_Move);
                break;
            case 82:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Mechanical_Unlock);
                break;
            case 83:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Mechanical_lock);
                break;
            case 84:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Manual_btn_lock);
                break;

            case 6:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Card_Unlock_Door);
                break;
            case 28:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Lock_Door);
                break;
            case 1:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Unlock_Door);
                break;
            case 9:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Unlock_Door);
                break;
            case 15:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Inherit);
                break;
            case 11:
                GetLog = mContext.getResources().getString(R.string.Tran_log_PairingOK);
                break;
            case 26:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Unknown_Card);
                break;
            case 18:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Client_Auth_Fail);
                break;
            case 22:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Client_Auth_Fail);
                break;
            case 14:
                GetLog = mContext.getResources().getString(R.string.Tran_log_DeleteNM);
                break;
            case 27:
                GetLog = mContext.getResources().getString(R.string.Tran_log_AccessDenial);
                break;
            case 97:
                GetLog = mContext.getResources().getString(R.string.remote_unlocking);
                break;
            case 7:
                GetLog = mContext.getResources().getString(R.string.Tran_log_IPA_admin_tap);
                break;
            case 4:
                GetLog = mContext.getResources().getString(R.string.Tran_log_IPA_Client_Added);
                break;
            case 16:
                GetLog = mContext.getResources().getString(R.string.Tran_log_IPA_ReAdd);
                break;
            case 98:
                GetLog = mContext.getResources().getString(R.string.Tran_log_IPA_Client_Added);
                break;
            case 35:
                GetLog = mContext.getResources().getString(R.string.Tran_log_IPA_fail_WrongAdd_user);
                break;

            case 129:
                // Returned as a fixed English literal instead of a resource, so unlike every other
                // mapped code it is not localised.
                GetLog = "Reboot";
                break;
            case 99:
                GetLog = mContext.getResources().getString(R.string.remote_delete);
                break;
            case 255:
                // Although 255 is checked before the switch, this case runs afterwards and decides
                // the returned text for that code.
                GetLog = mContext.getResources().getString(R.string.OTA_Tran_log_Delete);
                break;

            case 36:
                GetLog = mContext.getResources().getString(R.string.Tran_log_OTA_Add);
                break;
            case 63:
                GetLog = mContext.getResources().getString(R.string.Tran_log_FW_upgrade);
                break;
            case 79:
                GetLog = mContext.getResources().getString(R.string.Tran_log_GuestcodePrefixSset);
                break;
            case 78:
                GetLog = mContext.getResources().getString(R.string.Tran_log_GuestcodeCleared);
                break;
            case 77:
                GetLog = mContext.getResources().getString(R.string.Tran_log_GuescodeRegistered);
                break;
            case 76:
                GetLog = mContext.getResources().getString(R.string.Tran_log_GuestcodeUnlock);
                break;
            case 75:
                GetLog = mContext.getResources().getString(R.string.Tran_log_NetCodeUnlock);
                break;
            case 74:
                GetLog = mContext.getResources().getString(R.string.Tran_log_AdminPassUnlock);
                break;
            case 73:
                GetLog = mContext.getResources().getString(R.string.Tran_log_SingleUnlockPassUnlock);
                break;
            case 72:
                GetLog = mContext.getResources().getString(R.string.Tran_log_UnlockPassUnlock);
                break;
            case 70:
                GetLog = mContext.getResources().getString(R.string.Tran_log_SingleUnlockPass);
                break;
            case 69:
                GetLog = mContext.getResources().getString(R.string.Tran_log_ModifyUnlockPass);
                break;
            case 68:
                GetLog = mContext.getResources().getString(R.string.Tran_log_ModifyManagePass);
                break;
            case 67:
                GetLog = mContext.getResources().getString(R.string.Tran_log_PassPord_IPA_Fail);
                break;
            case 66:
                GetLog = mContext.getResources().getString(R.string.Tran_log_PassPord_UnlockFail);
                break;
            case 65:
                GetLog = mContext.getResources().getString(R.string.Tran_log_PassPord_IPA);
                break;

            case 53:
                GetLog = mContext.getResources().getString(R.string.Tran_log_DeleteByLock);
                break;
            case 54:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Suspend);
                break;
            case 55:
                GetLog = mContext.getResources().getString(R.string.Tran_log_Restore);
                break;

        }
        // Never null: every path leaves either a resolved resource string, the "Reboot" literal or
        // the initial empty string.
        return GetLog;
    }
}
