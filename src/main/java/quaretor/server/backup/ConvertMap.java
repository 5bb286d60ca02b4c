/*
 * Translates values between two encodings used by the backup code: client type letters and
 * numbers, status letters and numbers, battery alarm levels on two opposite scales, and
 * byte-reversed MAC addresses. It also finds admin, account, rollSeqs and client entries in a
 * BackupDownloader by scanning its arrays and taking the first match. The methods keep no state of
 * their own. RandomSimNO reads the shared GlobalVar.simNum.
 */
package quaretor.server.backup;

import com.melrato.quaretor.backup.BackupDownloader;

import general.ssl.nfc.Call_SSL;

import java.util.ArrayList;
import java.util.Arrays;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;

public class ConvertMap {
	
		/**
		 * Three constants, each with a fixed string value ("0", "1" or "2") that getValue returns
		 * as is.
		 */
		public enum ClientStatus
		{
			phon("0"), 
			code("1"), 
			card("2");
			
			private final String value; 
			
			private ClientStatus(String value) 
			{
				this.value = value;
			}

			public String getValue() {
				return value;
			}
		}
		
		/**
		 * "P" gives 1 and "C" gives 2, while "M", "O", "Q" or any other string gives 0; a null
		 * type throws NullPointerException from equals.
		 */
		public static int ClientType(String type)
		{
			int int_Type = 0;
			if(type.equals("M"))
			{
				int_Type = 0;
			}else if(type.equals("O"))
			{
				int_Type = 0;
			}else if(type.equals("P"))
			{
				int_Type = 1;
			}else if(type.equals("C"))
			{
				int_Type = 2;
			}else if(type.equals("Q"))
			{
				int_Type = 0;
			}
			
			return int_Type;
		}
		
		/**
		 * Reverses the letter mapping: 1 gives "P", 2 gives "C", and 0 or any other number gives
		 * "O", so a round trip turns "M" or "Q" into "O".
		 */
		public static String ClientType(int Type)
		{
			String Type_Str = "O";
			switch(Type)
			{
				case 0:
					Type_Str = "O";
					break;
				case 1:
					Type_Str = "P";
					break;
				case 2:
					Type_Str = "C";
					break;
					
				default:
					
					Type_Str = "O";
					
			}

			return Type_Str;
		}
		
		/**
		 * Recognises only "O", "P" and "C"; every other string, including "M" and "Q", falls to 0.
		 */
		public static int ClientType_int(String Type)
		{
			int int_Type = 0;
		
			if(Type.equals("O"))
			{
				int_Type = 0;
			}else if(Type.equals("P"))
			{
				int_Type = 1;
			}else if(Type.equals("C"))
			{
				int_Type = 2;
			}
			
			
			return int_Type;
		}
		
		//------------------------Convert client status -----------------------------------------------------
		public static String getClientStatus (int client_status_code) {
			// 0 gives "F", 2 gives "D", and 1 or any other number gives "1"; client_status maps
			// these letters back, so 2 becomes "D" and returns to 2.
			String auth_mode ="1";
			switch(client_status_code)
			{
				case 0:
					
					auth_mode ="F";
					
					break;
					
				case 1:
					auth_mode ="1";
					break;
					
				case 2:
					auth_mode ="D";
					break;
					
				default:
					
					auth_mode ="1";
			}
			return auth_mode;
		}
		//------------------------End Convert client status ---------------------------------
		
		
		//------------------------Convert Low Battery alarm ---------------------------------
		public static int LowBattery(int LowBattery)
		{
			// Flips 1..4 so that 1 becomes 3 and 4 becomes 0, and maps 0 to -1; the default case
			// returns values outside 0..4 unchanged.
			switch(LowBattery)
			{
				case 0:
					LowBattery = -1;
					break;
				case 1:
					LowBattery = 3;
					break;
				case 2:
					LowBattery = 2;
					break;
				case 3:
					LowBattery = 1;
					break;
				case 4:
					LowBattery = 0;
					break;
				default:
					break;
			}
			return LowBattery;
		}
		//-----------------------End Convert Low Battery alarm ----------------------------------
		
		public static String LowBattery_down(int LowBattery_int)
		{
			// Maps the -1..3 scale from LowBattery onto the strings "5".."1", so 3 gives "1" and
			// -1 gives "5"; any other number also gives "5".
			String LowBatt_Str = "5";
			switch(LowBattery_int)
			{
				case -1:
					LowBatt_Str = "5";
					break;
					
				case 0:
					LowBatt_Str = "4";
					break;
					
				case 1:
					LowBatt_Str = "3";
					break;
					
				case 2:
					LowBatt_Str = "2";
					break;
					
				case 3:
					LowBatt_Str = "1";
					break;
					
				default:
					LowBatt_Str = "5";
					
			}
			return LowBatt_Str;
		}
		
		/**
		 * Undoes LowBattery_down: 1..4 give "3".."0", and 5 or any other number gives "-1". For
		 * example, LowBattery_down(0) is "4" and LowBattery_up(4) is "0".
		 */
		public static String LowBattery_up(int LowBattery_String)
		{
			String LowBatt_Str = "-1";
			switch(LowBattery_String)
			{
				case 1:
					LowBatt_Str = "3";
					break;
				case 2:
					LowBatt_Str = "2";
					break;
				case 3:
					LowBatt_Str = "1";
					break;
				case 4:
					LowBatt_Str = "0";
					break;
				case 5:
					LowBatt_Str = "-1";
					break;
				default:
					LowBatt_Str = "-1";
					break;
			}
			
			return LowBatt_Str;
		}

		//-----------------START Translate iOS MAC address to original address---------------------
		public static String OriginalMAC(String Original_iOS_Mac)
		{
			// Strips the colons, converts the text to bytes and writes the first six in reverse
			// order, so 01 02 03 04 05 06 comes out as 06 05 04 03 02 01; fewer than six bytes
			// throws ArrayIndexOutOfBoundsException.
			byte[] Mac_byte = String_Byte.HextoByteArray(Original_iOS_Mac.replace(":", ""));
			byte[] ConverMAC = new byte[6];
			
			
			for(int i=0;i<6;i++)
			{
				ConverMAC[i] = Mac_byte[5-i];
			}
			
			return String_Byte.bytArrayToHex(ConverMAC);
		}
		//------------------END Translate iOS MAC address to original address----------------------
		
		//-----------------START Translate StringHex MAC address to String MAC address------------
		public static String MAC_Convert_iOS(String iOS_Mac)
		{
			// Does the same six-byte reversal as OriginalMAC, but the input must have no colons;
			// the output is joined with ":" and upper-cased.
			byte[] byte_OriginalMACID = String_Byte.HextoByteArray(iOS_Mac);
			byte[] byte_MacID = new byte[6];
	
			
			for(int i=0;i<6;i++)
			{
				byte_MacID[i] = byte_OriginalMACID[5-i];
			}
			
			String  MAC_Str = String_Byte.bytArrayToHex_Spliter(byte_MacID ,":" , true).toUpperCase();
			return MAC_Str;
		}
		//----------------- END Translate StringHex MAC address to String MAC address------------
		
		public static String MAC_Convert_Android(String iOS_Mac)
		{
			// After the reversal, ANDs byte index 2 (the fourth input byte) with 0x3F, clearing
			// its top two bits, so 0xC5 becomes 0x05.
			byte[] byte_OriginalMACID = String_Byte.HextoByteArray(iOS_Mac);
			byte[] byte_MacID = new byte[6];
	
			
			for(int i=0;i<6;i++)
			{
				byte_MacID[i] = byte_OriginalMACID[5-i];
			}
			//---Convert back to Android MAC Address-----
			byte_MacID[2] &= 0x3F;
			
			String  MAC_Str = String_Byte.bytArrayToHex_Spliter(byte_MacID ,":" , true).toUpperCase();
			return MAC_Str;
		}
		//----------------- END Translate StringHex MAC address to String MAC address ----------------------
		
		public static byte[] RandomSimNO(byte[] RandomKey)
		{
			// Keeps the first 16 bytes of GetSID for the global SIM number and the key;
			// Arrays.copyOf pads a shorter result with zeros. On any exception, the stack trace is
			// printed and the method returns null.
			byte[] RandomSimNO = null;
			
				try {
					RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, RandomKey), 16);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			
			return RandomSimNO;
		}
		
		
		
		
		
		//--------------------- Find Admin FID UserNM by DID--------------------------------------------------
		public static String FindAdminNM(String DID_Str, BackupDownloader down)
		{
			// The first admin whose auto_DID matches supplies an FID, and the first account with
			// that FID supplies the name; returns an empty string when no account matches.
			String UserNM = "";

			String Admin_FID = "";
			
			for(int i = 0; i < down.admins.length; i++)
			{
				if(down.admins[i].auto_DID.equals(DID_Str))
				{
					Admin_FID = down.admins[i].auto_FID;
					break;
				}	
			}
			
			for(int i = 0; i < down.accounts.length; i++)
			{
				if(down.accounts[i].FID.equals(Admin_FID))
				{
					UserNM = down.accounts[i].name;
					break;
				}
			}
			
			
			return UserNM;
		}
		//----------------- End Find Admin FID UserNM by DID --------------------------------------------------
		
		
		//-------------------- For finding admin information-----------------------------------------------------
		public static int GetAdminInfo(String DID_Str, BackupDownloader down)
		{
			// Index of the first admin for the device, or -1 when none matches.
			int getIndex = -1;
			
			for(int i = 0; i < down.admins.length; i++)
			{
				if(down.admins[i].auto_DID.equals(DID_Str))
				{
					getIndex = i;
					break;
				}	
			}
			return getIndex;
		}
		//------------------- End For finding admin information-----------------------------------------------------
		
		
		//-------------------- For finding rolling sequence information-----------------------------------------------------
		public static int GetRollingInfo(String DID_Str, String FID_Str, BackupDownloader down)
		{
			// Index of the first rollSeqs entry matching both DID and FID, or -1.
			int getIndex = -1;
			
			for(int i = 0; i < down.rollSeqs.length; i++)
			{
				if(down.rollSeqs[i].DID.equals(DID_Str)&&down.rollSeqs[i].FID.equals(FID_Str))
				{
					getIndex = i;
					break;
				}	
			}
			return getIndex;
		}
		//------------------- End For finding rolling sequence information-----------------------------------------------------

		//-------------------- For finding client information-----------------------------------------------------
		// Returns "-1" if the FID is the device admin, the client index if found, or an empty list otherwise
		public static ArrayList<String> GetClientInfo(String DID_Str, String PersonalFID, BackupDownloader down)
		{
			int getIndex = 0;
			ArrayList<String> getInfo = new ArrayList<String>();


			
			for(int i = 0; i < down.admins.length; i++)
			{
				if(!down.admins[i].auto_DID.equals(DID_Str))
				{
					continue;
				}
				if(!down.admins[i].auto_FID.equals(PersonalFID))
				{
					for(int j = 0; j < down.clients.length; j++)
					{
						String Client_FID = down.clients[j].auto_FID;
						if(Client_FID.equals(PersonalFID)&&down.clients[j].auto_DID.equals(DID_Str))
						{
							getIndex = j;
							getInfo.add(Integer.toString(getIndex));
							break;
						}
					}
				}else{
					getIndex = -1;
					getInfo.add(Integer.toString(getIndex));
				}
				// This break means only the first admin with a matching DID is examined, so the
				// list holds at most one string.
				break;
			}

			return getInfo;
		}
		
		/**
		 * "F" gives 0, "1" gives 1, and any other string, such as "D", gives 2.
		 */
		public static int client_status(String status)
		{
			if(status.equals("F"))
			{
				return 0;
			}else if(status.equals("1"))
			{
				return 1;
			}else{
				return 2;
			}
		}
}
