/*
 * Reads and updates the app's local SQLite tables (tbParam, tbSecurity, tbDeviceList,
 * tbClientList, tbModalParam, tbNewSeqNO, tbWifi_Request, the access-right tables and the log
 * tables) for the locks, clients and settings the rest of the program works with. Each method asks
 * the shared helper for a writable database, runs one or two queries, copies values out of the
 * first, last or every matching row, and in most paths closes both the cursor and the database
 * before it returns. When no row matches, methods fall back to a default such as "", 0, false,
 * null or an empty array. Counter methods such as AddCommSN read the current value through their
 * own getter and then write that value plus one in a separate step. A few methods decrypt stored
 * blobs using keys obtained from Infos, Call_SSL, AESencrypt and NDKactivity.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;
import nfc.ota.OTA_RSA_Handle;

public class DB_Operation {

	/**
	 * Context passed to API_DBHelper in the constructor; no other method here reads it.
	 */
	private Context mContext;
	/**
	 * Supplies every SQLiteDatabase handle in this class; each method opens its own handle from it
	 * and closes that handle itself.
	 */
	private API_DBHelper helper;
	
	/**
	 * Only builds the helper; no database is opened until a method runs.
	 */
	public DB_Operation(Context context) {
		this.mContext = context;
		helper = new API_DBHelper(this.mContext);
	}
	
	//是否接收推播設定
	public boolean getJPush_GCM(){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT JPUSH FROM tbParam ";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        String GCM_JPUSH = "1";
        boolean IsJUPUSH = false;
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	GCM_JPUSH = cursor.getString(0);
        	if(GCM_JPUSH == null)
        		IsJUPUSH =  false;
        	else if(GCM_JPUSH.equals("1"))
        		IsJUPUSH = true;
        	else
        		IsJUPUSH =  false;
		}
        cursor.close();
        W_db.close();
        return IsJUPUSH;
	}
	//取得GCM ID
	public String get_GCMID(){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT gcmID FROM tbParam ";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        String gcmID = "";
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
			if(cursor.getString(0)!=null)
				gcmID = cursor.getString(0);
        }
        cursor.close();
        W_db.close();
        return gcmID;
	}
	//取得登入帳號
	public String GetUserNM(){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT UseNM FROM tbParam ";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        String UserNM = "";
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	UserNM = cursor.getString(0);
			if(UserNM == null)
				UserNM = "";
        }
        cursor.close();
        W_db.close();
        return UserNM;
	}
	//設定登入帳號
	public boolean SetUserNM(String UserNM){
		SQLiteDatabase W_db = helper.getWritableDatabase();
		ContentValues data_client = new ContentValues();
		data_client.put("UseNM", UserNM);
		int return_code = W_db.update("tbParam", data_client, null, null);
		W_db.close();
		if (return_code < 0)
			return false;
		else
			return true;
	}
	//取得單一欄位資料
	 public String GetSingleField(String tbNM, String FieldNM, String FieldCondition, String Value){  
    	 SQLiteDatabase W_db = helper.getWritableDatabase();
    	 String selectQuery = "SELECT "+FieldNM+" FROM "+tbNM+" where "+FieldCondition+" = ?";
         Cursor cursor = W_db.rawQuery(selectQuery, new String[]{Value});
         String return_v = "";
         if(cursor.getCount()>0){
        	 cursor.moveToFirst();
        	 return_v = cursor.getString(0);
         }
         W_db.close();
         cursor.close();
         return return_v; 
     }
	 //取得門鎖名稱
	 public String GetLockNM(String DID_Str){  
    	 SQLiteDatabase W_db = helper.getWritableDatabase();
    	 String selectQuery = "SELECT DeviceNM from tbDeviceList where DID_Str= ?";
         Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
         String return_v = "";
         if(cursor.getCount()>0){
        	 cursor.moveToFirst();
        	 return_v = cursor.getString(0);
         }
         W_db.close();
         cursor.close();
         return return_v; 
     }
	//取得手機登入的FID
	public byte[] GetFID(){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT FID from tbSecurity ";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        byte[] return_v = null;
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	return_v = cursor.getBlob(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
	}
	
	//取得FID By DID
	public String[] GetFIDbyDID(String DID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT FID from tbClientList where DID_Str= ? and (SN_Str<>'00' and SN_Str<>'0000') and ClientStatus <> 'E' and ClientStatus <> 'D' and ClientStatus <> 'G' and "
				+ " (IsCard= 'M' or IsCard= 'O' or IsCard= 'Q')";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        String[] Result = new String[cursor.getCount()];
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	// moveToNext at the end of each pass keeps the cursor row in step with index i, so
        	// Result[i] holds the i-th returned row.
        	for (int i = 0; i < cursor.getCount(); i++) {
				byte[] getFID = cursor.getBlob(0);
				String FID_Str = String_Byte.bytArrayToHex(getFID);
				Result[i] = FID_Str;
				cursor.moveToNext();
			}
        }
        W_db.close();
        cursor.close();
        return Result;
	}
	
	//取得沒有Email的FID
	public String[] getNone_EmailFID(){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT FID from tbClientList where (SN_Str<>'00' and SN_Str<>'0000') and IsCard='M' and (Email ='' or Email is null)";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        String[] Result = new String[cursor.getCount()];
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	for (int i = 0; i < cursor.getCount(); i++) {
				byte[] getFID = cursor.getBlob(0);
				String FID_Str = String_Byte.bytArrayToHex(getFID);
				Result[i] = FID_Str;
				cursor.moveToNext();
			}
        }
        W_db.close();
        cursor.close();
        return Result;
	}
	
	/**
	 * DIDs of devices with Otp1 = '1' and HideLock <> '0'. In SQL a NULL HideLock makes the <>
	 * test not true, so such rows are left out, not kept.
	 */
	public String[] getAll_OTA_Lock(){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "select DID_Str FROM tbDeviceList where HideLock<>'0' and Otp1='1'";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        String[] Result = new String[cursor.getCount()];
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	for (int i = 0; i < cursor.getCount(); i++) {
				String DID_Str = cursor.getString(0);
				Result[i] = DID_Str;
				cursor.moveToNext();
			}
        }
        W_db.close();
        cursor.close();
        return Result;
	}
	
	//取得Inherit認證的FID
	public String[] getCheck_Inherit(String DID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "select FID_Str FROM tbClientList where "
        		+ " DID_Str= ? and (IsCard='Q')";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        String[] Result = new String[cursor.getCount()];
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	for (int i = 0; i < cursor.getCount(); i++) {
				String FID_Str = cursor.getString(0);
				Result[i] = FID_Str;
				cursor.moveToNext();
			}
        }
        W_db.close();
        cursor.close();
        return Result;
	}
	//取得Inherit Response
		public String getInheritResponse(String DID_Str){
			SQLiteDatabase W_db = helper.getWritableDatabase();
			Cursor cursor_CL = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? ",
					new String[]{ DID_Str });
			int clientQty = cursor_CL.getCount();
			cursor_CL.close();
			W_db.close();
			if(clientQty>0)
				return "true";
			return "false";
		}
	//取得客戶端RSA公鑰
	public byte[] GetPublicKey(){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT PubKey, PriKey FROM tbParam";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        byte[] return_v = null;
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	return_v = cursor.getBlob(0);
        }
        // Closed before the possible second query because the same variable is reassigned to the
        // new cursor.
        cursor.close();
        if(return_v == null){
        	OTA_RSA_Handle.OTA_ClientPubKey();
        	cursor = W_db.rawQuery(selectQuery, null);
        	cursor.moveToFirst();
        	return_v = cursor.getBlob(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
	}
	//取得客戶端RSA私鑰
	public byte[] GetPrivateKey(){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT PriKey FROM tbParam";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        byte[] return_v = null;
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	return_v = cursor.getBlob(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
	}
	//取得CommSn by DID
		public int GetCommSN(String DID_Str){
			SQLiteDatabase W_db = helper.getWritableDatabase();
	        String selectQuery = "SELECT CommSeq_SN FROM tbDeviceList where DID_Str= ?";
	        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
	        int return_v = 0;
	        if(cursor.getCount()>0){
	        	cursor.moveToFirst();
	        	return_v = cursor.getInt(0);
	        }
	        W_db.close();
	        cursor.close();
	        return return_v;
		}
		//取得CommSn by Mail
		public int GetCommSNbyMail(String Email){
			SQLiteDatabase W_db = helper.getWritableDatabase();
	        String selectQuery = "SELECT tbDeviceList.CommSeq_SN FROM tbDeviceList " +
	        		"left join tbClientList on  tbClientList.DID_Str= tbDeviceList.DID_Str " +
	        		" where tbClientList.Email= ?";
	        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{Email});
	        int return_v = 0;
	        if(cursor.getCount()>0){
	        	cursor.moveToFirst();
	        	return_v = cursor.getInt(0);
	        }
	        W_db.close();
	        cursor.close();
	        return return_v;
		}
	//該門鎖是否為管理員
	public boolean IsAdmin(String DID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT SN_Str from tbClientList where DID_Str= ? and (SN_Str='00' or SN_Str='0000')";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        boolean return_v = false;
        if(cursor.getCount()>0){
        	return_v = true;
        }
        W_db.close();
        cursor.close();
        return return_v;
	}
	
	//從FID取得使用者名稱稱
	public String getUserNameByFID(String FID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT UserName, NickNM from tbClientList where FID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{FID_Str});
        String return_v = "";
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	if(cursor.getString(1)!=null && ! cursor.getString(1).equals(""))
        			return_v = cursor.getString(1);
        	else
        		return_v = cursor.getString(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
	}
	
	//是否要顯示開鎖訊息
	public boolean showNotification(String DID_Str, String FID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
		boolean EnableLockEvent = false;
		String selectQuery = "SELECT SetEvent from tbDeviceList where DID_Str= ? and (SN_Str='00' or SN_Str='0000') ";
		Cursor cursor_device = W_db.rawQuery(selectQuery, new String[]{DID_Str}); 
		if(cursor_device.getCount()>0){
			cursor_device.moveToFirst();
			if(cursor_device.getString(0) == null)
				EnableLockEvent = true;
			else if(cursor_device.getString(0).equals("1"))
				EnableLockEvent = true;
		}else{
			EnableLockEvent = true;
		}
		cursor_device.close();
        selectQuery = "SELECT NotifyFlag from tbClientList where DID_Str= ? and FID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, FID_Str});
        boolean return_v = true;
        if(EnableLockEvent){
	        if(cursor.getCount()>0){
	        	cursor.moveToFirst();
	        	if("0".equals(cursor.getString(0)))
	        		return_v = false;
	        }
        }else{
        	return_v = false;
        }
        W_db.close();
        cursor.close();
        return return_v;
	}
	
	//取得刪除特徵值(CommSN)
	public int GetDeleteSN(String DID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT SeqNO FROM tbNewSeqNO where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        int return_v = 0;
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	return_v = cursor.getInt(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
	}
	//取得客戶端CommSn byFID
		public int getClientSeqNObyFID(String DID_Str, String FID_Str){
			SQLiteDatabase W_db = helper.getWritableDatabase();
	        String selectQuery = "SELECT CommSeq_SN FROM tbClientList where DID_Str= ? and FID_Str= ?";
	        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, FID_Str});
	        int return_v = 0;
	        if(cursor.getCount()>0){
	        	cursor.moveToFirst();
	        	return_v = cursor.getInt(0);
	        }
	        W_db.close();
	        cursor.close();
	        return return_v;
		}
	//取得客戶Rolling NO byDID
	public int getClientRolling(String DID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT RollingNO FROM tbNewSeqNO where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        int return_v = 0;
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	return_v = cursor.getInt(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
	}
	//取得AdminFID
	public String getAdminFID(String DID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT Admin_FID_Str FROM tbDeviceList where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        String return_v = "";
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	return_v = cursor.getString(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
	}
	
	//是否進入Claim模式
	public boolean IsCliam(String DID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT Otp1 FROM tbDeviceList where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        boolean return_v = false;
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	if(cursor.getString(0)!=null){
        		if(cursor.getString(0).equals("1"))
        			return_v = true;
        	}
        }
        W_db.close();
        cursor.close();
        return return_v;
	}
	//取得AccessRight
	public AccessData getAccedssRight(String DID_Str, String FID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        Cursor cursor = W_db.rawQuery("SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?",
				 new String[]{DID_Str, FID_Str});
		// 需要將Cursor移動到最尾端
		cursor.moveToLast();
		AccessData getAcessData = AccessRight.DB_ToAccessData(cursor);
        W_db.close();
        cursor.close();
        return getAcessData;
	}
	//取得Rolling刪除特徵值(CommSN)
	public int GetDeleteRollingNO(String DID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT RollingNO FROM tbNewSeqNO where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        int return_v = 0;
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	return_v = cursor.getInt(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
	}
	//取得管理員RollingNO
	public int GetAdminRollingNO(String DID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT RollingNO FROM tbDeviceList where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        int return_v = 0;
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	return_v = cursor.getInt(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
	}
	//取得Single_MAC byDID
		public String GetMACID(String DID_Str){
			SQLiteDatabase W_db = helper.getWritableDatabase();
	        String selectQuery = "SELECT OriginalMACID FROM tbDeviceList where DID_Str= ?";
	        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
	        String return_v = "";
	        if(cursor.getCount()>0){
	        	cursor.moveToFirst();
	        	byte[] byte_MAC = String_Byte.HextoByteArray(cursor.getString(0).replace(":", ""));
	        	byte[] MAC_upsidedown = new byte[6];
	        	for (int i = 0; i < MAC_upsidedown.length; i++) {
	        		MAC_upsidedown[i] = byte_MAC[(MAC_upsidedown.length-1)-i];
				}
	        	return_v = String_Byte.bytArrayToHex(MAC_upsidedown);
	        }
	        W_db.close();
	        cursor.close();
	        return return_v;
		}
	//更新CommSN
	public int AddCommSN(String DID_Str, int increaseNO){
		int GetCommSN = GetCommSN(DID_Str);//取得當前值
		SQLiteDatabase W_db = helper.getWritableDatabase();
		ContentValues data_device = new ContentValues();
		data_device.put("CommSeq_SN", (GetCommSN+1));
		W_db.update("tbDeviceList", data_device, "DID_Str=? ", new String[]{DID_Str});
		W_db.close();
		return GetCommSN+1;
	}
	
	//取得暫存密碼
	public byte[] GetEnSessionKey(){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT EnSessionKey FROM tbParam";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        byte[] return_v = null;
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	return_v = cursor.getBlob(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
	}
	//尋找未綁定的門鎖
	public List<String> WaitClaimLock(){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT DID_Str FROM tbDeviceList where otp1<>'1' and (SN_Str='00' or SN_Str='0000') ";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        List<String> Lock_Str = new ArrayList<String>();
        cursor.moveToFirst();
        if(cursor.getCount()>0){
        	for (int i = 0; i < cursor.getCount(); i++) {
        		if(cursor.getString(0)!=null)
        			Lock_Str.add(cursor.getString(0));
				cursor.moveToNext();
			}
        }
        W_db.close();
        cursor.close();
        return Lock_Str;
	}
	
	
	//取得綁定時間 by DID
	public byte[] GetPariTime_DID(String DID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT JoinTime FROM tbClientList where DID_Str= ? and (SN_Str='00' or SN_Str='0000')";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        byte[] PairTime = null;
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	int JoinTime = (int) (cursor.getLong(0) / 1000);
        	PairTime = String_Byte.IntToBytes(JoinTime);
        }
        cursor.close();
        W_db.close();
        return PairTime;
	}
	//取得Seq Table byDID
	public byte[] SeqHashKey_DID(String DID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT SeqHashKey FROM tbDeviceList where DID_Str= ? and (SN_Str='00' or SN_Str='0000')";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        byte[] SeqHashKey = null;
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	SeqHashKey = cursor.getBlob(0);
        }
        cursor.close();
        W_db.close();
        return SeqHashKey;
	}

	//取得APP_MAC Key
	public byte[] APP_MAC_Key(String DID_Str) throws Exception{
		
		SQLiteDatabase W_db = helper.getWritableDatabase();
        Cursor cursor = W_db.rawQuery("SELECT Value FROM tbModalParam where ParamID_Str='3d' and DID_Str= ? ",
				 new String[]{ DID_Str });
        cursor.moveToFirst();
        byte[] DID_FID_Key = Infos.singleton().getDID_FID_Key(DID_Str);
        byte[] Skey = null;
        byte[] MAC_Key = null;
        if(cursor.getCount()>0){
        	Skey = cursor.getBlob(0);
        	MAC_Key = AESencrypt.AES_Decrypt(DID_FID_Key, Skey);
        }
        cursor.close();
        W_db.close();
        return MAC_Key;
	}
	//取得ID-F Key
	public byte[] GetDID_FID_Key(String DID_Str) throws Exception{
		SQLiteDatabase W_db = helper.getWritableDatabase();
        Cursor cursor = W_db.rawQuery("SELECT DID_Key_RandomSimNO, SDID_FID_Key FROM tbDeviceList "
        		+ "where DID_Str=? ", new String[]{ DID_Str });
        cursor.moveToFirst();
        byte[] RandomKey = null;
        byte[] Skey = null;
        byte[] AdminKey = null;
        if(cursor.getCount()>0){
        	RandomKey = cursor.getBlob(0);
        	Skey = cursor.getBlob(1);
        	byte[] Pair_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum, RandomKey), 16);
        	AdminKey = AESencrypt.AES_Decrypt(Pair_RandomSimNO, Skey);
        }
        cursor.close();
        W_db.close();
        return AdminKey;
	}
	//取得暫時金鑰
	public byte[] GetTemp_Key(String DID_Str) throws Exception{
		SQLiteDatabase W_db = helper.getWritableDatabase();
        Cursor cursor = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=?", new String[]{ DID_Str });
		// 需要將Cursor移動到最尾端
		cursor.moveToLast();//讀取最後一筆存入資料
		byte[] TID_Key = null;
        if(cursor.getCount()>0){
        	byte[] Get_PRC_RandomKey = cursor.getBlob(3);
    		byte[] S2 = cursor.getBlob(2);
    		TID_Key = NDKactivity.CallAesDecrypt(Get_PRC_RandomKey, S2);
        }
		cursor.close();
		W_db.close();
		return TID_Key;
	}
	//取得SIM卡Mimetype
	public String GetMimeType(String DID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT MimeType FROM tbDeviceList where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        String MimeType = "";
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	MimeType = cursor.getString(0);
        }
        cursor.close();
        W_db.close();
        return MimeType;
	}

	//以FID取得目前SN
	public String GetClientSN(String DID_Str, String FID_Str){
		SQLiteDatabase W_db = helper.getWritableDatabase();
		String selectQuery = "";
		Cursor cursor;
		if(!FID_Str.equals("")){
			selectQuery = "SELECT CommSeq_SN FROM tbClientList where DID_Str= ? and FID_Str= ?";
			cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, FID_Str});
		}else{
			selectQuery = "SELECT SeqNO FROM tbNewSeqNO where DID_Str= ?";
			cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
		}
        String OTA_SN = "";
        if(cursor.getCount()>0){
        	cursor.moveToFirst();
        	OTA_SN = cursor.getString(0);
        }
        cursor.close();
        W_db.close();
        return OTA_SN;
	}
	
	//以DID取得目前Wifi SEQ
		public int GetWifiSEQ(String DID_Str){
			SQLiteDatabase W_db = helper.getWritableDatabase();
			String selectQuery = "SELECT CommSEQ FROM tbWifi_Request where DID_Str= ? order by CommSEQ DESC limit 1";
			int result = 0;
			Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
	        if(cursor.getCount()>0){
	        	cursor.moveToFirst();
	        	result = cursor.getInt(0);
	        }
	        cursor.close();
	        W_db.close();
	        return result;
		}
		
		//更新Wifi SEQ
		public int AddWifiSEQ(String DID_Str, int increaseNO){
			int Wifi_SN = GetWifiSEQ(DID_Str);//取得當前值
			SQLiteDatabase W_db = helper.getWritableDatabase();
			ContentValues data_device = new ContentValues();
			data_device.put("CommSEQ", (Wifi_SN+1));
			W_db.update("tbWifi_Request", data_device, "DID_Str=? ", new String[]{DID_Str});
			W_db.close();
			return Wifi_SN+1;
		}
		//取得最新紀錄LOG
			public int GetLastLogSN(String DID_Str){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT LogSN FROM tbLog_"+DID_Str+" order by LogSN DESC limit 1";
				int result = 0;
				Cursor cursor = W_db.rawQuery(selectQuery, null);
		        if(cursor.getCount()>0){
		        	cursor.moveToFirst();
		        	result = cursor.getInt(0);
		        }
		        cursor.close();
		        W_db.close();
		        return result;
			}
		//Get Email BY FID
			public String GetEmailByFID(String FID_Str){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT Email FROM tbClientList where FID_Str= ?";
				String result = "";
				Cursor cursor = W_db.rawQuery(selectQuery, new String[]{FID_Str});
		        if(cursor.getCount()>0){
		        	cursor.moveToFirst();
		        	result = cursor.getString(0);
		        }
		        cursor.close();
		        W_db.close();
		        return result;
			}
			
			//Check Wifi Status
			public String GetWifiStatus(String DID_Str){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT Value_Str FROM tbModalParam where DID_Str= ? and ParamID_Str = ?";
				String result = "";
				Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, "23"});
		        if(cursor.getCount()>0){
		        	cursor.moveToFirst();
		        	if(cursor.getString(0)!= null)
		        		result = cursor.getString(0);
		        }
		        cursor.close();
		        W_db.close();
		        return result;
			}
			//Get DID by Original MAC
			public String GetDID_fromOriginalMAC(String MAC){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT DID_Str FROM tbDeviceList where OriginalMACID = ?";
				String result = "";
				Cursor cursor = W_db.rawQuery(selectQuery, new String[]{MAC});
		        if(cursor.getCount()>0){
		        	cursor.moveToFirst();
		        	if(cursor.getString(0)!= null)
		        		result = cursor.getString(0);
		        }
		        cursor.close();
		        W_db.close();
		        return result;
			}
			//IS Wifi Avaliable
			public boolean IsWifiAvailable(String DID_Str, boolean GetSetup){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT WifiEnable FROM tbDeviceList where DID_Str= ? ";
				boolean result = false;
				Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
		        if(cursor.getCount()>0){
		        	cursor.moveToFirst();
		        	if(cursor.getString(0)!= null){
		        		if(GetSetup)
		        			result = cursor.getString(0).equals("2");
		        		else 
		        			if(cursor.getString(0).equals("1") || cursor.getString(0).equals("2"))
		        				result = true;
		        			else
		        				result = false;
		        	}
		        }
		        cursor.close();
		        W_db.close();
		        return result;
			}
			
			//是否已經綁定Gateway
			public boolean IsGatewayPaired(String DID_Str){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT Value_Str FROM tbModalParam where DID_Str= ? and ParamID_Str = '0b'";
				boolean result = false;
				Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
		        if(cursor.getCount()>0){
		        	cursor.moveToFirst();
		        	if(cursor.getString(0)!= null)
		        		result = cursor.getString(0).equals("01");
		        	else
		        		result = false;
		        }
		        cursor.close();
				W_db.close();
		        return result;
			}
			//是否已經綁定Wifi
			public boolean IsWifiPaired(String DID_Str){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT Value_Str FROM tbModalParam where DID_Str= ? and ParamID_Str = '07'";
				boolean result = false;
				Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
		        if(cursor.getCount()>0){
		        	cursor.moveToFirst();
		        	if(cursor.getString(0)!= null)
		        		result = cursor.getString(0).equals("01");
		        	else
		        		result = false;
		        }
		        cursor.close();
				W_db.close();
		        return result;
			}
			//是否綁定Gateway
			public boolean IsGatewaySetup(String DID_Str){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT Value_Str FROM tbModalParam where DID_Str= ? and ParamID_Str = '0e'";
				boolean result = false;
				Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
		        if(cursor.getCount()>0){
		        	cursor.moveToFirst();
		        	if(cursor.getString(0)!= null)
		        		result = cursor.getString(0).equals("01");
		        	else
		        		result = false;
		        }
		        cursor.close();
				W_db.close();
		        return result;
			}
			//是否綁定Wifi
			public boolean IsWifiSetup(String DID_Str){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT Value_Str FROM tbModalParam where DID_Str= ? and ParamID_Str = '12'";
				boolean result = false;
				Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
		        if(cursor.getCount()>0){
		        	cursor.moveToFirst();
		        	if(cursor.getString(0)!= null)
		        		result = cursor.getString(0).equals("01");
		        	else
		        		result = false;
		        }
		        cursor.close();
				W_db.close();
		        return result;
			}
			//Wifi/Gateway設定的同步旗標
			public boolean IsWifiEnableSync(String DID_Str){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT ParamSync FROM tbModalParam where DID_Str= ? " +
						" and (ParamID_Str = '12' or ParamID_Str = '0e')";
				boolean result = false;
				Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
		        if(cursor.getCount()>0){
		        	cursor.moveToFirst();
		        	if(cursor.getString(0)!= null)
		        		result = cursor.getString(0).equals("1");
		        	else
		        		result = false;
		        }
		        cursor.close();
				W_db.close();
		        return result;
			}
			//Get Wifi SSID by DID
		public String getSSID(String DID_Str){
			SQLiteDatabase W_db = helper.getWritableDatabase();
			String selectQuery = "SELECT Value_Str FROM tbModalParam where DID_Str= ? and ParamID_Str='20'";
			Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
			String return_v = "";
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				if(cursor.getString(0)!=null)
					return_v = cursor.getString(0);
			}
			W_db.close();
			cursor.close();
			return return_v;
		}
		//更新Wifi同步狀態
		public boolean CheckedkWifiSync(String DID_Str){
			SQLiteDatabase W_db = helper.getWritableDatabase();
			String selectQuery = "SELECT WifiEnable FROM tbDeviceList where DID_Str= ?";
			String result = "";
			Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				if(cursor.getString(0)!=null)
					result = cursor.getString(0);
				if(result.equals("1")){
					ContentValues data_client = new ContentValues();
					data_client.put("WifiEnable", "2");
					W_db.update("tbDeviceList", data_client, "DID_Str=?", new String[]{DID_Str});
					return false;
				}
			}
			cursor.close();
			W_db.close();
			return true;
		}
			
		//Get MAC By DID
		public String GetMAC_Addr_Update(String DID_Str) {
	        SQLiteDatabase W_db = helper.getWritableDatabase();
	        String selectQuery = "SELECT MACID FROM tbDeviceList where DID_Str= ?";
	        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
	        String return_v = "";
	        if(cursor.getCount()>0){
	        	cursor.moveToFirst();
	        	return_v = cursor.getString(0);
	        }
	        W_db.close();
	        cursor.close();
	        return return_v;
	    }
		//尋找資料庫是否有該drive
		public boolean LockExist(String DID_Str){
	        SQLiteDatabase W_db = helper.getWritableDatabase();
	        String selectQuery = "SELECT DID_Str FROM tbDeviceList where DID_Str= ?";
	        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
	        boolean result = false;
	        if(cursor.getCount()>0)
	        	result = true;
	        W_db.close();
	        cursor.close();
	    	return result;
		}
		
		//取得Firmware
		public String getFW_Version(String DID_Str){
			SQLiteDatabase W_db = helper.getWritableDatabase();
			String selectQuery = "SELECT FW_Ver FROM tbDeviceList where DID_Str= ? and (SN_Str='00' or SN_Str='0000')";
			Cursor cursor;
			try{
	        cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
			}catch (Exception e) {
				W_db.close();
				return "";
			}
			String s = "";
	        if(cursor.getCount()>0){
	        	cursor.moveToFirst();
				s = cursor.getString(0);
	        }
	        W_db.close();
	        cursor.close();
	        return s;
		}
		//取得BackupNO
		public int getBackupNO(){
			SQLiteDatabase W_db = helper.getWritableDatabase();
			String selectQuery = "SELECT BackupNO FROM tbParam";
			Cursor cursor = W_db.rawQuery(selectQuery, null);
			int return_v = 0;
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				return_v = cursor.getInt(0);
			}
			W_db.close();
			cursor.close();
			return return_v;
		}
		//新增Backup
		public int getBackupNO_Add(){
			int GeBackup_NO = getBackupNO();
			SQLiteDatabase W_db = helper.getWritableDatabase();
			ContentValues data_device = new ContentValues();
			data_device.put("BackupNO", (GeBackup_NO+1));
			W_db.update("tbParam", data_device, null, null);
			W_db.close();
			return GeBackup_NO+1;
		}
		//XmlVersion
		public int getXmlVersion(){
			SQLiteDatabase W_db = helper.getWritableDatabase();
			String selectQuery = "SELECT XmlVersion FROM tbParam";
			Cursor cursor = W_db.rawQuery(selectQuery, null);
			int return_v = 0;
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				return_v = cursor.getInt(0);
			}
			W_db.close();
			cursor.close();
			return return_v;
		}
		//是否開啟密碼
		public boolean getIsPassword(){
			SQLiteDatabase W_db = helper.getWritableDatabase();
			String selectQuery = "SELECT IsPassword FROM tbParam";
			Cursor cursor = W_db.rawQuery(selectQuery, null);
			boolean return_v = false;
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				if(cursor.getString(0)!=null && cursor.getString(0).equals("1"))
					return_v = true;
				else
					return_v = false;
			}
			W_db.close();
			cursor.close();
			return return_v;
		}
		//是否開啟備份
		public boolean getIsBackup(){
			SQLiteDatabase W_db = helper.getWritableDatabase();
			String selectQuery = "SELECT IsBackup FROM tbParam";
			Cursor cursor = W_db.rawQuery(selectQuery, null);
			boolean return_v = false;
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				if(cursor.getString(0)!=null && cursor.getString(0).equals("1"))
					return_v = true;
				else
					return_v = false;
			}
			W_db.close();
			cursor.close();
			return return_v;
		}
		//取得當前Email
		public String getParamEmail(){
			SQLiteDatabase W_db = helper.getWritableDatabase();
			String selectQuery = "SELECT Email FROM tbParam";
			Cursor cursor = W_db.rawQuery(selectQuery, null);
			String return_v = "";
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				return_v = cursor.getString(0);
			}
			W_db.close();
			cursor.close();
			return return_v;
		}
			
			//是否登入
			public String getLogin(){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				Cursor cursor = null;
				String selectQuery = "SELECT IsLogin FROM tbParam";
				String return_v = "";
				try{
					cursor = W_db.rawQuery(selectQuery, null);
					if(cursor.getCount()>0){
						cursor.moveToFirst();
						if(cursor.getString(0)!=null)
							return_v = cursor.getString(0);
					}
				}catch (Exception e) {
					W_db.close();
					if(cursor!=null)
						cursor.close();
					return "";
				}
				W_db.close();
				if(cursor!=null)
					cursor.close();
				return return_v;
			}
			
			//取得備份時間
			public long getBackupTime(){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT BackupTime FROM tbParam";
				Cursor cursor = W_db.rawQuery(selectQuery, null);
				long return_v = 0;
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					if(cursor.getString(0)!=null)
						return_v = cursor.getLong(0);
				}
				W_db.close();
				cursor.close();
				return return_v;
			}
			//回傳當前密碼
			public String getLoginPass(){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT LoginPass FROM tbParam";
				Cursor cursor = W_db.rawQuery(selectQuery, null);
				String return_v = "";
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					if(cursor.getString(0)!=null)
						return_v = cursor.getString(0);
				}
				W_db.close();
				cursor.close();
				return return_v;
			}
			//回傳手機FID
			public String getSecurity_FID(){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT FID FROM tbSecurity";
				Cursor cursor = W_db.rawQuery(selectQuery, null);
				String return_v = "";
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					if(cursor.getBlob(0)!=null){
						byte[] getFID_byte = cursor.getBlob(0);
						return_v = String_Byte.bytArrayToHex(getFID_byte);
					}
				}
				W_db.close();
				cursor.close();
				return return_v;
			}
	//最後電量時間
			public int getLog_BatteryEventTime(String DID_Str){
				SQLiteDatabase W_db = helper.getWritableDatabase();
				String selectQuery = "SELECT EventTime FROM tbLog where DID_Str=? order by SN Desc limit 1";
				Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
				int return_v = 0;
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					int int_time = (int) (cursor.getLong(0)/1000);
					return_v= int_time;
				}
				W_db.close();
				cursor.close();
				return return_v;
			}
			//是否已經綁定過
				public boolean IsPaired(String DID_Str){
					boolean result_v = false;
					SQLiteDatabase W_db = helper.getWritableDatabase();
					try {
						String selectQuery = "SELECT IsPairing FROM tbDeviceList where DID_Str= ? and IsPairing='1'";
				         Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
				         if(cursor.getCount()>0)
				        	 result_v = true;
				         else
				        	 result_v = false;
				         cursor.close();
					} catch (Exception e) {
					}
					 W_db.close();
					 return result_v; 
				}
				//是否曾經配過
				public boolean IsInterrupt_Pair(String DID_Str){
					SQLiteDatabase W_db = helper.getWritableDatabase();
			         String selectQuery = "SELECT DID_Str FROM tbDeviceList where DID_Str=? ";
			         Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
			         boolean return_v = false;
			         if(cursor.getCount()>0){
			        	 return_v = true;
			        	 cursor.moveToFirst();
			         }else{
			        	 return_v = false;
			         }
			         W_db.close();
			         cursor.close();
			         return return_v; 
				}
				//是否有新版本支援NetCode
				public boolean SupportClientType(ArrayList<String> ParamType, String getType){
					SQLiteDatabase W_db = helper.getWritableDatabase();
			         String selectQuery = "SELECT DID_Str FROM tbDeviceList";
			         Cursor cursor = W_db.rawQuery(selectQuery, null);
			         boolean return_v = false;
			         ParamConvert getParam = new ParamConvert(MyApp.mContext);
			        int Index;
			         cursor.moveToFirst();
			         if(cursor.getCount()>0){
			        	 for (int i = 0; i < cursor.getCount(); i++) {
			        		  Index = getParam.getIndexByDID(cursor.getString(0));
			        		  if(Index>= 0){
			        			 if(ParamType.get(Index)!=null){
			        				 return_v = ParamType.get(Index).equals("1");
			        			 }
			        			 else{
			        				 cursor.moveToNext();
				        			 continue;
			        			 }
			        			 if(getType.equals("NetCode")){
			        				 if(MyApp.getParam.Mfg_web.get(Index).contains("codelock"))
			        					 return_v = ParamType.get(Index).equals("1");
			        				 else
			        					 return_v = false;
			        			 }
			        			 // Leaving at the first match keeps return_v true; otherwise the
			        			 // cursor moves on and a later false does not matter because a
			        			 // true would already have ended the loop.
			        			 if(return_v)
			        				 break;
			        			 else
			        				 cursor.moveToNext();
			        			 
			        		 }else
					        	 cursor.moveToNext();
							
						}
			         }
			         W_db.close();
			         cursor.close();
			         return return_v; 
				}
			//取得當前資料庫的更新NO
				public int getLastUpdateNO(){
					SQLiteDatabase W_db = helper.getWritableDatabase();
			         String selectQuery = "SELECT LastUpdateNO FROM tbParam ";
			         Cursor cursor = W_db.rawQuery(selectQuery, null);
			         int return_v = 0;
			         if(cursor.getCount()>0){
			        	 cursor.moveToFirst();
			        	 int getNO = cursor.getInt(0);
			        	 return_v = getNO;
			         }
			         W_db.close();
			         cursor.close();
			         return return_v;
				}
				
				//新增當前資料庫的更新NO 
				public int SetLastUpdateNO_Add(){
					int GeLastUpdate_NO = getLastUpdateNO();
					SQLiteDatabase W_db = helper.getWritableDatabase();
					ContentValues data_device = new ContentValues();
					data_device.put("LastUpdateNO", (GeLastUpdate_NO+1));
					W_db.update("tbParam", data_device, null, null);
					W_db.close();
					return GeLastUpdate_NO+1;
				}
			//當前開始備份的NO
				public int getUploadNO(){
					SQLiteDatabase W_db = helper.getWritableDatabase();
			         String selectQuery = "SELECT UploadNO FROM tbParam ";
			         Cursor cursor = W_db.rawQuery(selectQuery, null);
			         int return_v = 0;
			         if(cursor.getCount()>0){
			        	 cursor.moveToFirst();
			        	 int getNO = cursor.getInt(0);
			        	 return_v = getNO;
			         }
			         W_db.close();
			         cursor.close();
			         return return_v;
				}
				/**
				 * True only when the lock's AutoUnlock is exactly "1"; a null value or a missing
				 * lock gives false.
				 */
				public boolean getAutounlock_Check(String DID_Str){
					SQLiteDatabase W_db = helper.getWritableDatabase();
					String selectQuery = "SELECT AutoUnlock FROM tbDeviceList where DID_Str= ?";
					Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
					boolean return_v = false;
					if(cursor.getCount()>0){
						cursor.moveToFirst();
						if(cursor.getString(0)==null)
							return_v = false;
						else
							return_v = cursor.getString(0).equals("1");
					}
					W_db.close();
					cursor.close();
					return return_v;
				}
				
				/**
				 * COUNT always yields one row, even with no devices, so the decision rests on the
				 * counted value: 0 gives false, and 1 or more gives true.
				 */
				public boolean getAnyLock_Auto(){
					SQLiteDatabase W_db = helper.getWritableDatabase();
					String selectQuery = "SELECT count(AutoUnlock) FROM tbDeviceList where AutoUnlock= '1'";
					Cursor cursor = W_db.rawQuery(selectQuery, null);
					boolean return_v = false;
					if(cursor.getCount()>0){
						cursor.moveToFirst();
						int getCount = cursor.getInt(0);
						if(cursor.getInt(0) > 0)
							return_v = true;
					}
					W_db.close();
					cursor.close();
					return return_v;
				}
				//確保Table存在
					public boolean IsTableWork(String TableNM){
						SQLiteDatabase W_db = helper.getWritableDatabase();
						 String selectQuery = "SELECT name FROM sqlite_master WHERE name = ? and type='table' ";
				         Cursor cursor = null;
				         boolean return_v = false;
				         try {
				         cursor = W_db.rawQuery(selectQuery, new String[]{TableNM});
				         if(cursor != null && cursor.getCount()>0){
				        	 return_v = true;
				         }
						}catch(Exception e){
							
						}
				         W_db.close();
				         if(cursor != null)
				        	 cursor.close();
						 return return_v;
					}
					
					//是否正在配對
					public boolean IsPairing(String DID_Str){
						SQLiteDatabase W_db = helper.getWritableDatabase();
						 String selectQuery = "SELECT IsPairing FROM tbDeviceList WHERE DID_Str= ? ";
						 Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
				         boolean return_v = false;
				         if(cursor != null && cursor.getCount()>0){
				        	 cursor.moveToFirst();
				        	 if(cursor.getInt(0) == 1)
				        		 return_v = true;
				        	 else 
				        		 return_v = false;
				         }
				         W_db.close();
						 cursor.close();
						 return return_v; 
					}
					//NetCode是否已同步
					public boolean IsNetCodeSynced(String DID_Str){
						SQLiteDatabase W_db = helper.getWritableDatabase();
						 String selectQuery = "SELECT ParamSync FROM tbModalParam WHERE DID_Str= ? and ParamID_Str='06'";
						 Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
				         boolean return_v = true;
				         cursor.moveToFirst();
				         if(cursor != null && cursor.getCount()>0){
				        	 if(cursor.getString(0)!=null){
				        		 if(cursor.getString(0).equals("1"))
					        		 return_v = false;
					        	 else 
					        		 return_v = true;
				        	 }
				         }
				         W_db.close();
						 cursor.close();
						 return return_v; 
					}
					//已經是否同步過Implicit Token
					public boolean IsImpToken_OK(String DID_Str){
						SQLiteDatabase W_db = helper.getWritableDatabase();
						String selectQuery = "SELECT Value_Str FROM tbModalParam where DID_Str= ? and ParamID_Str = ?";
						Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, "27"});
						boolean return_v = false;
						if(cursor != null && cursor.getCount()>0){
							cursor.moveToFirst();
							String getValue = cursor.getString(0);
				        	 if(getValue != null && getValue.length()==16)
				        		 return_v = true;
				        	 else 
				        		 return_v = false;
						}
						W_db.close();
						cursor.close();
						return return_v;
					}
				//取得AR_4byte
					public AccessRight_4byte.temp_AR_4byte getAR_4byte(String DID_Str, String FID_Str){
						SQLiteDatabase W_db = helper.getWritableDatabase();
					     String selectQuery = "SELECT StartTime, EndTime, WeekMark, SuspendFlag FROM tbAccessRight_4byte " +
		 						"WHERE DID_Str= ? and FID_Str= ?";
					     Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, FID_Str});
					     AccessRight_4byte.temp_AR_4byte getData = new AccessRight_4byte.temp_AR_4byte();
					     if(cursor != null && cursor.getCount()>0){
					    	 cursor.moveToFirst();
					    	 for (int i = 0; i < cursor.getCount(); i++) {
					    		 int start = cursor.getInt(0);
					    		 int end = cursor.getInt(1);
					    		 String weekMark = cursor.getString(2);
					    		 String SuspendFlag = cursor.getString(3);
					    		 getData.StartTime.add(cursor.getInt(0));
					    		 getData.EndTime.add(cursor.getInt(1));
					    		 getData.WeekMark.add(cursor.getString(2));
					    		 getData.SuspendFlag.add(cursor.getString(3));
					    		 AccessRight_4byte getAR = new AccessRight_4byte();
					    		 byte WeekByte = getAR.TransferWeekToByte(cursor.getString(2), SuspendFlag != null && SuspendFlag.endsWith("1"));
					    		 byte[] AR_Data = getAR.TransferDatatoByte(WeekByte, start, end);
					    		 getData.AR_4byte.add(AR_Data);
					    		cursor.moveToNext();
							}
					    	 
					     }
					      W_db.close();
					      cursor.close();
					      return getData;
					}
					//取得TimeZone
					public String getTimeZone(String DID_Str) {
						 SQLiteDatabase W_db = helper.getWritableDatabase();
						 String selectQuery = "SELECT Value_Str FROM tbModalParam where DID_Str= ? and ParamID_Str='05'";
						 Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
						 String result_v = "";
						 cursor.moveToFirst();
						 if(cursor.getCount()>0){
							 result_v = cursor.getString(0);
						 }
						 W_db.close();
						 cursor.close();
						 return result_v;
					}
					//取得Client的停用權限
					public String getClientSuspend(String DID_Str, String FID_Str){
						SQLiteDatabase W_db = helper.getWritableDatabase();
					     String selectQuery = "SELECT SuspendFlag FROM tbClientList where DID_Str= ? and FID_Str= ?";
					     Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, FID_Str});
					     String result_v = "";
						 cursor.moveToFirst();
					     if(cursor != null && cursor.getCount()>0){
					    	 if(cursor.getString(0)!=null)
					    		 result_v = cursor.getString(0);
					     }else{
					    	 result_v = "";
					     }
					      W_db.close();
					      cursor.close();
					      return result_v;
					}
					
					//取得ChannelMode AR
					public byte[] getChannelModeAR(String DID_Str){
						SQLiteDatabase W_db = helper.getWritableDatabase();
					     String selectQuery = "SELECT Value FROM tbModalParam where DID_Str= ? and ParamID_Str='25'";
					     Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
					     byte[] result_v = null;
						 cursor.moveToFirst();
					     if(cursor != null && cursor.getCount()>0){
					    	 result_v = cursor.getBlob(0);
					     }else{
					    	 result_v = null;
					     }
					      W_db.close();
					      cursor.close();
					      return result_v;
					}
					
					//取得AR type
					public String getAR_Type(String DID_Str, String FID_Str){
						SQLiteDatabase W_db = helper.getWritableDatabase();
					     String selectQuery = "SELECT AR_Type FROM tbClientList where DID_Str= ? and FID_Str=?";
					     Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, FID_Str});
					     String result_v = "";
						 cursor.moveToFirst();
					     if(cursor != null && cursor.getCount()>0){
					    	 if(cursor.getString(0)!=null)
					    		 result_v = cursor.getString(0);
					     }else{
					    	 result_v = "";
					     }
					      W_db.close();
					      cursor.close();
					      return result_v;
					}
					
				
				//取得AccessStatus
					public String getAccessStatus(String DID_Str, String FID_Str, String TableNM){
						SQLiteDatabase W_db = helper.getWritableDatabase();
					     String selectQuery = "SELECT AccessStatus FROM "+ TableNM +" where DID_Str= ? and FID_Str=?";
					     Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, FID_Str});
					     String result_v = "";
						 cursor.moveToFirst();
					     if(cursor != null && cursor.getCount()>0){
					    	 if(cursor.getString(0)!=null)
					    		 result_v = cursor.getString(0);
					     }else{
					    	 result_v = "";
					     }
					      W_db.close();
					      cursor.close();
					      return result_v;
					}
				//取得ClientStatus
					public String getClientStatus(String DID_Str, String FID_Str){
						SQLiteDatabase W_db = helper.getWritableDatabase();
					     String selectQuery = "SELECT ClientStatus FROM tbClientList where DID_Str= ? and FID_Str=?";
					     Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, FID_Str});
					     String result_v = "";
						 cursor.moveToFirst();
					     if(cursor != null && cursor.getCount()>0){
					    	 if(cursor.getString(0)!=null)
					    		 result_v = cursor.getString(0);
					     }else{
					    	 result_v = "";
					     }
					      W_db.close();
					      cursor.close();
					      return result_v;
					}
				
					
			//以CommCode取得最新Wifi請求的FID
				public String getFID_fromWifiComm(String DID_Str, int WifiSeq, String CommMode){
					SQLiteDatabase W_db = helper.getWritableDatabase();
					String selectQuery = "SELECT FID_Str, LockSEQ FROM tbWifi_Request " +
							"where DID_Str= ? and CommCode= ? Order by LockSEQ DESC limit 1";
				     Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, CommMode});
				     String result_v = "";
					 cursor.moveToFirst();
				     if(cursor != null && cursor.getCount()>0){
				    	 int LockSEQ = cursor.getInt(1);
				    	 if(cursor.getString(0)!=null){
				    		 result_v = cursor.getString(0);
				    		 if(result_v.equals(""))
				    			 result_v = "TempData";
				    	 }
				     }else{
				    	 result_v = "";
				     }
				      W_db.close();
				      cursor.close();
				      return result_v;
				}
				//以DID取得SN_NO
				public String getSN_Str(String DID_Str){
					SQLiteDatabase W_db = helper.getWritableDatabase();
				     String selectQuery = "SELECT SN_Str FROM tbDeviceList where DID_Str= ? ";
				     Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
				     String result_v = "";
					 cursor.moveToFirst();
				     if(cursor != null && cursor.getCount()>0){
				    	 result_v = cursor.getString(0);
				     }else{
				    	 result_v = "";
				     }
				      W_db.close();
				      cursor.close();
				      return result_v;
				}	
				
				//取得Login Hash相關資料
				public String getLogin_Hash(String DataType){
					SQLiteDatabase W_db = helper.getWritableDatabase();
				     String selectQuery = "SELECT LoginSimpleHash, LoginTime, LoginNO FROM tbParam ";
				     Cursor cursor = W_db.rawQuery(selectQuery, null);
				     String result_v = "";
					 cursor.moveToFirst();
				     if(cursor != null && cursor.getCount()>0){
				    	 if(DataType.equals("LoginSimpleHash"))
				    		 result_v = cursor.getString(0);
				    	 else if(DataType.equals("LoginTime"))
				    		 result_v = cursor.getString(1);
				    	 else if(DataType.equals("LoginNO"))
				    		 result_v = cursor.getString(2);
				     }
				     if(result_v == null)
				     	result_v = "";
				     W_db.close();
				     cursor.close();
				     return result_v;
				}
				
				//以DID取得Client Hash
					public String getDID_LoginHash(String DID_Str){
						SQLiteDatabase W_db = helper.getWritableDatabase();
					     String selectQuery = "SELECT DID_LoginHash FROM tbDeviceList where DID_Str= ?";
					     Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
					     String result_v = "";
						 cursor.moveToFirst();
					     if(cursor != null && cursor.getCount()>0){
					    	 if(cursor.getString(0)!=null)
					    		 result_v = cursor.getString(0);
					     }else{
					    	 result_v = "";
					     }
					      W_db.close();
					      cursor.close();
					      return result_v;
					}
	
}
