/*
 * Reads and writes per-device parameters in tbModalParam through Infos.singleton().W_db_Open and
 * reflects them in views. Values are keyed by DID_Str plus ParamID_Str. ParamSync marks rows whose
 * value has changed, and those rows are shown with red text. SetParamValue asks for confirmation,
 * then writes the value, updates the colour and image, and starts a Wi-Fi sync.
 */
package quaretor.param;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import quaretor.wifi.comm.Wifi_Sync;

import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;

public class GetParam {

    /**
     * Returns Value_Str, the second selected column, from the first matching row, or "" when no
     * row matches.
     */
    public String GetValue(String DID_Str, String ParamID_Str) {
        String getValue = "";
        String selectQuery = "SELECT ParamID_Str, Value_Str, Value FROM tbModalParam where DID_Str=? and ParamID_Str= ?";
        Cursor Param_cursor = null;
        Param_cursor = Infos
                .singleton()
                .W_db_Open("Run", selectQuery,
                        new String[]{DID_Str, ParamID_Str}, MyApp.mContext, true, null, "");


        // Positioning on the first row is required before getString; the count check keeps an
        // empty cursor from being read.
        Param_cursor.moveToFirst();
        if (Param_cursor.getCount() > 0) {
            getValue = Param_cursor.getString(1);
        }
        Param_cursor.close();
        return getValue;
    }

    /**
     * True only when ParamSync is exactly "1"; a "2", a null value or a missing row all give
     * false.
     */
    public boolean IsSync(String DID_Str, String ParamID_Str) {
        boolean getValue = false;
        String selectQuery = "SELECT ParamSync FROM tbModalParam where DID_Str=? and ParamID_Str= ?";
        Cursor Param_cursor = null;
        Param_cursor = Infos
                .singleton()
                .W_db_Open("Run", selectQuery,
                        new String[]{DID_Str, ParamID_Str}, MyApp.mContext, true, null, "");


        Param_cursor.moveToFirst();
        if (Param_cursor.getCount() > 0) {
            if (null != Param_cursor.getString(0)) {
                getValue = Param_cursor.getString(0).equals("1");
            }
        }
        Param_cursor.close();
        return getValue;
    }

    /**
     * A non-empty InputSetValue overrides the stored value. For example, stored "01" with
     * InputSetValue "" shows the checked image, while InputSetValue "00" shows the unchecked one.
     * InputSetValue must not be null, because equals is called on it.
     */
    public String ShowParamStatus(String DID_Str, String ParamID_Str,
                                  ImageView InputImg, String InputSetValue) {
        String nowValue = GetValue(DID_Str, ParamID_Str);

        if (!InputSetValue.equals("")) {
            nowValue = InputSetValue;
        }

        if (nowValue.equals("01")) {
            InputImg.setImageResource(R.drawable.check_button_c);
        } else {
            InputImg.setImageResource(R.drawable.check_button_n);
        }
        return nowValue;
    }

    public void ShowPropertyUI() {
    }

    public void SetParamValue(String DID_Str, String ParamID_Str, String Value_Str, byte[] Value, FragmentActivity passActivity,
                              TextView InputView, ImageView InputImage) {
        // Final copies let the anonymous dialog listener capture these parameters.
        final String DID_Str_param = DID_Str;
        final String ParamID_Str_param = ParamID_Str;
        final String Value_Str_param = Value_Str;
        final byte[] Value_param = Value;
        final TextView InputView_param = InputView;
        final ImageView InputImage_param = InputImage;
        a_CustomDialog dlg = new a_CustomDialog(passActivity);
        dlg.show();
        dlg.setTitleText(R.string.warning);
        dlg.setMessageText(R.string.ChangeParam);
        dlg.setPositiveButton(R.string.yes,
                new a_CustomDialog.onPositiveClickListener() {
                    @Override
                    public void onClick(boolean NoParam) {
                        ContentValues data = new ContentValues();
                        data.put("Value", Value_param);
                        data.put("Value_Str", Value_Str_param);
                        // Marking the row with ParamSync "1" makes IsSync return true and
                        // SetParamColor paint it red until the column changes again.
                        data.put("ParamSync", "1");
                        Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= ?", new String[]{DID_Str_param, ParamID_Str_param},
                                MyApp.mContext, false, data, "tbModalParam");
                        // SetAnyway is true, so the text turns red even before the query result is
                        // considered.
                        SetParamColor(DID_Str_param, ParamID_Str_param, InputView_param, true);
                        if (InputImage_param != null) {
                            // Passes the new Value_Str directly, so the image reflects the chosen
                            // value rather than a fresh database read.
                            ShowParamStatus(DID_Str_param, ParamID_Str_param, InputImage_param, Value_Str_param);
                        }
                        Wifi_Sync Wifi_Obj = new Wifi_Sync();
                        // An empty second argument is passed, so the sync is requested for the
                        // whole device identified by DID_Str.
                        Wifi_Obj.Wifi_SyncParam(DID_Str_param, "", MyApp.mContext);
                    }
                }, true, R.string.cancel);
    }

    /**
     * Paints the text red when the row's ParamSync is '1' or '2' and black otherwise; only
     * getCount is used, so the cursor never needs positioning.
     */
    public void SetParamColor(String DID_Str, String ParamID_Str, TextView InputView, boolean SetAnyway) {
        String selectQuery = "SELECT ParamSync FROM tbModalParam where DID_Str=? and ParamID_Str= ? and (ParamSync= '1' or ParamSync= '2')";
        Cursor Param_cursor = null;
        Param_cursor = Infos
                .singleton()
                .W_db_Open("Run", selectQuery,
                        new String[]{DID_Str, ParamID_Str}, MyApp.mContext, true, null, "");

        if (Param_cursor.getCount() > 0) {
            InputView.setTextColor(Color.RED);
        } else {
            InputView.setTextColor(Color.BLACK);
        }

        // Applied after the query, so a true SetAnyway always wins over the black result.
        if (SetAnyway) {
            InputView.setTextColor(Color.RED);
        }
        Param_cursor.close();
    }

}
