/*
 * Decodes raw BLE advertisement bytes into per-field byte arrays, filters by service ID, acts on
 * the Wi-Fi status the advertisement reports, and judges from two pairs of RSSI readings whether a
 * signal counts as coming from outside. AdvertiseData fills the shared static Advertise_Data. When
 * the embedded MAC matches the link address, it stores the raw bytes in ScanData and calls
 * CheckWifi, which reads WifiInfo back from that same static object, so CheckWifi depends on
 * AdvertiseData running first. Results leave through GlobalVar and MyApp fields, database updates,
 * broadcasts and numbered messages posted to QuaretorMain_1.mMsg.
 */
package com.melrato.quaretor;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class ParseAdvertise {

    /**
     * Each accepted AdvertiseData call assigns a new instance, so every list holds at most one
     * entry and CheckWifi reads whichever instance was assigned last.
     */
    private static Advertise_Str Advertise_Data = new Advertise_Str();
    public static Rssi_get Rssi_array = new Rssi_get();
    /**
     * Set only when the decoded MAC matches the link address; it keeps the caller's array
     * reference, not a copy.
     */
    public static byte[] ScanData = null;

    /**
     * The copy must run before the clear, or the pairing value would be lost.
     */
    private Runnable timerLockStatus = new Runnable() {
        @Override
        public void run() {
            GlobalVar.OpenLock_DID = GlobalVar.Pairing_DID;
            GlobalVar.Pairing_DID = "";
        }
    };

    //AA for forward, A for side
    public static final int THD_AA_HIT = -45;
    /**
     * Used by LDA_Result: an outside reading at or above THD_A1_HIT passes at once, the STAB
     * values cap the drop from first to second reading, and each SEG/DF pair sets the minimum gap
     * between outside and inside averages for one band.
     */
    public static final int THD_A1_HIT = -40;
    public static final int THD_AA_QIT = -95;
    public static final int THD_A1_QIT = -100;
    public static final int THD_AL_B = 0;
    public static final int THD_BB_QIT = -50;
    public static final int THD_B1_QIT = -50;
    public static final int THD_A_STAB = 12;
    public static final int THD_B_STAB = 10;
    public static final int THD_AA_SEG1 = -70;
    public static final int THD_DF_SEG1 = 5;
    public static final int THD_AA_SEG2 = -80;
    public static final int THD_DF_SEG2 = 4;
    public static final int THD_DF_SEG3 = 4;

    /**
     * Added to every reading in LDA_Result; at zero the raw values are compared.
     */
    public static final int OffSet_A = 0;
    public static final int OffSet_B = 0;

    /**
     * Each decoded field sits as a small byte array in its own list; the two MAC lists stay empty
     * when the MAC check fails.
     */
    public static class Advertise_Str {
        ArrayList<byte[]> ServiceUUID = new ArrayList<byte[]>();
        ArrayList<byte[]> LockStatus = new ArrayList<byte[]>();
        ArrayList<byte[]> ModelNM = new ArrayList<byte[]>();
        public ArrayList<byte[]> Capability = new ArrayList<byte[]>();
        ArrayList<byte[]> EndVer = new ArrayList<byte[]>();
        ArrayList<byte[]> StartVer = new ArrayList<byte[]>();
        public ArrayList<String> MacID = new ArrayList<String>();
        public ArrayList<String> MacID_Mask = new ArrayList<String>();
        public ArrayList<byte[]> WifiInfo = new ArrayList<byte[]>();
    }

    public static class Rssi_get {
        public ArrayList<Integer> Rssi_01 = new ArrayList<Integer>();
        public ArrayList<Integer> Rssi_02 = new ArrayList<Integer>();
        public ArrayList<String> ID_Type = new ArrayList<String>();
    }

    public static Advertise_Str AdvertiseData(byte[] inputData, String LinkAddr, String DID_Str, Context mContext, boolean DirectGo) {

        // DirectGo skips the BLE_Block and length checks, so the caller must then supply at least
        // 25 bytes or the indexing below throws.
        if (DirectGo || (!MyApp.BLE_Block && inputData.length >= 25 && LinkAddr.length() >= 17)) {
            Advertise_Data = new Advertise_Str();
            // Two-byte fields are stored higher index first, e.g. bytes 5=0xA0 and 6=0x88 give
            // {0x88, 0xA0}, the order Advertise_Service_filter tests; ModelNM alone keeps index
            // order.
            Advertise_Data.ServiceUUID.add(new byte[]{inputData[6], inputData[5]});
            Advertise_Data.WifiInfo.add(new byte[]{inputData[24]});
            Advertise_Data.LockStatus.add(new byte[]{inputData[23], inputData[22]});
            Advertise_Data.ModelNM.add(new byte[]{inputData[20], inputData[21]});
            Advertise_Data.Capability.add(new byte[]{inputData[19]});
            Advertise_Data.EndVer.add(new byte[]{inputData[18]});
            Advertise_Data.StartVer.add(new byte[]{inputData[17]});
            byte[] MacID = new byte[6];
            // Bytes 16 down to 11 become octets one to six, so byte 16 is the first octet of the
            // printed address.
            for (int i = 0; i < 6; i++) //address is Little Endian, need to reverse it
                MacID[i] = inputData[16 - i];
            String MAC_Str = String_Byte.bytArrayToHex_Spliter(MacID, ":", true).toUpperCase();
            // Clears the top two bits of the third octet, e.g. 0xC5 becomes 0x05; MAC_Str was
            // built first and keeps the unmasked value.
            MacID[2] &= 0x3f; //remove the first two bit from scanreponse.
            String MAC_Mask = String_Byte.bytArrayToHex_Spliter(MacID, ":", true).toUpperCase();
            try {
                // Compares the first four octets of LinkAddr with octets three to six of the
                // masked MAC; a too-short string throws inside the try, leaving both MAC lists
                // empty.
                if(LinkAddr.substring(0, 11).equals(MAC_Mask.substring(6, 17))) {
                    Advertise_Data.MacID.add(MAC_Str);
                    Advertise_Data.MacID_Mask.add(MAC_Mask);
                    ScanData = inputData;
                    CheckWifi(Advertise_Data.MacID_Mask.get(0).toString(), MAC_Str);
                }
            } catch (Exception ex) { }
            // Built on every accepted call, match or not, from model bytes, then byte 17, byte 18
            // and byte 19.
            GlobalVar.MimeType = GlobalVar.MimeType_Predefine + "/" + String_Byte.bytArrayToHex(new byte[]{inputData[20], inputData[21]}) + "/" + String_Byte.bytArrayToHex(new byte[]{inputData[17]}) + "/" + String_Byte.bytArrayToHex(new byte[]{inputData[18]}) + "/" + String_Byte.bytArrayToHex(new byte[]{inputData[19]});
            // Returned even when the MAC check failed, so callers must check MacID for an entry.
            return Advertise_Data;
        } else
            return null;
    }

    /**
     * Example: byte 6 = 0x88 and byte 5 = 0xC0 passes; byte 5 = 0xC1 or any byte 6 other than 0x88
     * fails.
     */
    public static boolean Advertise_Service_filter(byte[] inputData) {
        byte[] service_uuid = new byte[]{inputData[6], inputData[5]};

        if (service_uuid[0] == (byte) 0x88 &&
                (service_uuid[1] == (byte) 0xA0 || service_uuid[1] == (byte) 0xB0 ||
                 service_uuid[1] == (byte) 0xC0 || service_uuid[1] == (byte) 0xD0 ||
                 service_uuid[1] == (byte) 0xE0 || service_uuid[1] == (byte) 0xF0))
            return true;
        else
            return false;
    }

    public static void CheckWifi(String InputMAC, String OriginalMAC) { //wifi MAC 18#
        // InputMAC is the masked address; characters 6 to 17 are its last four octets, which
        // ble_Comm must contain.
        String tempMAC = InputMAC.substring(6, 17); 
        if (!GlobalVar.ble_Comm.equals("") && GlobalVar.ble_Comm.contains(tempMAC)) {//check lock MAC (17#) = pairing(17#)
            // Index 0 exists only because AdvertiseData filled this instance before calling here.
            byte WifiStatus = Advertise_Data.WifiInfo.get(0)[0];

            if (WifiStatus == 0x00) { //Success, switch to APP Mode
                WifiChecking_Msg(7);
                ContentValues data_param = new ContentValues();
                String DID_Str = Infos.singleton().GetDID_fromOriginalMAC(OriginalMAC);
                
                // The gateway check comes first, so a device that is both gateway and Wi-Fi paired
                // only gets parameter '0e' set.
                if(Infos.singleton().IsGatewayPaired(DID_Str)) {
                    data_param.put("Value", new byte[] { (byte) 1 });
                    data_param.put("Value_Str", "01");
                    Infos.singleton().W_db_Open("Update", "ParamID_Str= '0e' and DID_Str= ?", new String[] {DID_Str}, MyApp.mContext, false, data_param, "tbModalParam");
                } else if (Infos.singleton().IsWifiPaired(DID_Str)) {
                    data_param.put("Value", new byte[] { (byte) 1 });
                    data_param.put("Value_Str", "01");
                    Infos.singleton().W_db_Open("Update", "ParamID_Str= '12' and DID_Str= ?", new String[] {DID_Str}, MyApp.mContext, false, data_param, "tbModalParam");
                }
                ContentValues data_device = new ContentValues();
                data_device.put("WifiEnable", "2");
                // Runs whichever pairing branch was taken, or if neither was.
                Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str},MyApp.mContext, false, data_device, "tbDeviceList");
                GlobalVar.ble_Comm = "";
                GlobalVar.Pairing_DID = "";
                QuaretorMain_1.UpdateBroadcast("Wifi_Refresh", MyApp.mContext);
            } else if ((WifiStatus & 0x08) == 0x08) {
                WifiChecking_Msg(34);
                MyApp.IsAutoScan = false;
            } else if ((WifiStatus & 0x01) == 0x01 || (WifiStatus & 0x02) == 0x02) {
                WifiChecking_Msg(6);
            } else if ((WifiStatus & 0x04) == 0x04) {
                WifiChecking_Msg(8);
                GlobalVar.ble_Comm = "";
                GlobalVar.Pairing_DID = "";
                MyApp.IsAutoScan = false;
            } else {
                WifiChecking_Msg(35);
                GlobalVar.ble_Comm = "";
                GlobalVar.Pairing_DID = "";
                MyApp.IsAutoScan = false;
            }
        }
    }

    private static void CheckLockStatus(byte[] LockStatus, String DID_Str) {
        // With an array built by AdvertiseData, index 1 is advertisement byte 22, and bit 0 of it
        // sets TYPE to "1".
        byte IsLock = (byte) (LockStatus[1] & (byte) 0x01);
        try {
            // DID_Str and TYPE are used as parallel lists; a DID not in the list changes nothing.
            int LockIndex = MyApp.LockMac.DID_Str.indexOf(DID_Str);
            if (LockIndex >= 0) {
                if (IsLock == (byte) 0x01) {
                    MyApp.LockMac.TYPE.set(LockIndex, "1");
                    if (QuaretorMain_1.NowPage.equals("HomePage")) {
                        QuaretorMain_1.UpdateBroadcast("Unlock_Refresh", MyApp.mContext);
                    }
                    if (MyApp.LockMac.TYPE.get(LockIndex).equals("0") && QuaretorMain_1.NowPage.equals("HomePage")) {
                        MyApp.LockMac.TYPE.set(LockIndex, "1");
                        QuaretorMain_1.UpdateBroadcast("Unlock_Refresh", MyApp.mContext);
                    }
                } else {
                    MyApp.LockMac.TYPE.set(LockIndex, "0");
                    if (QuaretorMain_1.NowPage.equals("HomePage")) {
                        QuaretorMain_1.UpdateBroadcast("Unlock_Refresh", MyApp.mContext);
                    }
                    if (MyApp.LockMac.TYPE.get(LockIndex).equals("1") && QuaretorMain_1.NowPage.equals("HomePage")) {
                        MyApp.LockMac.TYPE.set(LockIndex, "0");
                        QuaretorMain_1.UpdateBroadcast("Unlock_Refresh", MyApp.mContext);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as an index missing from TYPE, is logged to a file instead of
            // reaching the caller.
            file_stream.writeText_continue("Info", "log_monitor1.txt", "MyApp.LockMac Exception: " + e.toString() + "\n", true);
        }
    }

    public static boolean Proximity(String AddrStr) {//18#
        // Characters 12 to 14 of a colon-separated address are the fifth octet, e.g.
        // "11:22:33:44:02:55" gives "02" and true; a string shorter than 14 throws.
        String LastMac = AddrStr.substring(12, 14);
        return (LastMac.equals("01") || LastMac.equals("02") || LastMac.equals("03"));
    }

    /**
     * Out1/Out2 are the outside readings and In1/In2 the inside ones. Example: Out -60/-64, In
     * -70/-72 passes every check, with an inside average of -71 and an outside average of -62
     * giving a gap of 9 against the 5 required, so true.
     */
    public static boolean LDA_Result(int Out1, int Out2, int In1, int In2) {
        boolean result = true;
        Out1 += OffSet_A;
        Out2 += OffSet_A;
        In1 += OffSet_B;
        In2 += OffSet_B;
        //Test if signal is from outside
        if (Out1 >= THD_A1_HIT) { // AA mode
        } else { // A mode
            // Reached only when Out1 is below -40.
            if (Out1 <= THD_A1_QIT) { // Min RSSI for A mode
                result = false; // <= -100
            } else {
                if (Out1 - Out2 >= THD_A_STAB) { // Stability out of range
                    result = false; // >= 12
                } else {
                    // Integer division truncates toward zero, e.g. (-61 + -64) / 2 = -62; an
                    // outside average at or above -45 skips every check below and stays true.
                    if ((Out1 + Out2) / 2 < THD_AA_HIT) { // case-1
                        if ((Out1 + Out2) / 2 <= THD_AA_QIT) { // Min RSSI for AA mode
                            result = false; // <= -95
                        } else {
                            // From here on any of the checks below makes the result false: inside
                            // too strong, outside not above either inside reading, or inside too
                            // unstable.
                            if (In1 >= THD_B1_QIT) {
                                result = false; // >= -50
                            } else {
                                if (Out1 - In1 <= THD_AL_B) // Out RSSI non-margin is greater
                                    result = false;

                                else { // Out RSSI margin is positive
                                    if (Out2 - In1 <= THD_AL_B) // Out RSSI non-margin is greater
                                        result = false;

                                    else {
                                        if (In1 - In2 >= THD_B_STAB) // Stability out of range
                                            result = false; // >= 10

                                        else {
                                            if (Out1 - In2 <= THD_AL_B) // Out RSSI non-margin is greater
                                                result = false;

                                            else {
                                                if (Out2 - In2 <= THD_AL_B) { // Out RSSI non-margin is greater
                                                    result = false;
                                                } else {
                                                    // An outside average below -80 or from -80 to -71
                                                    // needs a gap of at least 4; at -70 or above it
                                                    // needs at least 5.
                                                    if ((In1 + In2) / 2 < THD_BB_QIT) { // Min Out RSSI Margin for B
                                                        if ((Out1 + Out2) / 2 < THD_AA_SEG1) {
                                                            if ((Out1 + Out2) / 2 < THD_AA_SEG2) {
                                                                if (((Out1 + Out2) / 2) - ((In1 + In2) / 2) < THD_DF_SEG3)
                                                                    result = false; // < 4
                                                            } else if (((Out1 + Out2) / 2) - ((In1 + In2) / 2) < THD_DF_SEG2)
                                                                result = false;

                                                        } else if (((Out1 + Out2) / 2) - ((In1 + In2) / 2) < THD_DF_SEG1)
                                                            result = false;

                                                    } else // Inside signal too strong, do not open
                                                        result = false;

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Starts true and only each failed check turns it false, so true means the readings count
        // as outside.
        return result;
    }

    /**
     * A fresh Message is sent for each code. The meaning of each code is decided by the handler in
     * QuaretorMain_1.
     */
    private static void WifiChecking_Msg(int msgCode) {
        Message message = new Message();
        message.what = msgCode;
        QuaretorMain_1.mMsg.sendMessage(message);
    }
}
