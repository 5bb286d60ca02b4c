/*
 * Process-wide state shared by the NFC and Bluetooth code as public static fields with no locking
 * or accessors, so a value written by one routine, such as tag, MimeType, ErrorStatus or
 * BlockSync, is read directly by others such as DownLoadFile.
 */
package nfc.api;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.melrato.quaretor.tabpage.a_DeleteableListInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalVar 
{
	public static boolean UseNDK = true;
	public static double x_ratio, y_ratio;
	/**
	 * UploadFirmWare opens its IsoDep from this tag.
	 */
	public static Tag tag ;
	/**
	 * SendFirmWareCode writes through this connection, so it must refer to the same tag as tag.
	 */
	public static IsoDep myCard ;
	public static String FID_Get_Str = "";
	public static String DID_Get_Str;
	public static byte[] FID_Get, Get_byte;
	public static String FID_Other = "";
	public static String DID_Other;
	public static String simNum= "";
	public static String uuid_str= "";
	public static byte[][] Transfer_byte;
	/**
	 * These start as empty arrays rather than null, so length checks work before the first
	 * assignment.
	 */
	public static byte[] PRC_TID = new byte[0];
	public static byte[] PreparePRC_TID = new byte[0];
	public static byte[] GetPRC_Data = new byte[0];
	public static byte[] HasGetPRC_Data = new byte[0];
	public static byte[] ClientSN;
	public static int IncreaseSN;
	public static String ClientSN_Str ;
	public static a_DeleteableListInfo a_DeleteableListFragment;
	public static boolean BT_Enable;
	/**
	 * Empty means no error. SendFirmWareCode sets "ComError" only when it is empty, and
	 * UploadFirmWare sets "NotInFW" or "FW_Done". It must not be null, since equals is called on
	 * it.
	 */
	public static String ErrorStatus = "";
	public static String ErrorCode = "";
	public static String SelectDeviceNM = "";
	public static String imagePhth = "/QuareTor/";
	public static boolean FirstRun = false;
	public static int Device_DB_LogSN = 0;
    public static int Device_Response_LogSN = 0;
    public static int MsgGetID[] ;
    public static int LogSN_Current = -1;
    public static int MK_lowBattery = 0;
    public static int ADC_Value = 0;
    public static boolean ValidateFlag = true;
	
	
	public static String ModalID_Str = "";
	public static ArrayList<String> MsgID = new ArrayList<String>();
	public static String OK_icon = "";
	
	
	/**
	 * Reply offsets in DownLoadFile are computed from the length of this string.
	 */
	public static String MimeType = "";
	public static String get_MimeType = "";
	/**
	 * 11 characters long, the length at which DownLoadFile's reply offset is zero.
	 */
	public static String MimeType_Predefine = "pkinnomercy";
	public static int OffSet = 0;
	public static String WriteDebug = "true";
	public static ArrayList<HashMap<String, Object>> list_mBluetoothGatt = new ArrayList<HashMap<String, Object>>();
	public static int nowProtocol = 8;
	public static int DeviceProtocol = 0x00;
	/**
	 * The cast is needed because 0x80 is above the byte maximum of 127.
	 */
	public static byte[] Protocol_Version = new byte[]{(byte)0x80,0x07};
	/**
	 * UploadFirmWare resets this to false on every exit.
	 */
	public static boolean BlockSync = false;
	public static boolean first_run = true;
	public static boolean OTA_Enable = true;
	public static boolean CloseTimer = false;
	public static String ble_Comm = "";
	public static String ActMode  = "";
	public static boolean Comm_Block = false;
	public static boolean ManualLock = false;
	public static boolean RunAutoEvent = false;
	public static String OpenLock_DID = "";
	public static String Pairing_DID = "";
	public static String DID_Get_OTA;
	public static String Re_Connecting = "";
	public static int MonitorCount = 0;
	public static int MonitorCount_FW = 0;
	public static int Resend_CountQty = 0;
	public static boolean AutoCheck = false;
	public static boolean BLE_DisConnected = true;
	public static int BT_NoWork_Count = 0;
	public static boolean BT_AutoDisable = false;
	public static boolean BT_IsChange = false;
	public static int StepSN = 0;
	public static boolean PackDone = false;
	
	public static boolean GoWrite = true;
	
	public static boolean fromWithout = false;
	
	public static boolean goFlow = false;
	
	public static String LoginStatus = "";
	
}
