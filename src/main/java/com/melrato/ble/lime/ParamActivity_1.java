/*
 * A settings screen for one lock, chosen by the "DID" string in the fragment's arguments, that
 * reads the lock's parameters from the tbModalParam and tbDeviceList tables and writes edits back,
 * flagging them for sync. onCreateView runs Setting, then GetDB_Value, then ReRun. Setting binds
 * views and hides rows the lock's capability lists turn off. GetDB_Value paints two toggle icons.
 * ReRun shows either the Wi-Fi block alone or the parameter list with client-type and day-lockout
 * controls. Row edits change parallel lists indexed by list position, which SaveDB writes back
 * before calling Wifi_Sync. The Wi-Fi sync button gets a BlinkupController setup token, stores it,
 * and then Prepare_Send writes the SSID and password and starts an auto scan.
 */
package com.melrato.ble.lime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import quaretor.param.GetParam;
import quaretor.param.Illuminate_Form;
import quaretor.param.Parameter_Setting;
import quaretor.melrato.quaretor.netcode.Netcode_Activity;
import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.Wifi_Sync;
import quaretor.wifi.comm.comm_request;
import quaretor.wifi.comm.password_class;

import code.free.quaretor.Code_FreeMode;
import code.free.quaretor.Day_LockOut;

import com.drarevel.blinkup.BlinkupController;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.change.form.Change_Form;
import com.melrato.keybutler.accessright.DayLightSave;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.Infos;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nfc.api.API_AllActivity;
import nfc.api.API_DBHelper;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.Check_Wifi;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamActivity_1 extends Fragment {

    /**
     * Host activity captured in onCreateView. It is the context for dialogs, fragment navigation,
     * the database helper and finish() when required data is missing.
     */
    private FragmentActivity hostActivity;
    private ImageView saveBtn, ctv_main;
    /**
     * Inflated root layout. Every findViewById in this class goes through it, so no method that
     * touches views may run before onCreateView has inflated it.
     */
    private LinearLayout rootView;
    private TextView ssid_cont, pass_cont, tv_varicode, tv_varicode_show;
    /**
     * Checkbox icons for the option rows. cbImg_day_lockout is only looked up in the protocol-07
     * branch of ReRun, and onDayLockoutCheck relies on that.
     */
    private ImageView cbImg_auto_unlock, cbImg_card, cbImg_code, cbImg_netcode, cbImg_day_lockout, cbImg_new_client;
    private RelativeLayout rl_auto_unlock, rl_card_client, rl_code_client, rl_varicode, rl_netcode_client, rl_ChannelMode,
            rl_day_lockout, rl_code_free, rl_Lockdown, rl_LockStatus,
            rl_ChangeMaster, rl_ChangeSubMaster, rl_DeleteSubMaster, rl_Emergency, rl_Block_Netcode, rl_Illuminate,
            rl_LockDelay, rl_change_guest, rl_daylight_save, rl_delete_guest;
    private Button sync_wifi;
    private MyAdapter adapter;
    ListView fallbackListView;
    /**
     * One map per list row, built by getData. MyAdapter.getCount reads its size, so it has to be
     * filled before the adapter is attached.
     */
    private List<HashMap<String, Object>> mData;
    private static CustomDialog dlg;
    /**
     * Row text colour, read from resources by the MyAdapter constructor and applied to every row
     * in getView.
     */
    private int BODY_TEXT_COLOR;
    /**
     * Admin access-right data returned by AccessRight_4byte.AdminAR for this lock. SetWeek reads
     * its WeekMark, and onDayLockOut passes it on. It is set by ReRun's protocol-07 branch and by
     * onDayLockoutCheck.
     */
    private AccessRight_4byte.temp_AR_4byte AR_Data;
    // parameter distance
    private int marginSize = 40;
    private int paddingTop = 10;
    // parameter data
    private List<String> ParamDesc = new ArrayList<String>();
    /**
     * Two-character hex values per row, such as "00" and "01". The click handler and SaveDB treat
     * "01" as on and anything else as off.
     */
    private List<String> ParamVaule = new ArrayList<String>();
    /**
     * Parameter IDs per row. SaveDB matches them against column 5 of tbModalParam, and the click
     * handler gives ID "03" extra handling.
     */
    private List<String> ParamID_Str = new ArrayList<String>();

    /**
     * "1" marks a row whose pending-sync flag is set, either loaded that way by Fill_DB or toggled
     * in this session by itemClicked.
     */
    private List<String> SyncIcon = new ArrayList<String>();
    /**
     * The ParamSync flag as loaded by Fill_DB. SaveDB raises it to "1" once it writes a pending
     * sync, and getView colours the title red while it is "1".
     */
    private List<String> Original_Sync = new ArrayList<String>();

    /**
     * Set in onStop so that the next onResume rebuilds the page with ReRun.
     */
    private boolean Refresh = false;
    /**
     * Copy of the "Wifi_Param" argument. It picks the Wi-Fi-only layout in ReRun and the 07/0b
     * handling in Prepare_Send. Being static, it is shared by all instances.
     */
    private static String Mode = "";
    /**
     * Written to the SetEvent and NewClientEvent columns of tbDeviceList by SaveDB. No code in
     * this class assigns them anything but the empty string.
     */
    private String main_control = "", newClientEnable = "";
    /**
     * Set when the row with ID "03" is toggled. It makes SaveDB also rebuild and store parameter
     * "25".
     */
    private boolean ChannelMode_Changed = false;
    /**
     * Page tag published to QuaretorMain_1.StatusPage and used in the title broadcast. ReRun
     * switches it to "ParamActivity_fromMain" in Wifi_fromMain mode.
     */
    private String nowState = "ParamActivity";
    /**
     * True only between a sync-button click and the next successful token callback, so that
     * AcquireCallback proceeds to Prepare_Send only for that click.
     */
    private boolean IsSent = false;

    private String get_DID_Str = "";
    /**
     * Auto-unlock checkbox state, loaded by Fill_DB and saved by SaveDB as AutoUnlock "1" or "0".
     * It is static, so every instance sees the last value.
     */
    private static boolean AutoCheck = false;
    private ListView listView;
    private ImageView img_checkbox;

    /**
     * Parameter reader and writer. It is created in onCreateView before Setting, because
     * RefreshColor, called from Setting, already needs it.
     */
    private GetParam Property_Obj;
    /**
     * Values of parameters 0d and 0f in cursor order, filled by getParamValue. Only the first
     * entry is used.
     */
    private List<String> OtherParamValue = new ArrayList<String>();
    /**
     * Client-type byte decoded from the first value getParamValue reads. Each client-row click
     * hands the current byte to Parameter_Setting.onClick and keeps what it returns.
     */
    private byte[] ClientCheck_Value = new byte[1];

    private Wifi_Sync Wifi_Obj = new Wifi_Sync();
    private ParamConvert Xml_Obj;
    /**
     * Position of this DID in the MyApp.getParam capability lists, which Setting reads to decide
     * which rows stay visible.
     */
    private int Index_DID_Xml = 0;
    private ImageView img_LockStatus, img_Lockdown;
    private TextView tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat, tv_sun;
    private LinearLayout all_day_lockout;

    /**
     * Handles a tap on a list row's checkbox button. It flips the check mark, finds the row
     * position from the button's parent, and toggles the value: "00" becomes "01", and any other
     * value becomes "00". For ID "03" it also sends the ScheduleChannel request. It then marks the
     * row as pending, rebuilds mData and saves right away.
     */
    View.OnClickListener itemClicked = new View.OnClickListener() {
        public void onClick(View v) {
            CheckedTextView ctv = ((CheckedTextView) v);
            ctv.setChecked(!ctv.isChecked());
            saveBtn.setVisibility(View.VISIBLE);
            // The listener sits on the CheckedTextView, so its parent row view is what
            // getPositionForView needs to map back to a list index.
            int position = listView.getPositionForView((View) v.getParent());
            if (ParamVaule.get(position).equals("00")) {
                ParamVaule.set(position, "01");
                // Only the row with parameter ID "03" also sends a ScheduleChannel Wi-Fi request
                // and sets ChannelMode_Changed, which makes SaveDB write parameter "25".
                if (ParamID_Str.get(position).equals("03")) {
                    SendWifi_ChannelMode(true, null);
                    ChannelMode_Changed = true;
                }
            } else {
                ParamVaule.set(position, "00");
                if (ParamID_Str.get(position).equals("03")) {
                    SendWifi_ChannelMode(false, null);
                    ChannelMode_Changed = true;
                }
            }
            // Setting SyncIcon to "1" makes SaveDB store ParamSync "1" for this row.
            SyncIcon.set(position, "1");
            // getData chooses the checkbox drawable from the value, so the maps are rebuilt after
            // the change before the adapter is told to redraw.
            mData = getData(ParamDesc, ParamVaule);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            // Saving here stores the toggle at once, even though the save button was just made
            // visible.
            SaveDB();
        }
    };
    /**
     * Save button handler: it hides the button again and writes the current list state through
     * SaveDB.
     */
    View.OnClickListener onSaveClick = new View.OnClickListener() {
        public void onClick(View v) {
            saveBtn.setVisibility(View.INVISIBLE);
            SaveDB();
        }
    };

    /**
     * Opens Change_Form for this lock with ChangeForm "ChangeMaster". The same bundle pattern,
     * with a different ChangeForm string, serves the sub-master, block-netcode and guest rows.
     */
    View.OnClickListener onChangeMaster = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle mbudle = new Bundle();
            mbudle.putString("DID", get_DID_Str);
            mbudle.putString("ChangeForm", "ChangeMaster");
            Change_Form Change_FormFragment = new Change_Form();
            Fragment_Initial.Initial_FragParam(hostActivity, Change_FormFragment, mbudle, true, "Change_FormFragment");
        }
    };

    View.OnClickListener onChangeSubMaster = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle mbudle = new Bundle();
            mbudle.putString("DID", get_DID_Str);
            mbudle.putString("ChangeForm", "ChangeSubMaster");
            Change_Form Change_FormFragment = new Change_Form();
            Fragment_Initial.Initial_FragParam(hostActivity, Change_FormFragment, mbudle, true, "Change_FormFragment");
        }
    };

    /**
     * Passes parameter "2b" with value string "01" and byte 1 to GetParam.SetParamValue, together
     * with the delete-sub-master label and no icon.
     */
    View.OnClickListener onDeleteSubMaster = new View.OnClickListener() {
        public void onClick(View v) {
            Property_Obj.SetParamValue(get_DID_Str, "2b", "01", new byte[]{01}, hostActivity, (TextView) rootView.findViewById(R.id.tv_DeleteSubMaster), null);
        }
    };

    /**
     * Same call as the sub-master delete, but for parameter "2c" with the emergency label.
     */
    View.OnClickListener onEmergency = new View.OnClickListener() {
        public void onClick(View v) {
            Property_Obj.SetParamValue(get_DID_Str, "2c", "01", new byte[]{01}, hostActivity, (TextView) rootView.findViewById(R.id.tv_Emergency), null);
        }
    };

    View.OnClickListener onBlockNetcode = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle mbudle = new Bundle();
            mbudle.putString("DID", get_DID_Str);
            mbudle.putString("ChangeForm", "BlockNetCode");
            Change_Form Change_FormFragment = new Change_Form();
            Fragment_Initial.Initial_FragParam(hostActivity, Change_FormFragment, mbudle, true, "Change_FormFragment");
        }
    };

    /**
     * Opens Illuminate_Form for this lock and broadcasts the page name "Illuminate_Page" through
     * QuaretorMain_1.
     */
    View.OnClickListener onIlluminate = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle mbudle = new Bundle();
            mbudle.putString("DID", get_DID_Str);
            Illuminate_Form Illuminate_FormFragment = new Illuminate_Form();
            Fragment_Initial.Initial_FragParam(hostActivity, Illuminate_FormFragment, mbudle, true, "Illuminate_FormFragment");
            QuaretorMain_1.UpdateBroadcast("Illuminate_Page",hostActivity);
        }
    };

    /**
     * Toggles parameter "31": a current value of "01" writes "00" with a zeroed one-byte array,
     * and any other value, including empty, writes "01" with byte 1. The lock-down label and icon
     * are passed along with the value.
     */
    View.OnClickListener onLockDown = new View.OnClickListener() {
        public void onClick(View v) {
            if (Property_Obj.GetValue(get_DID_Str, "31").equals("01")) {
                Property_Obj.SetParamValue(get_DID_Str, "31", "00", new byte[1], hostActivity, (TextView) rootView.findViewById(R.id.tv_LockDown), img_Lockdown);
            } else {
                Property_Obj.SetParamValue(get_DID_Str, "31", "01", new byte[]{01}, hostActivity, (TextView) rootView.findViewById(R.id.tv_LockDown), img_Lockdown);
            }
        }
    };

    /**
     * The same toggle as onLockDown, applied to parameter "30" with the lock-status label and
     * icon.
     */
    View.OnClickListener onLockStatus = new View.OnClickListener() {
        public void onClick(View v) {
            if (Property_Obj.GetValue(get_DID_Str, "30").equals("01")) {
                Property_Obj.SetParamValue(get_DID_Str, "30", "00", new byte[1], hostActivity, (TextView) rootView.findViewById(R.id.tv_LockStatus), img_LockStatus);
            } else {
                Property_Obj.SetParamValue(get_DID_Str, "30", "01", new byte[]{01}, hostActivity, (TextView) rootView.findViewById(R.id.tv_LockStatus), img_LockStatus);
            }
        }
    };

    /**
     * Opens Illuminate_Form with ChangeForm "ChangeSubMaster" in the bundle.
     */
    View.OnClickListener onLockDelay = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle mbudle = new Bundle();
            mbudle.putString("DID", get_DID_Str);
            mbudle.putString("ChangeForm", "ChangeSubMaster");
            Illuminate_Form Illuminate_FormFragment = new Illuminate_Form();
            Fragment_Initial.Initial_FragParam(hostActivity, Illuminate_FormFragment, mbudle, true, "Illuminate_FormFragment");
        }
    };

    /**
     * Toggles parameter "0f" between "00" and "7f". It reads the stored hex, and if the first byte
     * is above zero it writes "00"; otherwise it writes "7f" (127). Bytes are signed, so stored
     * "80" to "ff" read as negative and count as off. It then recomputes AR_Data, repaints the
     * week days and pushes the change with Wifi_SyncParam.
     */
    View.OnClickListener onDayLockoutCheck = new View.OnClickListener() {
        public void onClick(View v) {
            String Value_Str = Property_Obj.GetValue(get_DID_Str, "0f");
            byte[] getByte = String_Byte.HextoByteArray(Value_Str);
            Parameter_Setting ClientSet = new Parameter_Setting();
            // Example: stored "7f" gives 127, which is above zero, so "00" is written. Stored "00"
            // gives 0, so "7f" is written.
            if (getByte[0] > 0) {
                ClientSet.UpdateDB(get_DID_Str, "00", "0f");
                getByte[0] = 0;
            } else {
                ClientSet.UpdateDB(get_DID_Str, "7f", "0f");
                getByte[0] = 127;
            }
            // Tests the byte just assigned, so the icon shows the newly written state, not the old
            // one.
            if (getByte[0] > 0) {
                cbImg_day_lockout.setImageResource(R.drawable.check_button_c);
            } else {
                cbImg_day_lockout.setImageResource(R.drawable.check_button_n);
            }
            AccessRight_4byte AR_Obj = new AccessRight_4byte();
            // AdminAR is given the new byte so that AR_Data and the week display match the value
            // just stored.
            AR_Data = AR_Obj.AdminAR(get_DID_Str, getByte[0]);
            // The week display is repainted only when AdminAR returned at least one start time.
            // Otherwise the day labels keep their previous colours.
            if (AR_Data.StartTime.size() > 0) {
                SetWeek(false);
            }
            Wifi_Obj.Wifi_SyncParam(get_DID_Str, "", MyApp.mContext);
        }
    };

    /**
     * Opens Netcode_Activity for this lock and broadcasts "Varicode" as the current page.
     */
    View.OnClickListener onVaricode = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle mbudle = new Bundle();
            mbudle.putString("DID", get_DID_Str);
            Netcode_Activity Varicode_ActivityFragment = new Netcode_Activity();
            Fragment_Initial.Initial_FragParam(hostActivity, Varicode_ActivityFragment, mbudle, true, "Varicode_ActivityFragmentFragment");
            QuaretorMain_1.UpdateBroadcast("Varicode",hostActivity);
        }
    };

    /**
     * Opens Code_FreeMode for this lock and broadcasts "Code_FreeMode".
     */
    View.OnClickListener onCode_FreeMode = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle mbudle = new Bundle();
            mbudle.putString("DID", get_DID_Str);
            Code_FreeMode Code_FreeModeFragment = new Code_FreeMode();
            Fragment_Initial.Initial_FragParam(hostActivity, Code_FreeModeFragment, mbudle, true, "Code_FreeModeFragmentFragment");
            QuaretorMain_1.UpdateBroadcast("Code_FreeMode",hostActivity);
        }
    };

    /**
     * Opens the channel-mode schedule editor, but only when the DID has an XML index of zero or
     * more and its access-right type is "codelocks". Stored channel-mode bytes from Infos are
     * converted to 4-byte access-right data. When none are stored, a default is built through
     * AR_Portion_Assign and read back from the static temp_AccessData.
     */
    View.OnClickListener onChannelMode = new View.OnClickListener() {
        public void onClick(View v) {
            AccessRight_4byte AR_Obj_4Byte = new AccessRight_4byte();
            AccessRight_4byte.temp_AR_4byte AR_Data = new AccessRight_4byte.temp_AR_4byte();
            int Index = Xml_Obj.getIndexByDID(get_DID_Str);
            if (Index >= 0) {
                if (MyApp.getParam.Access_Right.get(Index).equals("codelocks")) {
                    byte[] AccessData = Infos.singleton().getChannelModeAR(get_DID_Str);
                    AccessRight_4byte AR_Obj = new AccessRight_4byte();
                    if (AccessData == null) {
                        AR_Obj.AR_Portion_Assign(get_DID_Str);
                        AR_Data = AccessRight_4byte.temp_AccessData;
                    } else {
                        AR_Data = AR_Obj.AR_PortionToAR_4Byte(AccessData);
                    }
                    Bundle mbudle = new Bundle();
                    mbudle.putString("DID", get_DID_Str);
                    mbudle.putSerializable("4byte_AR_Data", AR_Data);
                    // The key string ends with a space, so a reader has to look it up with exactly
                    // that string, space included. onDayLockOut uses the same key.
                    mbudle.putString("Command_OTA_IPA ", "ChannelMode");
                    Code_FreeMode Code_FreeModeFragment = new Code_FreeMode();
                    Fragment_Initial.Initial_FragParam(hostActivity, Code_FreeModeFragment, mbudle, true, "Code_FreeModeFragmentFragment");
                    QuaretorMain_1.UpdateBroadcast("ChannelMode",hostActivity);
                } else {
                    if (AccessRight.temp_AccessData == null) {
                        new AccessRight(hostActivity);
                        AccessRight.temp_AccessData = AccessRight.Std_AccessData;
                    }
                    byte[] temp_AccessData = AccessRight.temp_AccessData;
                    AccessRight.temp_AccessData = null;
                }
            }
        }
    };

    /**
     * Opens Day_LockOut in "Admin" mode with the lock's FID, the current AR_Data and position 0.
     * AR_Data is whatever ReRun or onDayLockoutCheck last computed.
     */
    View.OnClickListener onDayLockOut = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle mbudle = new Bundle();
            mbudle.putString("DID", get_DID_Str);
            mbudle.putString("FID_Str", Infos.singleton().getFid());
            mbudle.putString("Command_OTA_IPA ", "Admin");
            mbudle.putSerializable("4byte_AR_Data", AR_Data);
            mbudle.putInt("4byte_AR_Position", 0);
            Day_LockOut Day_LockOutFragment = new Day_LockOut();
            Fragment_Initial.Initial_FragParam(hostActivity, Day_LockOutFragment, mbudle, true, "Code_FreeModeFragmentFragment");
            QuaretorMain_1.UpdateBroadcast("DayLockOut_Admin",hostActivity);
        }
    };

    /**
     * Turning auto-unlock on asks for confirmation first: the checkbox, AutoCheck and the save
     * change only in the positive-button callback, so cancelling leaves it off. Turning it off
     * applies and saves at once.
     */
    View.OnClickListener onAutoCheck = new View.OnClickListener() {
        public void onClick(View v) {
            if (AutoCheck == false) {
                a_CustomDialog dlg = new a_CustomDialog(hostActivity);
                dlg.show();
                dlg.setMessageText(R.string.AutoUnlockWarning);
                dlg.setMessageICon(R.drawable.message_warning);
                dlg.setPositiveButton(R.string.yes,
                        new a_CustomDialog.onPositiveClickListener() {

                            public void onClick(boolean NoParam) {
                                cbImg_auto_unlock
                                        .setImageResource(R.drawable.check_button_c);
                                AutoCheck = true;
                                SaveDB();
                            }
                        }, true, R.string.cancel);
            } else {
                cbImg_auto_unlock
                        .setImageResource(R.drawable.check_button_n);
                AutoCheck = false;
                SaveDB();
            }
        }
    };

    /**
     * When Wi-Fi is connected it shows the sync message and sets IsSent before getToken, so the
     * token callback continues into Prepare_Send. Otherwise it shows a connection-failed message
     * and sends nothing.
     */
    View.OnClickListener onSyncWifi = new View.OnClickListener() {
        public void onClick(View v) {
            if (Check_Wifi.isWifiConnected(MyApp.mContext)) {
                // Constructing MyHandler sets up the instance that getInstance then returns, so
                // QuaretorMain_1.mMsg points at the handler for this message.
                new MyHandler(hostActivity, null, "", get_DID_Str);
                QuaretorMain_1.mMsg = MyHandler.getInstance();
                MyHandler.ShowMsg(hostActivity.getString(R.string.SyncWifi_title)
                        , hostActivity.getString(R.string.SyncWifi_cont)
                        , hostActivity.getString(R.string.close)
                        , true
                        , hostActivity);
                IsSent = true;
                getToken();
            } else {
                new MyHandler(hostActivity, null, "", "");
                QuaretorMain_1.mMsg = MyHandler.getInstance();
                MyHandler.ShowMsg(hostActivity.getString(R.string.connection_failed)
                        , hostActivity.getString(R.string.check_network_availability)
                        , hostActivity.getString(R.string.cancel)
                        , true
                        , hostActivity);
            }
        }
    };

    View.OnClickListener onChangeGuest = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle mbudle = new Bundle();
            mbudle.putString("DID", get_DID_Str);
            mbudle.putString("ChangeForm", "ChangeGuest");
            Change_Form Change_FormFragment = new Change_Form();
            Fragment_Initial.Initial_FragParam(hostActivity, Change_FormFragment, mbudle, true, "Change_FormFragment");
        }
    };

    /**
     * Opens the DayLightSave fragment for this lock.
     */
    View.OnClickListener onDaylightSave = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle mbudle = new Bundle();
            mbudle.putString("DID", get_DID_Str);
            DayLightSave DayLightSaveFragment = new DayLightSave();
            Fragment_Initial.Initial_FragParam(hostActivity, DayLightSaveFragment, mbudle, true, "DayLightSaveFragment");
        }
    };

    /**
     * Passes parameter "32" with value "01" and byte 1 to SetParamValue, with the same label view
     * the sub-master delete uses and no icon.
     */
    View.OnClickListener onDeleteGuest = new View.OnClickListener() {
        public void onClick(View v) {
            Property_Obj.SetParamValue(get_DID_Str, "32", "01", new byte[]{01}, hostActivity, (TextView) rootView.findViewById(R.id.tv_DeleteSubMaster), null);
        }
    };

    /**
     * The order of setup matters: Property_Obj and Xml_Obj must exist before Setting, which uses
     * both. Setting binds the views that GetDB_Value and ReRun then fill.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hostActivity = super.getActivity();
        rootView = (LinearLayout) inflater.inflate(R.layout.activity_param, container, false);
        // Replaces the process-wide default handler for uncaught exceptions on every view
        // creation. It logs the exception to log_monitor1.txt when GlobalVar.WriteDebug is "true",
        // then finishes the host activity and exits the process with status 1.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                String msg = ex.toString();
                if (GlobalVar.WriteDebug != null) {
                    if (GlobalVar.WriteDebug.equals("true")) {
                        file_stream.writeText_continue("Info",
                                "log_monitor1.txt",
                                "Uncatched Except- ParamActivity,"
                                        + MyApp.mSDF
                                        .format(new Date(System.currentTimeMillis())) + "\n"
                                        + msg, true);
                    }
                }
                hostActivity.finish();
                System.exit(1);
            }
        });
        Property_Obj = new GetParam();
        Xml_Obj = new ParamConvert(MyApp.mContext);
        Setting();
        GetDB_Value();
        ReRun();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // dlg is static, so a dialog still showing from this page is dismissed before the fragment
        // goes away.
        if (dlg != null) {
            dlg.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Reads the DID and mode from the arguments, binds views and click handlers, and hides rows
     * the lock cannot use. getArguments() returning null would throw here, so the fragment has to
     * be created with an argument bundle.
     */
    private void Setting() {
        Bundle bundle = getArguments();
        get_DID_Str = bundle.getString("DID");
        Mode = bundle.getString("Wifi_Param");
        // Index into the MyApp.getParam capability lists, used directly by the visibility checks
        // at the end of this method.
        Index_DID_Xml = Xml_Obj.getIndexByDID(get_DID_Str);
        // Publishes this page's tag as the current status page.
        QuaretorMain_1.StatusPage = nowState;
        ssid_cont = (TextView) rootView.findViewById(R.id.ssid_cont);
        pass_cont = (TextView) rootView.findViewById(R.id.pass_cont);
        tv_varicode = (TextView) rootView.findViewById(R.id.tv_varicode);
        tv_varicode_show = (TextView) rootView.findViewById(R.id.tv_varicode_show);
        sync_wifi = (Button) rootView.findViewById(R.id.sync_wifi);
        sync_wifi.setOnClickListener(onSyncWifi);
        rootView.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
        saveBtn = (ImageView) rootView.findViewById(R.id.rightMenuBtn);
        saveBtn.setImageResource(R.drawable.icon_save);
        saveBtn.setVisibility(View.INVISIBLE);
        saveBtn.setOnClickListener(onSaveClick);
        rl_auto_unlock = (RelativeLayout) rootView.findViewById(R.id.rl_auto_unlock);
        rl_varicode = (RelativeLayout) rootView.findViewById(R.id.rl_varicode);
        rl_auto_unlock.setOnClickListener(onAutoCheck);
        rl_varicode.setOnClickListener(onVaricode);
        rl_card_client = (RelativeLayout) rootView.findViewById(R.id.rl_card_client);
        rl_code_client = (RelativeLayout) rootView.findViewById(R.id.rl_code_client);
        rl_netcode_client = (RelativeLayout) rootView.findViewById(R.id.rl_netcode_client);
        rl_ChannelMode = (RelativeLayout) rootView.findViewById(R.id.rl_ChannelMode);
        rl_ChannelMode.setOnClickListener(onChannelMode);
        all_day_lockout = (LinearLayout) rootView.findViewById(R.id.all_day_lockout);
        rl_day_lockout = (RelativeLayout) rootView.findViewById(R.id.rl_day_lockout);
        rl_day_lockout.setOnClickListener(onDayLockOut);
        rl_code_free = (RelativeLayout) rootView.findViewById(R.id.rl_code_free);
        rl_code_free.setOnClickListener(onCode_FreeMode);
        img_Lockdown = (ImageView) rootView.findViewById(R.id.img_Lockdown);
        img_LockStatus = (ImageView) rootView.findViewById(R.id.img_LockStatus);
        rl_ChangeMaster = (RelativeLayout) rootView.findViewById(R.id.rl_ChangeMaster);
        rl_ChangeSubMaster = (RelativeLayout) rootView.findViewById(R.id.rl_ChangeSubMaster);
        rl_DeleteSubMaster = (RelativeLayout) rootView.findViewById(R.id.rl_DeleteSubMaster);
        rl_Emergency = (RelativeLayout) rootView.findViewById(R.id.rl_Emergency);
        rl_Block_Netcode = (RelativeLayout) rootView.findViewById(R.id.rl_Block_Netcode);
        rl_Illuminate = (RelativeLayout) rootView.findViewById(R.id.rl_Illuminate);
        rl_Lockdown = (RelativeLayout) rootView.findViewById(R.id.rl_Lockdown);
        rl_LockStatus = (RelativeLayout) rootView.findViewById(R.id.rl_LockStatus);
        rl_LockDelay = (RelativeLayout) rootView.findViewById(R.id.rl_LockDelay);
        rl_change_guest = (RelativeLayout) rootView.findViewById(R.id.rl_change_guest);
        rl_delete_guest = (RelativeLayout) rootView.findViewById(R.id.rl_delete_guest);
        rl_change_guest.setOnClickListener(onChangeGuest);
        rl_delete_guest.setOnClickListener(onDeleteGuest);
        rl_daylight_save = (RelativeLayout) rootView.findViewById(R.id.rl_daylight_save);
        rl_daylight_save.setOnClickListener(onDaylightSave);
        // RefreshColor needs the label views in rootView and Property_Obj, both of which are ready
        // at this point.
        RefreshColor();
        // Locks that are not code locks lose the master and sub-master rows, day lockout,
        // client-type block, channel mode, guest-code title and daylight-saving row.
        if (!Xml_Obj.IsCodeLock(get_DID_Str)) {
            rl_ChangeMaster.setVisibility(View.GONE);
            rl_ChangeSubMaster.setVisibility(View.GONE);
            rl_DeleteSubMaster.setVisibility(View.GONE);
            all_day_lockout.setVisibility(View.GONE);
            rootView.findViewById(R.id.param_client_type).setVisibility(View.GONE);
            rl_ChannelMode.setVisibility(View.GONE);
            rootView.findViewById(R.id.guest_code_title).setVisibility(View.GONE);
            rl_daylight_save.setVisibility(View.GONE);
        }
        // Each capability flag must be exactly "1" to keep its row. Any other string, including
        // empty, hides the row.
        if (!MyApp.getParam.IsCode.get(Index_DID_Xml).equals("1")) {
            rl_code_client.setVisibility(View.GONE);
        }
        if (!MyApp.getParam.IsNetCode.get(Index_DID_Xml).equals("1")) {
            rl_netcode_client.setVisibility(View.GONE);
        }
        if (!MyApp.getParam.IsNFC_Card.get(Index_DID_Xml).equals("1")) {
            rl_card_client.setVisibility(View.GONE);
        }
        if (!MyApp.getParam.Is_lock_down.get(Index_DID_Xml).equals("1")) {
            rl_Lockdown.setVisibility(View.GONE);
        }
        if (!MyApp.getParam.Is_locking_status_led.get(Index_DID_Xml).equals("1")) {
            rl_LockStatus.setVisibility(View.GONE);
        }
        if (!MyApp.getParam.IsAutoUnlock.get(Index_DID_Xml).equals("1")) {
            rl_auto_unlock.setVisibility(View.GONE);
        }
        if (!MyApp.getParam.Is_emergency_open.get(Index_DID_Xml).equals("1")) {
            rl_Emergency.setVisibility(View.GONE);
        }
        // Illumination works the other way: its row is hidden only when the capability string is
        // empty.
        if (MyApp.getParam.keypad_illumination.get(Index_DID_Xml).equals("")) {
            rl_Illuminate.setVisibility(View.GONE);
        }
        // Channel mode can be hidden here even for a code lock, when remote schedule unlocking is
        // not "1".
        if (!MyApp.getParam.Is_remote_schedule_unlocking.get(Index_DID_Xml).equals("1")) {
            rl_ChannelMode.setVisibility(View.GONE);
        }
    }

    /**
     * Applies GetParam's colour rule to each action label, pairing parameter IDs 28, 29, 2a, 2b,
     * 2c, 2d, 30 and 31 with their text views.
     */
    private void RefreshColor() {
        Property_Obj.SetParamColor(get_DID_Str, "28", (TextView) rootView.findViewById(R.id.tv_Illuminate), false);
        Property_Obj.SetParamColor(get_DID_Str, "29", (TextView) rootView.findViewById(R.id.tv_ChangeMaster), false);
        Property_Obj.SetParamColor(get_DID_Str, "2a", (TextView) rootView.findViewById(R.id.tv_ChangeSubMaster), false);
        Property_Obj.SetParamColor(get_DID_Str, "2b", (TextView) rootView.findViewById(R.id.tv_DeleteSubMaster), false);
        Property_Obj.SetParamColor(get_DID_Str, "2c", (TextView) rootView.findViewById(R.id.tv_Emergency), false);
        Property_Obj.SetParamColor(get_DID_Str, "2d", (TextView) rootView.findViewById(R.id.tv_Block_Netcode), false);
        Property_Obj.SetParamColor(get_DID_Str, "30", (TextView) rootView.findViewById(R.id.tv_LockStatus), false);
        Property_Obj.SetParamColor(get_DID_Str, "31", (TextView) rootView.findViewById(R.id.tv_LockDown), false);
    }

    /**
     * Shows the stored state of parameter "31" on the lock-down icon and of "30" on the
     * lock-status icon.
     */
    private void GetDB_Value() {
        Property_Obj.ShowParamStatus(get_DID_Str, "31", img_Lockdown, "");
        Property_Obj.ShowParamStatus(get_DID_Str, "30", img_LockStatus, "");
    }

    /**
     * Builds one map per row from the descriptions and values, plus the matching SyncIcon entry.
     * SyncIcon must hold at least as many entries as ParamDesc. A value of "00" stores the
     * unchecked drawable under "n_ckButton"; any other value stores the checked one under
     * "c_ckButton". Example: value "01" yields a map with title, "01", c_ckButton and the sync
     * flag.
     */
    private List<HashMap<String, Object>> getData(List<String> ParamDesc, List<String> Value) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < ParamDesc.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("title", ParamDesc.get(i));
            map.put("value", Value.get(i));
            if (Value.get(i).equals("00")) {
                map.put("n_ckButton", R.drawable.check_button_n);

            } else {
                map.put("c_ckButton", R.drawable.check_button_c);
            }
            map.put("sync_icon", SyncIcon.get(i));
            list.add(map);
        }
        return list;
    }

    public void setOnItemClickListener(SectionedListAdapter.onItemClickListener listener) {
    }


    public void showInfo(int position) {
        List<HashMap<String, Object>> data = getData(null, null);
    }

    /**
     * Rebuilds the page with ReRun when the app flags a restart with "true" or when onStop ran
     * since the last resume. The restart flag is then cleared either way, and a null flag skips
     * the rebuild.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (MyApp.State_ReStart != null) {
            if (MyApp.State_ReStart.equals("true") || Refresh == true) {
                ReRun();
                Refresh = false;
            }
        }
        MyApp.State_ReStart = "";
        new API_AllActivity(hostActivity);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the view as stale so the next onResume reruns ReRun.
        Refresh = true;
    }

    /**
     * Writes each list row back to tbModalParam, then parameter "25" if channel mode changed, then
     * the tbDeviceList events and the AutoUnlock flag, and finally asks Wifi_Sync to push. Rows
     * are matched to database records by comparing column 5 with ParamID_Str. List rows without a
     * matching record are skipped.
     */
    private void SaveDB() {
        ContentValues data_param = new ContentValues();
        String selectQuery = "SELECT * FROM tbModalParam where DID_Str=?";
        Cursor Param_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str}, MyApp.mContext, true, null, "");
        byte[] zero = new byte[1];
        byte[] one = new byte[]{01};
        for (int i = 0; i < ParamID_Str.size(); i++) {
            // The inner scan moves the cursor forward, so it is rewound for each list row. The
            // cost is rows times parameters.
            Param_cursor.moveToFirst();
            for (int j = 0; j < Param_cursor.getCount(); j++) {
                if (Param_cursor.getString(5).equals(ParamID_Str.get(i))) {
                    // Only "01" is stored as byte 1 with "01". Every other value, including "02",
                    // is stored as byte 0 with "00".
                    if (ParamVaule.get(i).equals("01") && !ParamVaule.get(i).equals("02")) {
                        data_param.put("Value", one);
                        data_param.put("Value_Str", "01");
                    } else {
                        data_param.put("Value", zero);
                        data_param.put("Value_Str", "00");
                    }
                    // ParamSync stays "0" only when the row was not pending at load and is still
                    // untouched. Example: loaded "0" and toggled (SyncIcon "1") gives "1". Loaded
                    // "0" and untouched gives "0". Loaded "1" stays "1".
                    if (Original_Sync.get(i).equals("1") != true && SyncIcon.get(i).equals(Original_Sync.get(i))) {
                        data_param.put("ParamSync", "0");
                    } else {
                        data_param.put("ParamSync", "1");
                        // Once a row is saved as pending, Original_Sync keeps it red in getView
                        // and keeps later saves from setting it back to "0".
                        Original_Sync.set(i, "1");
                    }
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str = ?",
                            new String[]{get_DID_Str, Param_cursor.getString(5)},
                            hostActivity, false, data_param, "tbModalParam");
                    // Stops scanning after the first matching record, so each parameter ID is
                    // updated once per save.
                    break;
                } else {
                    Param_cursor.moveToNext();
                }
            }
        }
        // Builds a 20-byte value for parameter "25". Bytes 0 to 3 come from the lock's command
        // sequence number (getAddCommSN with step 1) converted by IntToBytes; bytes 4 to 19 are
        // the first 16 bytes of AccessRight.Std_AccessData. It is stored with its hex string and
        // ParamSync "1".
        if (ChannelMode_Changed) {
            // data_param still holds the last row's columns from the loop, so it is cleared before
            // building this update.
            data_param.clear();
            int current_LockSeq = Infos.singleton(hostActivity).getAddCommSN(get_DID_Str, 1);
            byte[] current_LockSeq_byte = String_Byte.IntToBytes(current_LockSeq);
            byte[] PassageData = new byte[20];
            for (int i = 0; i < 4; i++) {
                PassageData[i] = current_LockSeq_byte[i];
            }
            for (int i = 0; i < 16; i++) {
                PassageData[i + 4] = AccessRight.Std_AccessData[i];
            }
            String PassageData_Str = String_Byte.bytArrayToHex(PassageData);
            data_param.put("ParamSync", "1");
            data_param.put("Value", PassageData);
            data_param.put("Value_Str", PassageData_Str);
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str = ?",
                    new String[]{get_DID_Str, "25"},
                    hostActivity, false, data_param, "tbModalParam");
        }
        Param_cursor.moveToFirst();
        // Cleared again so the tbDeviceList update carries only SetEvent and NewClientEvent, not
        // parameter columns.
        data_param.clear();
        data_param.put("SetEvent", main_control);
        data_param.put("NewClientEvent", newClientEnable);
        Infos.singleton().W_db_Open("Update",
                "DID_Str= ? ", new String[]{
                        get_DID_Str}, hostActivity, false, data_param,

                "tbDeviceList");

        Param_cursor.close();

        // The AutoUnlock column is written straight through the shared API_DBHelper's writable
        // database, not through Infos.W_db_Open.
        API_DBHelper helper = API_DBHelper.getInstance(hostActivity);
        SQLiteDatabase W_db = helper.getWritableDatabase();
        ContentValues data_device = new ContentValues();
        if (AutoCheck == true) {
            data_device.put("AutoUnlock", "1");
        } else {
            data_device.put("AutoUnlock", "0");
        }
        W_db.update("tbDeviceList", data_device,
                "DID_Str= ?", new String[]{get_DID_Str});
        Wifi_Obj.Wifi_SyncParam(get_DID_Str, "", MyApp.mContext);
    }

    /**
     * Loads the sync flags, the auto-unlock state, the Wi-Fi SSID and password, and the varicode
     * label. It adds one sync entry per tbModalParam row, in cursor order: column 9 equal to "1"
     * gives "1", and null or anything else gives "0". If the lock has no parameter rows, the host
     * activity is finished.
     */
    private void Fill_DB() {
        String selectQuery = "SELECT * FROM tbModalParam where DID_Str=?";
        Cursor Param_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str}, MyApp.mContext, true, null, "");
        byte[] ckButton_byte = new byte[1];
        ckButton_byte[0] = 3;
        if (Param_cursor.getCount() != 0) {
            Param_cursor.moveToFirst();
            for (int i = 0; i < Param_cursor.getCount(); i++) {
                if (Param_cursor.getString(9) != null
                        && Param_cursor.getString(9).equals("1")) {
                    // add(i, …) inserts at position i, so entries already in the list from an
                    // earlier call are pushed toward the end, not overwritten.
                    SyncIcon.add(i, "1");
                    Original_Sync.add(i, "1");
                } else {
                    SyncIcon.add(i, "0");
                    Original_Sync.add(i, "0");
                }
                Param_cursor.moveToNext();
            }
            Param_cursor.close();
        } else {
            hostActivity.finish();
        }
        cbImg_auto_unlock = (ImageView) rootView.findViewById(R.id.cbImg_auto_unlock);
        // Auto-unlock state comes from Infos for this DID, and the checkbox icon is painted to
        // match.
        AutoCheck = Infos.singleton().getAutounlock_Check(get_DID_Str);
        if (AutoCheck) {
            cbImg_auto_unlock
                    .setImageResource(R.drawable.check_button_c);
        } else {
            cbImg_auto_unlock
                    .setImageResource(R.drawable.check_button_n);
        }
        // SSID (parameter "20") and password (parameter "21") fill their text views. A missing row
        // or null value leaves the view's text as it was.
        selectQuery = "SELECT Value_Str FROM tbModalParam where DID_Str=? and ParamID_Str='20'";
        Cursor Wifi_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str}, MyApp.mContext, true, null, "");
        if (Wifi_cursor.getCount() > 0) {
            Wifi_cursor.moveToFirst();
            if (Wifi_cursor.getString(0) != null) {
                ssid_cont.setText(Wifi_cursor.getString(0));
            }
        }
        Wifi_cursor.close();
        selectQuery = "SELECT Value_Str FROM tbModalParam where DID_Str=? and ParamID_Str='21'";
        Wifi_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str}, MyApp.mContext, true, null, "");
        if (Wifi_cursor.getCount() > 0) {
            Wifi_cursor.moveToFirst();
            if (Wifi_cursor.getString(0) != null) {
                pass_cont.setText(Wifi_cursor.getString(0));
            }
        }
        Wifi_cursor.close();
        // Parameter "06": a ParamSync (column 9) of "1" colours the varicode label red. The value
        // in column 8 picks the caption: "02" gives the "all" text, "03" the "one" text, and any
        // other non-null value the standard text.
        selectQuery = "SELECT * FROM tbModalParam where DID_Str=? and ParamID_Str= '06'";
        Param_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str}, MyApp.mContext, true, null, "");
        Param_cursor.moveToFirst();
        if (Param_cursor.getCount() > 0) {
            if (Param_cursor.getString(9) != null
                    && Param_cursor.getString(9).equals("1")) {
                tv_varicode.setTextColor(Color.RED);
            } else {
                tv_varicode.setTextColor(Color.BLACK);
            }
            if (Param_cursor.getString(8) != null) {
                if (Param_cursor.getString(8).equals("02")) {
                    tv_varicode_show.setText(R.string.NetCode_standard_all);
                } else if (Param_cursor.getString(8).equals("03")) {
                    tv_varicode_show.setText(R.string.NetCode_standard_one);
                } else {
                    tv_varicode_show.setText(R.string.NetCode_standard);
                }
            }
        }
        Param_cursor.close();
    }

    /**
     * Mode Wifi, Gateway, Wifi_fromMain or Gateway_fromMain hides every parameter section and
     * leaves only the Wi-Fi block. A null or other mode hides the Wi-Fi block and builds the full
     * parameter page.
     */
    private void ReRun() {
        if (Mode != null && (Mode.equals("Wifi") || Mode.equals("Gateway") || Mode.equals("Wifi_fromMain") || Mode.equals("Gateway_fromMain"))) {
            rootView.findViewById(R.id.param_autoLock).setVisibility(View.GONE);
            rootView.findViewById(R.id.param_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.Param_dataList).setVisibility(View.GONE);
            rootView.findViewById(R.id.param_client_type).setVisibility(View.GONE);
            rootView.findViewById(R.id.all_day_lockout).setVisibility(View.GONE);
            // param_title is hidden twice in this list, which has no further effect.
            rootView.findViewById(R.id.param_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.param_other).setVisibility(View.GONE);
            rootView.findViewById(R.id.guest_code_title).setVisibility(View.GONE);
            if (Mode.equals("Wifi_fromMain")) {
                nowState = "ParamActivity_fromMain";
                QuaretorMain_1.StatusPage = nowState;
            }
        } else {
            rootView.findViewById(R.id.ll_Wifi).setVisibility(View.GONE);
            ParamConvert Param_Obj = new ParamConvert(hostActivity);
            // Only protocol-07 locks get the action-row handlers, the day-lockout checkbox and the
            // week display. Other locks have those sections hidden.
            if (Param_Obj.IsProtocol_07(get_DID_Str)) {
                rl_ChangeMaster.setOnClickListener(onChangeMaster);
                rl_ChangeSubMaster.setOnClickListener(onChangeSubMaster);
                rl_DeleteSubMaster.setOnClickListener(onDeleteSubMaster);
                rl_Emergency.setOnClickListener(onEmergency);
                rl_Block_Netcode.setOnClickListener(onBlockNetcode);
                rl_Illuminate.setOnClickListener(onIlluminate);
                rl_Lockdown.setOnClickListener(onLockDown);
                rl_LockStatus.setOnClickListener(onLockStatus);
                rl_LockDelay.setOnClickListener(onLockDelay);
                cbImg_day_lockout = (ImageView) rootView.findViewById(R.id.cbImg_day_lockout);
                cbImg_day_lockout.setOnClickListener(onDayLockoutCheck);
                tv_mon = (TextView) rootView.findViewById(R.id.tv_mon);
                tv_tue = (TextView) rootView.findViewById(R.id.tv_tue);
                tv_wed = (TextView) rootView.findViewById(R.id.tv_wed);
                tv_thu = (TextView) rootView.findViewById(R.id.tv_thu);
                tv_fri = (TextView) rootView.findViewById(R.id.tv_fri);
                tv_sat = (TextView) rootView.findViewById(R.id.tv_sat);
                tv_sun = (TextView) rootView.findViewById(R.id.tv_sun);
                AccessRight_4byte AR_Obj = new AccessRight_4byte();
                String Value_Str = Property_Obj.GetValue(get_DID_Str, "0f");
                byte[] getByte = String_Byte.HextoByteArray(Value_Str);
                // An empty or non-positive "0f" value shows unchecked and writes "00". It is then
                // re-read so that getByte[0] exists for AdminAR. Example: "" gives a zero-length
                // array, so "00" is stored and read back.
                if (getByte.length > 0 && getByte[0] > 0) {
                    cbImg_day_lockout.setImageResource(R.drawable.check_button_c);
                } else {
                    cbImg_day_lockout.setImageResource(R.drawable.check_button_n);
                    Parameter_Setting ClientSet = new Parameter_Setting();
                    ClientSet.UpdateDB(get_DID_Str, "00", "0f");
                    getByte = String_Byte.HextoByteArray(Property_Obj.GetValue(get_DID_Str, "0f"));
                }
                AR_Data = AR_Obj.AdminAR(get_DID_Str, getByte[0]);
                if (AR_Data.StartTime.size() > 0) {
                    SetWeek(false);
                }
            } else {
                all_day_lockout.setVisibility(View.GONE);
                rl_code_free.setVisibility(View.GONE);
            }
            // Declared final because the three client-row listeners below capture it.
            final Parameter_Setting ClientSet = new Parameter_Setting();
            cbImg_card = (ImageView) rootView.findViewById(R.id.cbImg_card);
            cbImg_code = (ImageView) rootView.findViewById(R.id.cbImg_code);
            cbImg_netcode = (ImageView) rootView.findViewById(R.id.cbImg_netcode);
            // Must run before the listeners are attached so that ClientCheck_Value holds the
            // stored byte before the first click.
            getParamValue();

            rl_card_client.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The returned byte replaces the shared value, so clicks on the card, code and
                    // netcode rows build on one another.
                    ClientCheck_Value[0] = ClientSet.onClick(cbImg_card, "card", ClientCheck_Value[0], get_DID_Str);
                }
            });
            rl_code_client.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ClientCheck_Value[0] = ClientSet.onClick(cbImg_code, "code", ClientCheck_Value[0], get_DID_Str);
                }
            });
            rl_netcode_client.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ClientCheck_Value[0] = ClientSet.onClick(cbImg_netcode, "netcode", ClientCheck_Value[0], get_DID_Str);
                }
            });
            TextView subtitle = (TextView) rootView.findViewById(R.id.subtitleText);
            subtitle.setVisibility(View.GONE);
            // The device name in column 1 of tbDeviceList becomes the page title and is broadcast
            // with the page tag.
            String selectQuery = "SELECT * FROM tbDeviceList where DID_Str=?";
            Cursor Device_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str}, MyApp.mContext, true, null, "");
            Device_cursor.moveToFirst();
            a_API_SetProperty.CheckWifi_Param(get_DID_Str, hostActivity);
            // A null DID finishes the host activity. Otherwise Fill_DB loads the sync flags that
            // the list below reads by position.
            if (get_DID_Str != null) {
                TextView title_txt = (TextView) rootView.findViewById(R.id.titleText);
                if (Device_cursor.getCount() > 0) {
                    String LockNM = Device_cursor.getString(1);
                    title_txt.setText(LockNM);
                    QuaretorMain_1.UpdateBroadcast_withTitle(nowState, LockNM,hostActivity);
                }
                Fill_DB();
            } else {
                hostActivity.finish();
            }
            // ParamDesTable is called with "" for descriptions and "ID" for parameter IDs.
            // ParamValue then returns the value for each ID in the same order, keeping the
            // parallel lists aligned.
            ParamDesc = a_API_SetProperty.ParamDesTable(get_DID_Str, "", hostActivity);
            ParamID_Str = a_API_SetProperty.ParamDesTable(get_DID_Str, "ID", hostActivity);
            ParamVaule = a_API_SetProperty.ParamValue(get_DID_Str, ParamID_Str);
            // mData is built before setAdapter because the adapter's getCount reads its size as
            // soon as it is attached.
            mData = getData(ParamDesc, ParamVaule);
            adapter = new MyAdapter(hostActivity);
            listView = (ListView) rootView.findViewById(R.id.Param_dataList);
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            Device_cursor.close();
        }
    }

    /**
     * Runs only when the lock has parameter "20" or "21". It stores the entered SSID and password
     * as text and as getBytes() output in the platform default charset, each with ParamSync "1".
     * It sets the mode parameter, raises the sync globals for this DID and starts an auto scan.
     */
    private void Prepare_Send() {
        API_DBHelper helper = API_DBHelper.getInstance(hostActivity);
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT * FROM tbModalParam where DID_Str=? and (ParamID_Str= '20' or ParamID_Str= '21')";

        Cursor Param_cursor = W_db.rawQuery(selectQuery,
                new String[]{get_DID_Str});
        if (Param_cursor.getCount() > 0) {
            ContentValues data_client = new ContentValues();
            String SSID = ssid_cont.getText().toString();
            byte[] SSIS_byte = SSID.getBytes();
            data_client.put("Value", SSIS_byte);
            data_client.put("Value_Str", SSID);
            data_client.put("ParamSync", "1");
            W_db.update("tbModalParam", data_client,
                    "ParamID_Str= '20' and DID_Str= ?",
                    new String[]{get_DID_Str});
            ContentValues data_client1 = new ContentValues();
            String PassWord = pass_cont.getText().toString();
            byte[] PassWord_byte = PassWord.getBytes();
            data_client1.put("Value", PassWord_byte);
            data_client1.put("Value_Str", PassWord);
            data_client1.put("ParamSync", "1");
            W_db.update("tbModalParam", data_client1,
                    "ParamID_Str= '21' and DID_Str= ?",
                    new String[]{get_DID_Str});

            // Wifi modes set parameter "07" to "01" and pending, and clear the pending flag on
            // "0b". Gateway modes do the reverse. Any other mode leaves both untouched.
            if (Mode.equals("Wifi") || Mode.equals("Wifi_fromMain")) {
                ContentValues data_client2 = new ContentValues();
                data_client2.put("Value", new byte[]{01});
                data_client2.put("Value_Str", "01");
                data_client2.put("ParamSync", "1");
                Infos.singleton().W_db_Open("Update", "ParamID_Str= '07' and DID_Str= ?",
                        new String[]{get_DID_Str}, hostActivity, false, data_client2, "tbModalParam");
                ContentValues data_client3 = new ContentValues();
                data_client3.put("ParamSync", "0");
                Infos.singleton().W_db_Open("Update", "ParamID_Str= '0b' and DID_Str= ?",
                        new String[]{get_DID_Str}, hostActivity, false, data_client3, "tbModalParam");
            } else if (Mode.equals("Gateway") || Mode.equals("Gateway_fromMain")) {
                ContentValues data_client2 = new ContentValues();
                data_client2.put("Value", new byte[]{01});
                data_client2.put("Value_Str", "01");
                data_client2.put("ParamSync", "1");
                Infos.singleton().W_db_Open("Update", "ParamID_Str= '0b' and DID_Str= ?",
                        new String[]{get_DID_Str}, hostActivity, false, data_client2, "tbModalParam");
                ContentValues data_client3 = new ContentValues();
                data_client3.put("ParamSync", "0");
                Infos.singleton().W_db_Open("Update", "ParamID_Str= '07' and DID_Str= ?",
                        new String[]{get_DID_Str}, hostActivity, false, data_client3, "tbModalParam");
            }

            // These globals tell the scan that follows to run a Wi-Fi sync for this DID.
            GlobalVar.ble_Comm = "Sync_Wifi";
            ClearGlobal_Var clearglobal_Obj = new ClearGlobal_Var();
            GlobalVar.ManualLock = true;
            GlobalVar.OpenLock_DID = get_DID_Str;
            // API level 21 and above uses AutoScan_21; older releases use AutoScan.
            if (Build.VERSION.SDK_INT >= 21) {
                new AutoScan_21(true);
            } else {
                new AutoScan(true);
            }
        }
        Param_cursor.close();
    }

    /**
     * Queues a ScheduleChannel request and starts PendingRequestService. Enabling sends
     * AccessRight.Std_AccessData. Disabling sends 16 bytes that are all zero except index 1, which
     * is 1. The Access_byte argument is not read.
     */
    private void SendWifi_ChannelMode(boolean Enable, byte[] Access_byte) {
        if (Enable) {
            password_class newPassword = new password_class();
            newPassword.Access_Data = AccessRight.Std_AccessData;
            comm_request.Wifi_Comm(get_DID_Str, null, "ScheduleChannel", 0, 0, newPassword, MyApp.mContext);
            PendingRequestService.start(MyApp.mContext);
        } else {
            byte[] DenialAccess = new byte[16];
            DenialAccess[1] = 1;
            password_class newPassword = new password_class();
            newPassword.Access_Data = DenialAccess;
            comm_request.Wifi_Comm(get_DID_Str, null, "ScheduleChannel", 0, 0, newPassword, MyApp.mContext);
            PendingRequestService.start(MyApp.mContext);
        }
    }

    ///////////////////Property_gateway////////////////////////
    private final static String API_KEY = "YOUR_BLINKUP_API_KEY";
    private static BlinkupController blinkup;

    /**
     * Clears the stored plan ID and token before asking BlinkupController for new ones, so an
     * older pair is not kept once a new request starts. Without Wi-Fi it shows the
     * connection-failed message instead.
     */
    private void getToken() {
        if (Check_Wifi.isWifiConnected(MyApp.mContext)) {
            ClearToken();
            blinkup = BlinkupController.getInstance();
            blinkup.acquireSetupToken(hostActivity, API_KEY, AcquireCallback);
        } else {
            new MyHandler(hostActivity, null, "", "");
            QuaretorMain_1.mMsg = MyHandler.getInstance();
            MyHandler.ShowMsg(
                    hostActivity.getString(R.string.connection_failed),
                    hostActivity.getString(R.string.check_network_availability),
                    hostActivity.getString(R.string.cancel), true, hostActivity);
        }
    }

    /**
     * Empties parameters "26" and "27", both value bytes and string. Their ParamSync flags are
     * left as they are.
     */
    private void ClearToken() {
        ContentValues data_device = new ContentValues();
        data_device.put("Value", new byte[0]);
        data_device.put("Value_Str", "");
        Infos.singleton().W_db_Open(
                "Update",
                "DID_Str=? and ParamID_Str=?",
                new String[]{get_DID_Str, "26"}, MyApp.mContext, false,
                data_device, "tbModalParam");
        data_device.clear();
        data_device.put("Value", new byte[0]);
        data_device.put("Value_Str", "");
        Infos.singleton().W_db_Open(
                "Update",
                "DID_Str=? and ParamID_Str=?",
                new String[]{get_DID_Str, "27"}, MyApp.mContext, false,
                data_device, "tbModalParam");
    }

    /**
     * Shows a server error message as a short toast.
     */
    private BlinkupController.ServerErrorHandler errorHandler = new BlinkupController.ServerErrorHandler() {
        @Override
        public void onError(String errorMsg) {
            // If the server returned an error during the provisioning token
            // strategy, you will find an error message here.
            Toast.makeText(hostActivity, errorMsg, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * On success it stores the plan ID in "26" and the token in "27", each as hex-decoded bytes
     * and the raw string with ParamSync "1". It then runs Prepare_Send only if the sync button
     * started the request. onError does nothing, so IsSent stays true until a later success.
     */
    private BlinkupController.TokenAcquireCallback AcquireCallback = new BlinkupController.TokenAcquireCallback() {
        @Override
        public void onSuccess(String He_PlanID, String He_Token) {
            String planID = He_PlanID;
            String token = He_Token;
            byte[] planID_byte = String_Byte.HextoByteArray(planID);
            byte[] token_byte = String_Byte.HextoByteArray(token);
            ContentValues data_device = new ContentValues();
            data_device.put("Value", planID_byte);
            data_device.put("Value_Str", planID);
            data_device.put("ParamSync", "1");
            Infos.singleton().W_db_Open(
                    "Update",
                    "DID_Str=? and ParamID_Str=?",
                    new String[]{get_DID_Str, "26"}, MyApp.mContext,
                    false, data_device, "tbModalParam");
            ContentValues data_device1 = new ContentValues();
            data_device1.put("Value", token_byte);
            data_device1.put("Value_Str", token);
            data_device1.put("ParamSync", "1");
            Infos.singleton().W_db_Open(
                    "Update",
                    "DID_Str=? and ParamID_Str=?",
                    new String[]{get_DID_Str, "27"}, MyApp.mContext,
                    false, data_device1, "tbModalParam");
            if (IsSent) {
                Prepare_Send();
            }
            IsSent = false;
        }

        @Override
        public void onError(String errorMsg) {
        }
    };

    /**
     * Reads claimed_at (with "Z" replaced by "+0:00"), agent_url and a trimmed impee_id from the
     * result. The values stay local. JSON and parse exceptions are passed to onError, which, like
     * onTimeout, does nothing.
     */
    private BlinkupController.TokenStatusCallback callback = new BlinkupController.TokenStatusCallback() {
        @Override
        public void onSuccess(JSONObject doneResult) {
            try {
                String timestamp = doneResult.getString("claimed_at");
                timestamp = timestamp.replace("Z", "+0:00");
                String agentUrl = doneResult.getString("agent_url");
                String impeeId = doneResult.getString("impee_id");
                if (!(impeeId == null))
                    impeeId = impeeId.trim();
            } catch (JSONException e) {
                this.onError(e.getMessage());
            } catch (ParseException e) {
                this.onError(e.getMessage());
            }
        }

        @Override
        public void onError(String errorMsg) {
        }

        @Override
        public void onTimeout() {
        }
    };

    /**
     * Holds the child views of one param_list_item row so that recycled rows skip repeated
     * findViewById calls. The sync text view is wrapped in a BadgeView.
     */
    private class ViewHolder {
        View listItemBG;
        CheckedTextView mainButton;
        TextView sync_indicate;
        ImageView sync_icon;
        TextView tv_ParamTitle;
        ImageView cbImg;
        BadgeView tv_sync;

        public ViewHolder(View v) {
            this.listItemBG = v.findViewById(R.id.listItemBG);
            this.mainButton = (CheckedTextView) v.findViewById(R.id.mainButton);
            sync_indicate = (TextView) v.findViewById(R.id.sync_indicate);
            sync_icon = (ImageView) v.findViewById(R.id.img_icon_sync);
            tv_ParamTitle = (TextView) v.findViewById(R.id.tv_ParamTitle);
            cbImg = (ImageView) v.findViewById(R.id.cbImg);
            tv_sync = new BadgeView(v.getContext(), (TextView) v.findViewById(R.id.tv_sync));
        }
    }

    /**
     * List adapter over mData. Rows are read by position from mData and from the outer ParamVaule
     * and Original_Sync lists, so all three must be the same length.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private int selectedItem;

        public MyAdapter(Context mContext) {
            this.mInflater = LayoutInflater.from(mContext);
            this.mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Sets the outer row text colour from resources when the adapter is created.
            BODY_TEXT_COLOR = mContext.getResources().getColor(
                    R.color.table_content_text_color);
        }

        public int getCount() {
            mData.size();
            return mData.size();
        }

        /**
         * Returns null for items and 0 for IDs. Rows are bound by position in getView, not through
         * these.
         */
        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public void setSelectedItem(int selectedItem) {
            this.selectedItem = selectedItem;
        }

        /**
         * Reuses the holder stored in the view's tag when a row is recycled. It re-attaches the
         * shared click listener and resets padding and margins. The title turns red when
         * Original_Sync is "1". The checkbox drawable is read from the map key that matches the
         * value: "01" reads c_ckButton and "00" reads n_ckButton. Other values leave the
         * background unchanged.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = this.mInflater.inflate(R.layout.param_list_item, parent, false);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.mainButton.setOnClickListener(itemClicked);
            if (getCount() == position + 1) {
                vh.listItemBG.setBackgroundResource(R.drawable.list_body_bg);
                vh.mainButton.setBackgroundResource(R.drawable.list_btn_bg);
            } else {
                vh.listItemBG.setBackgroundResource(R.drawable.list_body_bg);
                vh.mainButton.setBackgroundResource(R.drawable.list_btn_bg);
            }
            vh.listItemBG.setPadding(0, 0, 0, 0);
            RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) vh.listItemBG
                    .getLayoutParams();
            lps.setMargins(0, 0, 0, 0);
            vh.listItemBG.setLayoutParams(lps);
            vh.mainButton.setTextColor(BODY_TEXT_COLOR);
            vh.mainButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            vh.mainButton.setEnabled(true);
            vh.mainButton.setPadding(marginSize, paddingTop, marginSize,
                    paddingTop);
            // The title comes from the map built by getData, so mData must be rebuilt after
            // ParamDesc changes.
            vh.tv_ParamTitle.setText(mData.get(position).get("title").toString());
            if (Original_Sync.get(position).equals("1")) {
                vh.tv_ParamTitle.setTextColor(Color.RED);
            } else {
                vh.tv_ParamTitle.setTextColor(Color.BLACK);
            }
            if (ParamVaule.get(position).equals("01")) {
                vh.cbImg.setBackgroundResource(((Integer) mData.get(position).get("c_ckButton")));
            } else if (ParamVaule.get(position).equals("00")) {
                vh.cbImg.setBackgroundResource(((Integer) mData.get(position).get("n_ckButton")));
            }
            String s = ParamID_Str.get(position);
            String s1 = ParamVaule.get(position);
            return convertView;
        }
    }

    /**
     * Colours the seven day labels from the first WeekMark string: character i drives day i,
     * Monday through Sunday. The string needs at least seven characters. Example: "1000001"
     * highlights Monday and Sunday. SetValue is not read.
     */
    private void SetWeek(boolean SetValue) {
        for (int i = 0; i < 7; i++) {
            switch (i) {
                case 0:
                    SetWeekView(tv_mon, AR_Data.WeekMark.get(0).substring(i, i + 1), SetValue);
                    break;
                case 1:
                    SetWeekView(tv_tue, AR_Data.WeekMark.get(0).substring(i, i + 1), SetValue);
                    break;
                case 2:
                    SetWeekView(tv_wed, AR_Data.WeekMark.get(0).substring(i, i + 1), SetValue);
                    break;
                case 3:
                    SetWeekView(tv_thu, AR_Data.WeekMark.get(0).substring(i, i + 1), SetValue);
                    break;
                case 4:
                    SetWeekView(tv_fri, AR_Data.WeekMark.get(0).substring(i, i + 1), SetValue);
                    break;
                case 5:
                    SetWeekView(tv_sat, AR_Data.WeekMark.get(0).substring(i, i + 1), SetValue);
                    break;
                case 6:
                    SetWeekView(tv_sun, AR_Data.WeekMark.get(0).substring(i, i + 1), SetValue);
                    break;
            }
        }
    }

    /**
     * A "1" paints the day white on blue. Any other character paints it black on white.
     */
    private void SetWeekView(TextView inputView, String Value, boolean SetValue) {
        if (Value.equals("1")) {
            inputView.setTextColor(Color.WHITE);
            inputView.setBackgroundColor(Color.BLUE);
        } else {
            inputView.setTextColor(Color.BLACK);
            inputView.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Reads parameters "0d" and "0f" into OtherParamValue in cursor order; an empty "0d" value is
     * replaced by "03". The first entry is decoded into ClientCheck_Value and shown on the three
     * client checkboxes. At least one row must exist, or get(0) throws. Example: an empty "0d"
     * gives "03", which decodes to byte 3.
     */
    private void getParamValue() {
        OtherParamValue.clear();
        String selectQuery = "SELECT ParamID_Str, Value_Str, Value FROM tbModalParam where DID_Str=? and (ParamID_Str= ? or ParamID_Str= ?)";
        Cursor Param_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{get_DID_Str, "0d", "0f"}, MyApp.mContext, true, null, "");
        Param_cursor.moveToFirst();
        for (int i = 0; i < Param_cursor.getCount(); i++) {
            String getValue = Param_cursor.getString(1);
            if (Param_cursor.getString(0).equals("0d")) {
                if (Param_cursor.getString(1).equals("")) {
                    getValue = "03";
                }
            }
            OtherParamValue.add(getValue);
            Param_cursor.moveToNext();
        }
        Param_cursor.close();
        ClientCheck_Value = String_Byte.HextoByteArray(OtherParamValue.get(0));
        Parameter_Setting ClientSet = new Parameter_Setting();
        ClientSet.onShow(cbImg_card, cbImg_code, cbImg_netcode, ClientCheck_Value[0]);
    }
}
