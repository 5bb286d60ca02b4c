/*
 * Holds lock model parameters and Wi-Fi entries as bare public lists, one list per attribute, with
 * no methods. Nothing in these classes links one list's index to another's, so any pairing by
 * position is kept by the code that fills them.
 */
package quaretor.wifi.comm;

import java.util.ArrayList;

public class ParamList {

	/**
	 * Every field starts as an empty list, so a new instance can be read without null checks until
	 * a caller replaces a list.
	 */
	public static class Param_List {
		
		public ArrayList<String> VersionID = new ArrayList<String>();
		public ArrayList<String> ModelID = new ArrayList<String>();
		public ArrayList<String> ModelNM = new ArrayList<String>();
		public ArrayList<String> FW_Ver = new ArrayList<String>();
		public ArrayList<String> Mfg_web = new ArrayList<String>();
		public ArrayList<String> ParamID = new ArrayList<String>();
		public ArrayList<String> Model_withFW = new ArrayList<String>();
		
		/**
		 * Digit and length limits are boxed Integer lists, so elements can be null, and unboxing a
		 * null throws NullPointerException.
		 */
		public ArrayList<Integer> code_min_digit = new ArrayList<Integer>();
		public ArrayList<Integer> code_max_digit = new ArrayList<Integer>();
		public ArrayList<Integer> code_min_length = new ArrayList<Integer>();
		public ArrayList<Integer> code_max_length = new ArrayList<Integer>();
		
		/**
		 * ParamNM has package access only, unlike the other lists, so it is reachable just from
		 * quaretor.wifi.comm; it and Capability store raw byte arrays.
		 */
		ArrayList<byte[]> ParamNM = new ArrayList<byte[]>();
		public ArrayList<byte[]> Capability = new ArrayList<byte[]>();
		
		public ArrayList<String> EndVer = new ArrayList<String>();
		public ArrayList<String> StartVer = new ArrayList<String>();
		/**
		 * These flags are kept as strings, not booleans, so they are compared by text.
		 */
		public ArrayList<String> IsWifi = new ArrayList<String>();
		public ArrayList<String> IsGateWay = new ArrayList<String>();
		public ArrayList<String> IsCode = new ArrayList<String>();
		public ArrayList<String> IsNFC_Card = new ArrayList<String>();
		public ArrayList<String> IsNFC_Phone = new ArrayList<String>();
		public ArrayList<String> IsAutoUnlock = new ArrayList<String>();
		public ArrayList<String> IsBLE = new ArrayList<String>();
		public ArrayList<String> IsNetCode = new ArrayList<String>();
		public ArrayList<String> IsVariCode = new ArrayList<String>();
		public ArrayList<String> netcode_type = new ArrayList<String>();
		public ArrayList<String> IsBLE_dual_antenna = new ArrayList<String>();
		
		public ArrayList<String> Is_BLE_manual_locking = new ArrayList<String>();
		public ArrayList<String> Is_remote_instant_unlocking = new ArrayList<String>();
		public ArrayList<String> Is_remote_instant_locking = new ArrayList<String>();		
		public ArrayList<String> Is_remote_schedule_unlocking = new ArrayList<String>();
		
		public ArrayList<String> auto_locking_type = new ArrayList<String>();
		public ArrayList<Integer> auto_locking_delay_min = new ArrayList<Integer>();
		public ArrayList<Integer> auto_locking_delay_max = new ArrayList<Integer>();
		public ArrayList<String> Is_emergency_open = new ArrayList<String>();
		public ArrayList<String> Is_locking_status_led = new ArrayList<String>();
		public ArrayList<String> keypad_illumination = new ArrayList<String>();
		public ArrayList<String> Is_lock_down = new ArrayList<String>();
		public ArrayList<String> Access_Right = new ArrayList<String>();
		
	}
	
	/**
	 * Enable, SSID and PassWord values are held in three separate lists with no shared length
	 * check.
	 */
	public static class Wifi_List {
		
		public ArrayList<String> Enable = new ArrayList<String>();
		public ArrayList<String> SSID = new ArrayList<String>();
		public ArrayList<String> PassWord = new ArrayList<String>();
				
	}
	
}
