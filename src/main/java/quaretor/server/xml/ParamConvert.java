/*
 * Copies the model and firmware records held by a ModelUpdater into the internal text file
 * "Xml.txt", then parses that file back into the shared MyApp.getParam lists, which the lookup
 * methods read by row index. getParamList picks one of three paths. With more than 20 records it
 * rewrites the file under header "11". With no file it writes one under header "0". Otherwise it
 * reads the existing file, and if the header is not "11" it resets XmlVersion and starts a
 * background download. getIndexByDID turns a device ID into a row index for IsProtocol_07,
 * IsCodeLock and Xml_FilterLock.
 */
package quaretor.server.xml;

import android.content.ContentValues;
import android.content.Context;

import quaretor.wifi.comm.ParamList;

import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.Firmware;
import com.melrato.keybutler.ota.model.Manufacturer;
import com.melrato.keybutler.ota.model.ModelUpdater;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import nfc.api.GlobalVar;
import nfc.api.general_fun.Internal_file_stream;
import nfc.api.general_fun.Spliter_List;

public class ParamConvert {

	/**
	 * Static, so every constructor call replaces the context used by all instances, including the
	 * one IsProtocol_07 creates.
	 */
	private static Context mContext;

	public ParamConvert(Context context) {
		mContext = context;
	}

	/** 將Xml轉換成Param_List後存起來 */
	public void getParamList(ModelUpdater updater) {
		// 透過Xml的判斷Param是否更新
		Firmware[] FW_List = updater.getAllFirmwares();
		// Gives the file's path in the app's private files directory; the file itself may not
		// exist yet.
		File file = mContext.getFileStreamPath("Xml.txt");
		// Example: 25 records means the file is deleted, rewritten as "11" plus 25 rows, and
		// parsed into MyApp.getParam.
		if (FW_List.length > 20) {// 抓到的資料大於20個，真的是Xml
			// WriteParam builds each row from many Internal_write calls, which only works if each
			// write adds to the file, so the old file is removed first to avoid keeping its rows
			// under the new header.
			file.delete();
			WriteParam(FW_List, updater,true);// 把Xml重新寫進去文字檔

			GetParam_List("Xml.txt");// 直接讀出來
		} else if (!file.exists()) {// 文字檔不存在
			WriteParam(FW_List, updater,false);// 把Xml重新寫進去文字檔

			GetParam_List("Xml.txt");// 直接讀出來
		} else if (!GetParam_List("Xml.txt").equals("11")) {// 抓到的資料不大於20個而且檔案有存在、檔案版本不是"11"
			// 強制在下一次更新
			ContentValues Update_db = new ContentValues();
			// The version reset is stored before the download thread starts.
			Update_db.put("XmlVersion", -1);
			Infos.singleton().W_db_Open("Update", "", null, mContext, false,
					Update_db, "tbParam");
			// Returns at once because the work runs on a new thread, so MyApp.getParam still holds
			// the rows just read from the file.
			parameter_HardCode.getXml(); // 連網自動更新 Xml
		}
	}

	/**
	 * Row layout, fields 0 to 37: model code, model name, website, six optional parameter IDs,
	 * version, four code limits, eight feature flags, start and end version, netcode type, five
	 * more flags, auto-locking type, delay min and max, two flags, keypad illumination, lock_down
	 * and access_right. GetParam_List reads fields by these exact positions.
	 */
	private void WriteParam(Firmware[] FW_List, ModelUpdater updater, boolean UpdateVersion) {
		if(UpdateVersion){
			Internal_file_stream.Internal_write("11\n", "Xml.txt", mContext);
		}else{
			Internal_file_stream.Internal_write("0\n", "Xml.txt", mContext);
		}
		
		for (int i = 0; i < FW_List.length; i++) {
			Internal_file_stream.Internal_write(FW_List[i].model_code_name+",", "Xml.txt",mContext);// ModelID
			Internal_file_stream.Internal_write(FW_List[i].model_name+",", "Xml.txt",mContext);// ModelNM
			Manufacturer Mfg = updater.getManufacturer(FW_List[i].manufacturer_code_name);
			// The website is written with no trailing comma because each of the next six writes
			// starts with the separator.
			Internal_file_stream.Internal_write(Mfg.website,"Xml.txt",mContext);// Mfg_web

			if (FW_List[i].mute) {// mute
				// Set flags store the matching Std_ParamID_Str entry (indices 0 to 5) in their
				// column, and cleared flags leave it empty; GetParam_List later joins only the
				// non-empty ones.
				Internal_file_stream.Internal_write(","+a_API_SetProperty.Std_ParamID_Str[0],"Xml.txt",mContext);// Param1
			} else {
				Internal_file_stream.Internal_write(",","Xml.txt",mContext);// Param1
			}
			if (FW_List[i].no_disturb) {// no_disturb
				Internal_file_stream.Internal_write(","+a_API_SetProperty.Std_ParamID_Str[1],"Xml.txt",mContext);// Param2
			} else {
				Internal_file_stream.Internal_write(",","Xml.txt",mContext);// Param2
			}
			if (FW_List[i].channel_mode) {// channel_mode
				Internal_file_stream.Internal_write(","+a_API_SetProperty.Std_ParamID_Str[2],"Xml.txt",mContext);// Param3
			} else {
				Internal_file_stream.Internal_write(",","Xml.txt",mContext);// Param3
			}
			if (FW_List[i].double_auth) {// double_auth
				Internal_file_stream.Internal_write(","+a_API_SetProperty.Std_ParamID_Str[3],"Xml.txt",mContext);// Param4
			} else {
				Internal_file_stream.Internal_write(",","Xml.txt",mContext);// Param4
			}
			if (FW_List[i].touch_random_digits) {// touch_random_digits
				Internal_file_stream.Internal_write(","+a_API_SetProperty.Std_ParamID_Str[4],"Xml.txt",mContext);// Param5
			} else {
				Internal_file_stream.Internal_write(",","Xml.txt",mContext);// Param5
			}
			if (FW_List[i].touch_ignore_prefix) {// touch_ignore_prefix
				Internal_file_stream.Internal_write(","+a_API_SetProperty.Std_ParamID_Str[5],"Xml.txt",mContext);// Param6
			} else {
				Internal_file_stream.Internal_write(",","Xml.txt",mContext);// Param6
			}

			String major = Integer.toString(FW_List[i].version_major);
			String minor = Integer.toString(FW_List[i].version_minor);
			String patch = Integer.toString(FW_List[i].version_patch);
			// Example: major 1, minor 2, patch 3 becomes field 9 "1.2.3", which is also half of
			// the Model_withFW key.
			Internal_file_stream.Internal_write(","+major+ "." + minor + "."+ patch + ",", "Xml.txt",mContext);// Ver
			Internal_file_stream.Internal_write(Integer.toString(FW_List[i].code_max_digit)+",", "Xml.txt",mContext);// code_max_digit
			Internal_file_stream.Internal_write(Integer.toString(FW_List[i].code_min_digit)+",", "Xml.txt",mContext);// code_min_digit
			Internal_file_stream.Internal_write(Integer.toString(FW_List[i].code_max_length)+",", "Xml.txt",mContext);// code_max_length
			Internal_file_stream.Internal_write(Integer.toString(FW_List[i].code_min_length)+",", "Xml.txt",mContext);// code_min_length

			if (FW_List[i].wifi) {// wifi
				// Flags are stored as "1" or "0"; Xml_FilterLock compares them against "1".
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// wifi
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			if (FW_List[i].gateway) {// gateway
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// gateway
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			if (FW_List[i].code) {// code
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// code
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			if (FW_List[i].nfc_card) {// nfc_card
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// nfc_card
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			if (FW_List[i].nfc_phone) {// nfc_phone
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// nfc_phone
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			if (FW_List[i].ble_auto_unlock) {// ble_auto_unlock
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// ble_auto_unlock
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			if (FW_List[i].ble) {// ble
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// ble
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			if (FW_List[i].net_code) {// net_code
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// net_code
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			Internal_file_stream.Internal_write(FW_List[i].start_version+",", "Xml.txt",mContext);// start_version
			Internal_file_stream.Internal_write(FW_List[i].end_version+",", "Xml.txt",mContext);// end_version
			// A null netcode_type is written as "0", not as the text "null".
			if(FW_List[i].netcode_type!=null){
				Internal_file_stream.Internal_write(FW_List[i].netcode_type+",", "Xml.txt",mContext);// netcode_type
			}else{
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);// netcode_type
			}
			
			if (FW_List[i].ble_dual_antenna) {// ble_dual_antenna
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// ble_dual_antenna
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			if (FW_List[i].ble_manual_locking) {// ble_manual_locking
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// ble_manual_locking
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			if (FW_List[i].remote_instant_unlocking) {// remote_instant_unlocking
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// remote_instant_unlocking
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			if (FW_List[i].remote_instant_locking) {// remote_instant_locking
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// remote_instant_locking
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			if (FW_List[i].remote_schedule_unlocking) {// remote_schedule_unlocking
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// remote_schedule_unlocking
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			if(FW_List[i].auto_locking_type!=null){
				Internal_file_stream.Internal_write(FW_List[i].auto_locking_type+",", "Xml.txt",mContext);// auto_locking_type
			}else{
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);// auto_locking_type
			}
			
			Internal_file_stream.Internal_write(Integer.toString(FW_List[i].auto_locking_delay_min)+",", "Xml.txt",mContext);// auto_locking_delay_min
			Internal_file_stream.Internal_write(Integer.toString(FW_List[i].auto_locking_delay_max)+",", "Xml.txt",mContext);// auto_locking_delay_max
			if (FW_List[i].emergency_open) {// emergency_open
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// emergency_open
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			if (FW_List[i].locking_status_led) {// locking_status_led
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// locking_status_led
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			
			//在這邊將逗號換成分號，不然會跑版
			if(FW_List[i].keypad_illumination!=null){
				// Replacing the commas keeps the value in one column; otherwise the extra commas
				// would move lock_down and access_right to later field positions. The Firmware
				// object itself is changed.
				FW_List[i].keypad_illumination =FW_List[i].keypad_illumination.replace(",", ";");
			}
			Internal_file_stream.Internal_write(FW_List[i].keypad_illumination+",", "Xml.txt",mContext);// keypad_illumination
			
			
			if (FW_List[i].lock_down) {// lock_down
				Internal_file_stream.Internal_write("1,", "Xml.txt",mContext);// lock_down
			} else {
				Internal_file_stream.Internal_write("0,", "Xml.txt",mContext);
			}
			Internal_file_stream.Internal_write(FW_List[i].access_right+",", "Xml.txt",mContext);// access_right
			
			// Ends the row, so the file holds one line per firmware after the header.
			Internal_file_stream.Internal_write("\n", "Xml.txt",mContext);
		}
	}

	/** 讀取文字檔轉換成Param_List後存起來，回傳檔案版本 */
	private String GetParam_List(String FileNM) {
		// Get Param_List
		String GetVersion = "0";
		// A fresh object replaces the shared one, so rows from any earlier read are dropped rather
		// than added to.
		MyApp.getParam = new ParamList.Param_List();
		BufferedReader br;
		try {
			br = Internal_file_stream.readFileData(FileNM, mContext);
			String Content = null;
			// The first line is the header version; an empty file gives "0".
			GetVersion = br.readLine();
			if (GetVersion == null) {
				GetVersion = "0";
			}
			while (true) {
				Content = br.readLine();
				if (Content == null) {
					break;
				}
				ArrayList<String> nowStr = new ArrayList<String>();
				nowStr = Spliter_List.Spliter_Text(Content, ",");
				// Lines with more than 10 fields are treated as model rows, and any shorter line
				// adds only its first field to VersionID.
				if (nowStr.size() > 10) {// nowStr裡面的分別為ModelID,ModelNM,Mfg_web,Param1,Param2,Param3
					// Param4,Param5,Param6,Ver, code_max_digit,
					// code_min_digit,

					MyApp.getParam.ModelID.add(nowStr.get(0));
					MyApp.getParam.ModelNM.add(nowStr.get(1));
					MyApp.getParam.Mfg_web.add(nowStr.get(2));

					// Joins the non-empty parameter columns 3 to 8 with commas; example: columns
					// "A", "", "C", "", "", "" give "A,C".
					String ParamStr = "";
					for (int i = 3; i < 9; i++) {
						if (i == 3 && nowStr.get(i).equals("") == false) {
							ParamStr = nowStr.get(i);
						} else if (i > 3 && nowStr.get(i).equals("") == false) {
							if (ParamStr.equals("")) {
								ParamStr = nowStr.get(i);
							} else {
								ParamStr = ParamStr + "," + nowStr.get(i);
							}
						}
					}
					MyApp.getParam.ParamID.add(ParamStr);
					MyApp.getParam.FW_Ver.add(nowStr.get(9));
					// Example key: model "AB12" with version "1.2.3" gives "AB12,1.2.3", the first
					// thing getIndexByDID searches for.
					MyApp.getParam.Model_withFW.add(nowStr.get(0) + ","
							+ nowStr.get(9));

					// Empty limit columns are stored as 0; other values go through
					// Integer.parseInt.
					if (nowStr.get(10).equals("") == true) {
						// code_max_digit
						MyApp.getParam.code_max_digit.add(0);
					} else {
						// code_max_digit
						MyApp.getParam.code_max_digit.add(Integer
								.parseInt(nowStr.get(10)));
					}
					if (nowStr.get(11).equals("") == true) {
						// code_min_digit
						MyApp.getParam.code_min_digit.add(0);
					} else {
						// code_min_digit
						MyApp.getParam.code_min_digit.add(Integer
								.parseInt(nowStr.get(11)));
					}
					if (nowStr.get(12).equals("") == true) {
						// code_max_length
						MyApp.getParam.code_max_length.add(0);
					} else {
						// code_max_length
						MyApp.getParam.code_max_length.add(Integer
								.parseInt(nowStr.get(12)));
					}
					if (nowStr.get(13).equals("") == true) {
						// code_min_length
						MyApp.getParam.code_min_length.add(0);
					} else {
						// code_min_length
						MyApp.getParam.code_min_length.add(Integer
								.parseInt(nowStr.get(13)));
					}

					// The extended columns are read only from rows with more than 22 fields.
					if (nowStr.size() > 22) {
						MyApp.getParam.IsWifi.add(nowStr.get(14));
						MyApp.getParam.IsGateWay.add(nowStr.get(15));
						MyApp.getParam.IsCode.add(nowStr.get(16));
						MyApp.getParam.IsNFC_Card.add(nowStr.get(17));
						MyApp.getParam.IsNFC_Phone.add(nowStr.get(18));
						MyApp.getParam.IsAutoUnlock.add(nowStr.get(19));
						MyApp.getParam.IsBLE.add(nowStr.get(20));
						Integer.parseInt(GetVersion);
						MyApp.getParam.IsNetCode.add(nowStr.get(21));
						// IsVariCode is filled from column 21, the same column as IsNetCode, so
						// both checks in Xml_FilterLock follow the net_code flag.
						MyApp.getParam.IsVariCode.add(nowStr.get(21));
						MyApp.getParam.StartVer.add(nowStr.get(22));// 版本
						MyApp.getParam.EndVer.add(nowStr.get(23));

						MyApp.getParam.netcode_type.add(nowStr.get(24));

						MyApp.getParam.IsBLE_dual_antenna.add(nowStr.get(25));
						MyApp.getParam.Is_BLE_manual_locking
								.add(nowStr.get(26));
						MyApp.getParam.Is_remote_instant_unlocking.add(nowStr
								.get(27));
						MyApp.getParam.Is_remote_instant_locking
								.add(nowStr.get(28));
						MyApp.getParam.Is_remote_schedule_unlocking.add(nowStr
								.get(29));
						MyApp.getParam.auto_locking_type.add(nowStr.get(30));
						MyApp.getParam.auto_locking_delay_min.add(Integer
								.parseInt(nowStr.get(31)));
						MyApp.getParam.auto_locking_delay_max.add(Integer
								.parseInt(nowStr.get(32)));
						MyApp.getParam.Is_emergency_open.add(nowStr.get(33));
						MyApp.getParam.Is_locking_status_led.add(nowStr.get(34));
						MyApp.getParam.keypad_illumination.add(nowStr.get(35));
						MyApp.getParam.Is_lock_down.add(nowStr.get(36));
						MyApp.getParam.Access_Right.add(nowStr.get(37));
					}
				} else {
					MyApp.getParam.VersionID.add(nowStr.get(0));
				}
			}
			br.close();
		} catch (IOException e1) {
		}

		// If reading fails, the version read so far is returned ("0" if the header was never
		// read), and MyApp.getParam keeps any rows added before the failure.
		return GetVersion;
	}

	/**
	 * Returns -1 for a null or empty ID, or when none of the three searches matches.
	 */
	public int getIndexByDID(String DID_Str) {
		int Index = -1;// 查無此DID_Str

		if (DID_Str != null) {
			if (DID_Str.equals("") == false) {
				// LockModel_nowFW
				String CustomerModal = DID_Str.substring(0, 4);
				String NowFW = Infos.singleton(MyApp.mContext).getFW_Version(DID_Str);

				Index = MyApp.getParam.Model_withFW.indexOf(CustomerModal + ","+ NowFW);
	
				if (Index < 0) {
					// lastIndexOf returns the last row for that model in file order.
					Index = MyApp.getParam.ModelID.lastIndexOf(CustomerModal);// 再來一次不看FW版本
				}
	
				if (Index < 0) {
					// A row with ModelID "0000" is the last fallback before -1.
					Index = MyApp.getParam.ModelID.lastIndexOf("0000");
				}
			}
		}
		return Index;
	}

	/** 將現在lock的版本與後台xml紀錄的正確版本比對 */
	public boolean IsProtocol_07(String DID_Str) {
		// Creating this instance also resets the static mContext to MyApp.mContext.
		ParamConvert getParam = new ParamConvert(MyApp.mContext);
		int Index = getParam.getIndexByDID(DID_Str);
		boolean Is07 = true;
		if (Index >= 0) {
			// Example: EndVer "6" gives false and "7" gives true; a device with no matching row is
			// reported as true.
			if (Integer.parseInt(MyApp.getParam.EndVer.get(Index)) < 7) {
				// 後台紀錄的是舊版
				Is07 = false;
			}
		}
		return Is07;
	}

	/**
	 * 依據 DID_Str 回傳
	 * result:true -> access_right 為 "codelocks"
	 * result:false -> 其他
	 * */
	public boolean IsCodeLock(String DID_Str){
		// The match is exact and case-sensitive; an unknown device gives false.
		int Index = getIndexByDID(DID_Str);
		
		if(Index>=0)
			if(MyApp.getParam.Access_Right.get(Index).equals("codelocks"))
				return true;
		return false;
	}
	/** XML filter lock */
	public boolean Xml_FilterLock(String DID_Str){
		// Returns false only when a row is found and the current StatusPage is one of the four
		// selection pages whose feature column is not "1". Unknown devices and other pages give
		// true.
		int Index_DID_Xml = getIndexByDID(DID_Str);
		if (Index_DID_Xml > -1) {
			if ((QuaretorMain_1.StatusPage.equals("Client_ChooseC") == true)
					&& (MyApp.getParam.IsNFC_Card.get(Index_DID_Xml)
							.equals("1") == false)) {
				return false;
			} else if ((QuaretorMain_1.StatusPage
					.equals("Client_ChooseNetCode") == true)
					&& (MyApp.getParam.IsNetCode.get(Index_DID_Xml).equals("1") == false)) {
				return false;
			} else if ((QuaretorMain_1.StatusPage
					.equals("Client_ChooseVariCode") == true)
					&& (MyApp.getParam.IsVariCode.get(Index_DID_Xml)
							.equals("1") == false)) {
				return false;
			} else if ((QuaretorMain_1.StatusPage.equals("Client_ChooseP") == true)
					&& (MyApp.getParam.IsCode.get(Index_DID_Xml).equals("1") == false)) {
				return false;
			}
		}
		return true;
	}
	
	/** 取得指定Device_ID Lock目前的版本 */
	public int getLockVersion(String DID_Str) {
		int intValue = 0;
		// Text after the GlobalVar.MimeType_Predefine prefix is expected to be one separator
		// character, then model ID, model name and end version, each followed by "/".
		String MimeType_Str = Infos.singleton().getMimeType(DID_Str);
		if (MimeType_Str.equals("") == false) {
			int StartNO_1 = MimeType_Str.indexOf(GlobalVar.MimeType_Predefine)
					+ GlobalVar.MimeType_Predefine.length();
			int NextNO = MimeType_Str.indexOf("/", StartNO_1 + 1);
			// The substring result is discarded; the index search around it only moves past the
			// model ID.
			MimeType_Str.substring(StartNO_1 + 1, NextNO);// ModelID
			StartNO_1 = MimeType_Str.indexOf("/", NextNO + 1);
			MimeType_Str.substring(NextNO + 1,StartNO_1);// ModelName
			NextNO = MimeType_Str.indexOf("/", StartNO_1 + 1);
			String EndVer = MimeType_Str.substring(StartNO_1 + 1, NextNO);
			// Example: the text after the prefix "/AB12/Name/7/" gives 7.
			intValue = Integer.valueOf(EndVer);
		} else {
			// 代表舊鎖，則回傳目前主Protocol版本
			intValue = GlobalVar.nowProtocol;
		}
		return intValue;
	}

	/** 判斷是否大於等於Protocol_08 */
	public  boolean IsProtocol_08() {
		// Reads only the global DeviceProtocol value and ignores this instance and any device ID.
		if(GlobalVar.DeviceProtocol >= 8)
			return true;
		return false;
	}
}
