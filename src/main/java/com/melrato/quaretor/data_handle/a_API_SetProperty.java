/*
 * Builds and reads the framed messages that send a device's stored parameters and ask a device for
 * its current ones, using a local tbModalParam table keyed by DID_Str. SetProperty packs rows
 * flagged ParamSync '1' or '2' as a count, then ID, length and value for each row, under header
 * bytes 5 and 11. GetProperty packs the ID list from ParamIDTable under header bytes 5 and 7. Both
 * return the bare frame when IsNFC is true; otherwise they wrap it, send it through
 * IdoDep_Access.TransceiveTag and return the reply. The matching *_Result methods then clear the
 * sync flags or parse the reply by ID position and write it back. Model lookups take the first
 * four characters of DID_Str and fall back to the "0000" entry.
 */
package com.melrato.quaretor.data_handle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.wifi.comm.ParamList;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.Spliter_List;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class a_API_SetProperty {
    /**
     * Parameter IDs that WriteProperty_DB will store; a reply value whose ID is not listed here is
     * parsed but never written. Its 49 entries line up by index with Std_ParamID_Str and
     * Std_ParamDesc.
     */
    public static byte[] Std_ParamID = {
            0, 2,
            3, 4, 5, 6, 7, 8, 9, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f,
            0x10, 0x11, 0x12, 0x18, 0x19, 0x20, 0x21, 0x22,
            0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a,
            0x2b, 0x2c, 0x2d, 0x30, 0x31, 0x32, 0x33, 0x34,
            0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x3b, 0x3d,
            0x3c, (byte) 0x80
    };
    /**
     * Hex text of Std_ParamID in the same order; ParamDesTable matches the model's ID tokens
     * against these strings to find the index into Std_ParamDesc.
     */
    public static String[] Std_ParamID_Str = {
            "00", "02",
            "03", "04", "05", "06", "07", "08", "09", "0a", "0b", "0c", "0d", "0e", "0f",
            "10", "11", "12", "18", "19", "20", "21", "22",
            "23", "24", "25", "26", "27", "28", "29", "2a",
            "2b", "2c", "2d", "30", "31", "32", "33", "34",
            "35", "36", "37", "38", "39", "3a", "3b", "3d",
            "3c", "80"
    };
    /**
     * String resource IDs parallel to Std_ParamID_Str; a 0 entry makes ParamDesTable leave that ID
     * out of its result.
     */
    public static Integer[] Std_ParamDesc = {
            R.string.Param0_Mute, R.string.Param2_NoDisturb, R.string.Param3_ChannelMode, R.string.Param4_DoubleAuth, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0,0,
            R.string.Param11_TouchNoPrefix, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * IDs that ParamIDTable appends after every model's own list, so each GetProperty request also
     * asks for them. They are written in decimal, so 18 is 0x12 and 24 is 0x18. There are 38 of
     * them.
     */
    private static byte[] Fix_ParamByte = {5,6,12,13,14,15,18,24,25,
            32,33,34,35,36,37,40,41,
            42,43,44,45,46,47,48,49,
            50,51,52,53,54,55,56,57,
            58,59,61,60,(byte)0x80
    };
    /**
     * IDs for which InsertParam guarantees a row per device; paired by index with
     * SetPropertyParam_Desc, and both arrays hold 48 entries.
     */
    private static String[] SetPropertyParam = {
            "00","02",
            "03","04","05","06","07","08",
            "0a","0b","0c","0d","0e","0f",
            "10","11","12","20","21","22","23",
            "24","25","26","27","28","29",
            "2a","2b","2c","2d","2e","2f",
            "30","31","32","33","34","35",
            "36","37","38","39","3a","3b",
            "3d","3c","80"
    };
    private static String[] SetPropertyParam_Desc = {
            "Mute","No Disturb Mode","Channel Mode","Double Auth","Time zone",
            "NetCode","WIFI pairing","Wifi test",
            "Relock delay","gateway pairing","Lock settings",
            "Feature selection","Gateway enable","Day lockout",
            "code length","Touch Ignore Prefix","Wifi Enable","SSID","Wifi Pass",
            "WIFI RSSI","WIFI module status","Wifi Enable","Channel mode schedule",
            "SiteID","Token","Keypad","Master code",
            "Sub-master Code","Delete sub-master","Emergency","Block Netcode",
            "protocol_ver","GuestPrefix","Locking status","Lockdown",
            "ClearGuest","Set Daylight","Delete Gateway","Activate Gateway RSSI",
            "Gateway BLE RSSI","Gateway Model name","Imp code version",
            "Imp device ID","Imp MAC address","Gateway FW version",
            "APP_MAC_Key","Gateway AddMode","FW"
    };
    /**
     * Returns the bare frame when IsNFC is true, otherwise the device reply; returns null if any
     * step throws.
     */
    public static byte[] SetProperty(String DID_Str,Context mContext,boolean IsNFC){
        byte[] DataByte,NDEF_precode,combine,combineCode,ndef_data,data_lenCode,Temp_SN_Code,GetData = null;
        Temp_SN_Code = new byte[1]; Temp_SN_Code[0] = (byte) 0x03;

        byte[] timeZone = {1,2};
        ContentValues data_param = new ContentValues();
        Cursor Param_cursor;
        try {
            // Only rows still waiting to be sent are read, so a device with nothing pending gets a
            // frame holding just a zero count.
            String selectQuery = "SELECT * FROM tbModalParam where DID_Str=? and (ParamSync='1' or ParamSync='2')";
            Param_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str}, mContext, true, null, "");
            int temp_byte_len = 0;
            Param_cursor.moveToFirst();
            // First pass: sums the stored value lengths (column 7) so the buffer can be sized
            // before anything is copied.
            for (int i = 0; i < Param_cursor.getCount(); i++) {
                if (Param_cursor.getBlob(7) != null) {
                    byte[] temp_value = Param_cursor.getBlob(7);
                    String num_str = Param_cursor.getString(5);
                    temp_byte_len = temp_byte_len + Param_cursor.getBlob(7).length;
                    Param_cursor.moveToNext();
                }
            }
            // One count byte, plus an ID byte and a length byte per row, plus all value bytes. Two
            // rows with 1- and 4-byte values give 2*2 + 1 + 5 = 10. The 3 added to data_Len is the
            // header built later.
            int settingLen = Param_cursor.getCount() * 2 + 1 + temp_byte_len;
            int data_Len = settingLen + 3;

            int len_change = 0;
            NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
            DataByte = new byte[settingLen];
            // toByteArray()[0] equals the count only for 0 to 127; at 128 it returns {0x00, 0x80},
            // so this byte would be 0.
            DataByte[0] = BigInteger.valueOf(Param_cursor.getCount()).toByteArray()[0];
            Param_cursor.moveToFirst();

            // Each row starts at 1 + 2*i plus the bytes of earlier values. With a first row {ID
            // 03, value 01}, bytes 1 to 3 are 03, 01, 01 and the second row starts at byte 4.
            for (int i = 0; i < Param_cursor.getCount(); i++) {
                byte[] temp_ID = Param_cursor.getBlob(4);
                DataByte[i * 2 + len_change + 1] = Param_cursor.getBlob(4)[0];
                // The length byte holds the low byte of the value length, and all value bytes
                // are copied.
                int param_len = Param_cursor.getBlob(7).length;
                DataByte[i * 2 + len_change + 2] = (byte) param_len;
                for (int j = 0; j < param_len; j++) {
                    DataByte[i * 2 + len_change + j + 3] = Param_cursor.getBlob(7)[j];
                }
                len_change = len_change + param_len;
                Param_cursor.moveToNext();
            }
            // The header's own length byte counts only the payload, not the 3 header bytes added
            // for the precode.
            data_Len = settingLen;

            // Tag code
            combineCode = new byte[3];
            combineCode[0] = 5;
            combineCode[1] = 11;
            // The cast keeps only the low 8 bits of the payload length.
            combineCode[2] = (byte) data_Len;

            ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte); // Type, Data
            // The MIME precode goes outermost; its length already includes the 3-byte header.
            combine = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);

            // With IsNFC the caller gets the unsent frame and does the writing itself.
            if (IsNFC)
                return combine;

            byte[] bytes_data = combine;
            // Otherwise the frame is wrapped and exchanged in one call, and the raw reply is
            // returned for SetProperty_Result.
            byte[] GetData_patch = IdoDep_Access.Wrap_NDEF(bytes_data);
            DataByte = new byte[2];
            DataByte[0] = (byte) 0x90;
            GetData_patch = IdoDep_Access.TransceiveTag(GetData_patch);

            return GetData_patch;

        } catch (Exception e) {
            // Any failure records "ComError" only when ErrorStatus holds no earlier status, so the
            // first error is kept; GetData is still null here.
            if (GlobalVar.ErrorStatus.equals("")) GlobalVar.ErrorStatus = "ComError";

        }
        return GetData;
    }

    /**
     * Ignores the reply contents and treats the send as done for the device.
     */
    public static void SetProperty_Result(byte[] GetData,String DID_Str,Context mContext){
        ContentValues data_param = new ContentValues();
        byte[] timeZone = {1,2};

        Cursor Param_cursor = Infos.singleton().W_db_Open("Run","SELECT * FROM tbModalParam where DID_Str=?",new String[]{DID_Str},mContext,true,null,"");
        Param_cursor.moveToFirst();

        data_param.put("ParamSync","0");
        // Resets ParamSync to '0' on every row of the device, not only on the rows just sent, so a
        // later SetProperty sends nothing until rows are flagged again.
        Infos.singleton().W_db_Open("Update","DID_Str=? ",new String[]{DID_Str},mContext,false,data_param,"tbModalParam");
        Param_cursor = Infos.singleton().W_db_Open("Run","SELECT * FROM tbModalParam where DID_Str=? and ParamID_Str= '03'",new String[]{DID_Str},mContext,true,null,"");
        Param_cursor.moveToFirst();
        Param_cursor.close();
        file_stream.writeText_continue("Info","Input.txt",", SetProperty: W_db close\n",true);
    }

    /**
     * Asks the device for one value per ID, in the order ParamIDTable gives; ParseProperty depends
     * on that same order.
     */
    public static byte[] GetProperty(String DID_Str,boolean IsGetFromDevice,String GetType, Context mContext,boolean IsNFC)  {
        byte[] GetData,NDEF_precode,DataByte,ndef_data,data_lenCode,combine,combineCode;
        try {
            // The context argument is passed as null; ParamIDTable does not read it.
            byte[] TempPramID = ParamIDTable(DID_Str,null);
            byte[] ParamID = new byte[TempPramID.length];
            for(int i = 0;i<TempPramID.length;i++){
                ParamID[i] = TempPramID[i];
            }
            // IDs plus one count byte plus 3 header bytes. A model listing 5 IDs gives 5 + 38
            // fixed = 43 IDs, a 44-byte payload and data_Len 47.
            int data_Len = ParamID.length+1+3;
            NDEF_precode = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
            // Tag code
            DataByte = new byte[ParamID.length+1];
            DataByte[0] = (byte)ParamID.length;
            for(int i = 0 ;i<ParamID.length;i++){
                DataByte[i+1] = ParamID[i];
            }
            // As in SetProperty, [0] equals the length only for payloads up to 127 bytes.
            data_lenCode = BigInteger.valueOf(ParamID.length+1).toByteArray();
            combineCode = new byte[3];
            combineCode[0] = 5;
            // Header byte 7 here, against 11 in SetProperty, separates a read request from a write
            // request.
            combineCode[1] = 7;
            combineCode[2] = data_lenCode[0];
            ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte); // Type, Data
            combine = IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);

            if (IsNFC)
                return combine;

            byte[] bytes_data = combine;
            byte[] GetData_patch = IdoDep_Access.Wrap_NDEF(bytes_data);
            DataByte = new byte[2];
            DataByte[0] = (byte) 0x90;
            GetData_patch = IdoDep_Access.TransceiveTag(GetData_patch);
            GetData = GetData_patch;
            return GetData_patch;

        } catch (Exception e) {
            // Same error rule as SetProperty: the first recorded status wins, and null is
            // returned.
            if (GlobalVar.ErrorStatus.equals("")) GlobalVar.ErrorStatus = "ComError";
            GetData = null;
        }
        return GetData;
    }

    /**
     * Rebuilds the same ID list as GetProperty so that reply values map to the IDs that were asked
     * for. ParseProperty also writes the values to tbModalParam before the scan below.
     */
    public static ArrayList<byte[]> GetProperty_Result(byte[] GetData,String DID_Str,boolean IsGetFromDevice,String GetType, Context mContext){
        byte[] TempPramID = ParamIDTable(DID_Str,null);
        byte[] ParamID = new byte[TempPramID.length];
        for(int i = 0;i<TempPramID.length;i++){
            ParamID[i] = TempPramID[i];
        }
        ArrayList<byte[]> ParamV_List = new ArrayList<byte[]>();
        ParamV_List = ParseProperty(GetData,ParamID,DID_Str,IsGetFromDevice);
        byte[] FWParam = {(byte) 0x80};
        byte[] TID_Param = {(byte) 25};

        String FW_Fer = "";
        ArrayList<byte[]> TID_qty = new ArrayList<>();
        // The list alternates one-byte ID arrays and value arrays, so the loop steps by 2 and the
        // value sits at i + 1.
        for(int i = 0 ;i<ParamV_List.size();i+=2){
            // For ID 0x80, copies at most 16 value bytes, stops at the first zero and trims the
            // result into a firmware string. The scan then ends, so pairs after 0x80 are not
            // checked for ID 25.
            if(ParamV_List.get(i)[0]==FWParam[0]){
                byte[] tempFW = new byte[16];
                for(int j = 0 ; j<ParamV_List.get(i+1).length && j<tempFW.length; j++){
                    if(ParamV_List.get(i+1)[j]!=0){
                        tempFW[j] = ParamV_List.get(i+1)[j];
                    }else
                        break;
                }
                FW_Fer = new String(tempFW).trim();
                break;
            }else{
                if(i+1<ParamV_List.size())
                    if(ParamV_List.get(i)[0]==TID_Param[0]) {
                        if (ParamV_List.get(i + 1)[0] != TID_Param[0]) {
                            byte[] temp_TID = new byte[4];
                            temp_TID[3] = ParamV_List.get(i + 1)[0];
                            TID_qty.add(temp_TID);
                        }
                    }
            }
        }

        if(!FW_Fer.equals("")){
            ContentValues data_db = new ContentValues();
            data_db.put("FW_Ver",FW_Fer);
            // The firmware text goes only to tbDeviceList rows of this device whose SN_Str is '00'
            // or '0000'.
            Infos.singleton().W_db_Open("Update","DID_Str=? and (SN_Str='00' or SN_Str='0000')",new String[]{DID_Str},mContext,false,data_db,"tbDeviceList");
        }
        file_stream.writeText_continue("Info","Input.txt",", GetProperty : W_db close\n",true);

        // Unless GetType is "TID_Left", the caller gets the full ID/value pair list instead of the
        // ID-25 list.
        if(!GetType.equals("TID_Left")) {
            TID_qty = ParamV_List;
        }
        return TID_qty;
    }


    /**
     * Index lookup falls back in three steps: "model,firmware" in Model_withFW, then the model
     * alone in ModelID, then "0000". DID_Str must have at least 4 characters or substring throws.
     */
    public static String ModalTypeTable(String DID_Str ,String returnType){
        String CustomerModal = DID_Str.substring(0,4);
        String NowFW = Infos.singleton(MyApp.mContext).getFW_Version(DID_Str);
        int Index = MyApp.getParam.Model_withFW.indexOf(CustomerModal+","+NowFW);
        if(Index<0){
            Index = MyApp.getParam.ModelID.indexOf(CustomerModal);
        }
        if(Index<0){
            Index = MyApp.getParam.ModelID.indexOf("0000");
        }

        // The model name is also stored in GlobalVar as a side effect of every call.
        GlobalVar.ModalID_Str = MyApp.getParam.ModelNM.get(Index);

        String WebSite = (MyApp.getParam.Mfg_web.get(Index));
        String ImageFileNM = CustomerModal+"_"+"00";
        ImageFileNM = "image_" + ImageFileNM + ".bin";
        // Any returnType other than "web" gives the image file name; a DID_Str starting "AB12"
        // yields "image_AB12_00.bin".
        if(!returnType.equals("web")) WebSite = ImageFileNM;
        return WebSite;
    }

    /**
     * Returns the stored value of each requested ID as hex, in request order. A null value becomes
     * "00", and an ID with no row adds nothing, so the result can be shorter than the request and
     * positions then shift.
     */
    public static List<String> ParamValue(String DID_Str,List<String> ParamID_Str){
        String selectQuery = "select * from tbModalParam where DID_Str=?";
        Cursor param_cursor = Infos.singleton().W_db_Open("Run",selectQuery,new String[]{DID_Str},MyApp.mContext,true,null,"");
        List<String> Param_Value = new ArrayList<>();
        if(ParamID_Str.size()>0 && param_cursor.getCount()>0){
            for(int j=0;j<ParamID_Str.size();j++){
                // The cursor is rewound for each requested ID, because every search ends at the
                // matching row.
                param_cursor.moveToFirst();
                for(int i=0;i<param_cursor.getCount();i++){
                    if(param_cursor.getString(5).equals(ParamID_Str.get(j))){
                        String tempValue = "";
                        if(param_cursor.getBlob(7)!=null){
                            tempValue = String_Byte.bytArrayToHex(param_cursor.getBlob(7));
                            Param_Value.add(tempValue);
                        }else{
                            Param_Value.add("00");
                        }
                        break;
                    }else{
                        param_cursor.moveToNext();
                    }
                }
            }
        }
        param_cursor.close();
        return Param_Value;
    }

    /**
     * Uses the same three-step index fallback as ModalTypeTable. It keeps only model IDs that
     * appear in Std_ParamID_Str and have a nonzero description resource.
     */
    public static List<String> ParamDesTable(String DID_Str, String ReturnType , Context mContext){
        String CustomerModal = DID_Str.substring(0,4);
        List<String> ParamDesc = new ArrayList<>();
        ArrayList<String> ParamIDStr = new ArrayList<>();

        String NowFW = Infos.singleton(mContext).getFW_Version(DID_Str);
        int Index = MyApp.getParam.Model_withFW.indexOf(CustomerModal+","+NowFW);
        if(Index<0){
            Index = MyApp.getParam.ModelID.indexOf(CustomerModal);
        }

        if(Index<0){
            Index = MyApp.getParam.ModelID.indexOf("0000");
        }

        ArrayList<String> nowStr = new ArrayList<>();
        nowStr = Spliter_List.Spliter_Text(MyApp.getParam.ParamID.get(Index),",");
        for(int i = 0; i<nowStr.size();i++) {
            String nowID = nowStr.get(i);
            for (int j = 0; j < Std_ParamID_Str.length; j++) {
                if(Std_ParamID_Str[j].equals(nowID)) {
                    Integer nowDesc = Std_ParamDesc[j];

                    if(nowDesc>0){
                        String nowDEsc_Str = mContext.getString(nowDesc);
                        ParamDesc.add(nowDEsc_Str);
                        ParamIDStr.add(nowID);
                    }
                    // Stops at the first match; model IDs absent from Std_ParamID_Str are dropped
                    // without a message.
                    break;
                }
            }
        }
        // The cast works because ParamDesc was created as an ArrayList. Any ReturnType other than
        // "ID" returns the descriptions, index-aligned with the IDs.
        if(!ReturnType.equals("ID")) ParamIDStr = (ArrayList<String>) ParamDesc;
        return ParamIDStr;
    }

    /**
     * Unlike ModalTypeTable and ParamDesTable, this lookup ignores firmware and tries ModelID,
     * then "0000". mContext is never read.
     */
    public static byte[] ParamIDTable(String DID_Str,Context mContext){
        String CustomerModal = DID_Str.substring(0,4);
        int Index = MyApp.getParam.ModelID.indexOf(CustomerModal);
        if(Index<0){
            Index = MyApp.getParam.ModelID.indexOf("0000");
        }
        ArrayList<String> nowStr = new ArrayList<>();
        nowStr = Spliter_List.Spliter_Text(MyApp.getParam.ParamID.get(Index),",");
        // Model IDs come first and Fix_ParamByte follows; an ID present in both lists appears
        // twice, and both positions are kept.
        byte[] temp_ID = new byte[nowStr.size() + Fix_ParamByte.length];
        for(int i = 0; i<nowStr.size();i++) {
            // Only the first byte of each hex token is used, so each token is expected to name a
            // one-byte ID.
            byte[] one_byte = String_Byte.HextoByteArray(nowStr.get(i));
            temp_ID[i] = one_byte[0];
        }
        byte[] FixByte = new byte[Fix_ParamByte.length];
        for(int i=0;i<Fix_ParamByte.length;i++){
            FixByte[i] = Fix_ParamByte[i];
        }
        for(int i=0;i<FixByte.length;i++){
            temp_ID[nowStr.size() + i] = FixByte[i];
        }

        byte[] ParamID = temp_ID;
        return ParamID;
    }

    public static ArrayList<byte[]> ParseProperty(byte[] InputData,byte[] ParamID,String DID_Str,boolean IsGetFromDevice){

        byte[] nowValue;
        byte[] nowParamID;
        int StartNO,nowLen,k,j;
        boolean start_value = false;
        boolean start_len = false;
        ArrayList<byte[]> ParamV_List = new ArrayList<byte[]>();

        StartNO = (GlobalVar.MimeType.length()+3)+ 4; // Data Start Position
        k = 0; nowLen = 0; nowValue = new byte[0];
        j = 0;  // 計算Value 位置
        if (InputData == null || ParamID == null || InputData.length < StartNO) return ParamV_List;
        // The byte just before the data start is the payload length. It is placed in the lowest
        // slot of a 4-byte array before conversion, and EndNO clamps it to the bytes actually
        // received.
        byte[] rev_total = new byte[4]; rev_total[3] = InputData[(GlobalVar.MimeType.length()+3)+3]; int total_len = (int)String_Byte.BytesToInt(rev_total);
        int EndNO = Math.min(StartNO + total_len, InputData.length);

        // Reads alternating length bytes and values and pairs each finished value with the next
        // ParamID entry by position. Payload {01, AA, 00, 02, BB, CC} with IDs {5, 6, 12} yields
        // (5,{AA}), (6,{00}) and (12,{BB,CC}).
        for(int i =StartNO; i<EndNO;i++){
            // Parsing stops once every requested ID has a value; any extra reply bytes are
            // ignored.
            if (k >= ParamID.length) break;
            start_value = true;
            if(i==StartNO || start_len){ // length byte of the next parameter
                nowLen = InputData[i] & 0xFF; nowValue = new byte[nowLen];
                start_len = false;
                start_value = false;
            }
            // A zero length still produces a pair, with a one-byte zero value, and the next byte
            // is read as a length.
            if(nowLen==0){
                j = 0;
                nowValue = new byte[1];
                nowParamID = new byte[1];
                nowParamID[0] = ((byte)ParamID[k]);
                ParamV_List.add(nowParamID); ParamV_List.add(nowValue); k++;start_len = true;
            }
            if(start_value&&j<nowLen){
                nowValue[j] = InputData[i];
                start_len = false;
                if(j==nowLen-1){
                    j=0;
                    nowParamID = new byte[1];
                    nowParamID[0] = ((byte)ParamID[k]); //ParamID 順序一定要對
                    ParamV_List.add(nowParamID); ParamV_List.add(nowValue); k++;
                    start_len = true;
                }else{
                    j++;
                }
            }
        }

        // Database errors are swallowed, so the parsed list is returned even when nothing was
        // stored.
        try {
            WriteProperty_DB(ParamV_List,DID_Str,IsGetFromDevice);
        } catch (Exception ex) {

        }
        return  ParamV_List;
    }


    /**
     * For each pair whose ID is in Std_ParamID, stores the raw bytes and a text form on the row
     * matching the device and hex ID. A device without that row is not updated, and InsertParam is
     * what creates rows.
     */
    private static void WriteProperty_DB(ArrayList<byte[]> ParamV_List,String DID_Str, boolean IsGetFromDevice){
        ContentValues data_device = new ContentValues();
        for(int i=0; i<ParamV_List.size()/2;i++) {
            for(int j=0; j<Std_ParamID.length;j++){
                if(ParamV_List.get(i*2)[0]==Std_ParamID[j]) {
                    byte[] nowParam = new byte[1];
                    nowParam[0] =Std_ParamID[j];
                    String Param_Str = String_Byte.bytArrayToHex(nowParam);
                    String Value_Str = "";
                    // These IDs store the first value byte converted to a decimal string.
                    if(Param_Str.equals("18")||Param_Str.equals("19")||Param_Str.equals("22")||Param_Str.equals("36")){
                        try{
                        byte[] convert_data = new byte[4];
                        convert_data[3] = ParamV_List.get(i*2+1)[0];
                        Value_Str = Integer.toString((int)String_Byte.BytesToInt(convert_data));
                        }catch(Exception ex){

                        }

                    }else if(Param_Str.equals("20")||Param_Str.equals("21")||Param_Str.equals("80")){
                        // These IDs are read as text with the platform default charset and
                        // trimmed.
                        Value_Str = new String( ParamV_List.get(i*2 +1)).trim();
                    }else if(Param_Str.equals("23")||Param_Str.equals("12")||Param_Str.equals("25")){
                        Value_Str = String_Byte.bytArrayToHex(ParamV_List.get(i*2+1));
                    } else
                        Value_Str = String_Byte.bytArrayToHex(ParamV_List.get(i*2+1));

                    // ID 21 is parsed but never written back, so its stored value stays as it was.
                    if(!Param_Str.equals("21")) {
                        // data_device is reused; each iteration overwrites both keys before the
                        // update.
                        data_device.put("Value", ParamV_List.get(i * 2 + 1));
                        data_device.put("Value_Str", Value_Str);
                        Infos.singleton().W_db_Open("Update", "DID_Str=? and ParamID_Str=?", new String[]{DID_Str, Param_Str}, MyApp.mContext, false, data_device, "tbModalParam");
                    }
                        break;
                }
            }
        }
    }

    /**
     * Reads the stored text (column 8) of the ID 20 and 21 rows: the first row returned becomes
     * the SSID and the second the password. The query has no ORDER BY, so this follows the order
     * the database returns.
     */
    public static ParamList.Wifi_List CheckWifi_Param(String DID_Str,Context mContext){
        ParamList.Wifi_List getWifi = new ParamList.Wifi_List();
        String selectQuery = "SELECT * FROM tbModalParam where DID_Str=? and (ParamID_Str= '20' or ParamID_Str= '21')";
        Cursor Param_cursor = Infos.singleton().W_db_Open("Run", selectQuery, new String[]{DID_Str}, mContext, true, null, "");
        Param_cursor.moveToFirst();
        if(Param_cursor.getCount()>0){
            if(Param_cursor.getBlob(7)!=null){
                String SSID = Param_cursor.getString(8);
                getWifi.SSID.add(SSID);
            }
            Param_cursor.moveToNext();
            if(Param_cursor.getBlob(7)!=null){
                String PassWord = Param_cursor.getString(8);
                getWifi.PassWord.add(PassWord);
            }
        }
        Param_cursor.close();

        // Runs after the read, so the rows exist for later writes even when the SSID and password
        // lists come back empty.
        InsertParam(DID_Str,mContext);
        return getWifi;
    }

    /**
     * Runs one query per SetPropertyParam entry, and for each ID missing for the device appends a
     * row holding its ID bytes, description and a null value. Existing rows are left unchanged, so
     * repeated calls add no duplicates.
     */
    public static void InsertParam(String DID_Str,Context mContext){
        for(int i=0;i<SetPropertyParam.length;i++){
            String SQL_Str = "select * from tbModalParam where ParamID_Str=? and DID_Str=?";
            Cursor Sel_cursor = Infos.singleton().W_db_Open("Run",SQL_Str,new String[]{SetPropertyParam[i], DID_Str},mContext,true,null,"");
            if(Sel_cursor.getCount()==0){
                byte[] tempID = String_Byte.HextoByteArray(SetPropertyParam[i]);
                String tempValue = String_Byte.bytArrayToHex(tempID);
                Infos.singleton().appendModalParam(DID_Str, tempID, SetPropertyParam_Desc[i], null, "", "" , "tbModalParam");

            }
            Sel_cursor.close();
        }
    }

}
