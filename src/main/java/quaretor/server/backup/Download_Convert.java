/*
 * Turns a downloaded server backup into rows of the app's local database. Download_GetData drives
 * it in a fixed order: it converts locks and clients, saves them, and then converts temp keys,
 * access rights, logs and rolling sequences against those saved rows before a second save. Each
 * Convert* method fills one scratch row object held in an instance field. That row is then added
 * to lists in the static Convert_collect.get_DownCollectList, which SaveDB later writes table by
 * table. Progress timestamps are appended to DownTime.txt between phases, and the run ends by
 * updating the tbParam flags.
 */
package quaretor.server.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;
import quaretor.server.xml.ScreenLock_LoginHash;

import com.melrato.quaretor.backup.BackupDownloader;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.SQL_Print;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

/**
 * Not thread-safe: the scratch row fields and dateFormat are shared by every method, so one
 * instance should run one download at a time.
 */
public class Download_Convert {

	/**
	 * The context is used for every Infos and table-object call, so it must not be null.
	 */
	public Download_Convert(Context any_Context){
		mContext=any_Context;
	}
	/**
	 * Handed to each tb* row constructor and to the database helpers; ConvertAccessRight_4byte and
	 * ConvertParam use MyApp.mContext instead.
	 */
	private Context mContext;
	/**
	 * Created anew at the start of each Download_GetData and only used to choose between the
	 * 1-byte and 4-byte access-right tables.
	 */
	private ParamConvert getXml_Obj;
	/**
	 * Used only for the DST dates in ConvertDeviceList, which are built as year/month/day;
	 * SimpleDateFormat is not thread-safe, which is one more reason to keep a single download per
	 * instance.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Scratch rows: the caller creates a fresh object in each of these fields before calling the
	 * matching Convert* method. Without that, the same object would be filled again and added to a
	 * list twice, and both list entries would hold the last values.
	 */
	private tbDeviceList get_tbDeviceList;
	private tbClientList get_tbClientList;
	private tbModalParam get_tbModalParam;
	private tbPRC_TID get_tbPRC_TID;
	private tbNewSeqNO get_tbNewSeqNO;
	private tbLog get_tbLog;	
	private tbWifi_Request get_tbWifi_Request;
	private tbWifi_Response get_tbWifi_Response;
	
	/**
	 * The steps depend on each other's database writes. Device and client rows must be stored, in
	 * the first SaveDB call, before ConvertAccessRight* and ConvertLog query tbClientList.
	 * Everything converted after that is stored by the second SaveDB call. get_Convert_collect
	 * supplies the lists the rows are collected into.
	 */
	public void Download_GetData(BackupDownloader down,Convert_collect get_Convert_collect)
	{
		// Each phase appends one timestamped line to DownTime.txt, so the file gives a rough
		// timing of every stage of a restore.
		file_stream.writeText_continue("Info","DownTime.txt", "get all data"+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
		// Writes the current FID and user name into tbSecurity before anything else runs.
		ConvertSecurity(down);
		getXml_Obj=new ParamConvert(mContext);
		//1.lock list(need before client list) 
		for(int i=0;i<down.locks.length;i++)
		{
			// ConvertDeviceList also adds tbModalParam rows for locks that have Wi-Fi info, so
			// modal parameters are collected here but saved only in the second phase.
			get_tbDeviceList = new tbDeviceList(mContext);
			ConvertDeviceList(down,i);
			get_Convert_collect.get_DownCollectList.tbDeviceList.add(get_tbDeviceList);
		}
		//2.client list	(need before log list)
		for(int i=0;i<down.clients.length;i++){
			// ConvertClientList adds the row to the list itself, and may skip it entirely; clients
			// that belong neither to a lock without an own client entry nor to the current FID
			// produce no row.
			get_tbClientList = new tbClientList(mContext);
			ConvertClientList(down,i);
		}

		//STORE DB  (first phase to get public and every one fid )
		SaveDB(get_Convert_collect,true,down);
		// At this point tbDeviceList and tbClientList hold the backup's rows, and tbAccessRight
		// and tbAccessRight_4byte have been emptied by the first-phase save.
		file_stream.writeText_continue("Info","DownTime.txt", "1st phase: "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
		
		//third phase FIDKey and SharedKey  (tempkey)
		Request_UpdateAccount r = new Request_UpdateAccount(mContext);
		// Queues an account-update request with the pending-request maker before the temp keys are
		// built; only the put is made here.
		PendingRequestMaker.singleton(mContext).put(r);
		// Runs the login-hash check between the first save and the temp-key conversion.
		ScreenLock_LoginHash.CheckLoginHash();
		
		// Temp keys from the server: a row is kept only when a DID_FID_Key for the lock can be
		// read from Infos.
		for(int i=0;i<down.tempKeys.length;i++)
		{
			get_tbPRC_TID = new tbPRC_TID(mContext);
			ConvertTID_Key(down,i);
		}
		
		//ClientTID
		for(int i=0;i<down.locks.length;i++)
		{
			// The loop runs once per lock, not per client, because ConvertTID_Key_Client looks up
			// the current user's own client entry for each lock.
			get_tbPRC_TID = new tbPRC_TID(mContext);
			ConvertTID_Key_Client(down,i);
		}
		
		file_stream.writeText_continue("Info","DownTime.txt", "temp key: "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
		//for user lock , need data from client list
		AccessRight_4byte AR_Obj= new AccessRight_4byte();
		
		// AR_Obj is created once and shared by every 4-byte conversion in this loop.
		for(int i=0;i<down.clients.length;i++)
		{
			// The lock's DID decides the table: a code lock goes to tbAccessRight_4byte, any other
			// lock to tbAccessRight.
			if(!getXml_Obj.IsCodeLock(down.clients[i].auto_DID))
			{
				tbAccessRight get_tbAccessRight= new tbAccessRight(mContext);
				ConvertAccessRight(down,i,get_tbAccessRight);
			}else{
				tbAccessRight_4byte get_tbAccessRight_4byte= new tbAccessRight_4byte(mContext);
				ConvertAccessRight_4byte(down,i,get_tbAccessRight_4byte,AR_Obj);
			}
		}
		
		file_stream.writeText_continue("Info","DownTime.txt", "access right: "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
		//log list
		for(int i=0;i<down.logs.length;i++){
			// Logs are converted after clients are saved so that ConvertLog can take user and nick
			// names from tbClientList.
			get_tbLog = new tbLog(mContext);
			ConvertLog(down,i);
			get_Convert_collect.get_DownCollectList.tbLog.add(get_tbLog);
		}
		
		file_stream.writeText_continue("Info","DownTime.txt", "logs: "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
		
		//rollSeqs
		for(int i=0;i<down.rollSeqs.length;i++){
			// ConvertNewSeqNO keeps only the sequences whose FID is the current user's, so this
			// list can be shorter than rollSeqs.
			get_tbNewSeqNO=new tbNewSeqNO(mContext);
			ConvertNewSeqNO(down,i);
		}
		
		file_stream.writeText_continue("Info","DownTime.txt", "rollSeqs: "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
		
		//STORE DB (second phase)
		SaveDB(get_Convert_collect,false,down);
		file_stream.writeText_continue("Info","DownTime.txt", "Save all: "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
		
		//Clear update flag and split table
		db_backup getClear=new db_backup(mContext);
		// Post-save cleanup: the update flags are cleared and the trigger tables dropped, then the
		// lock is taken before tbParam is marked as logged in and backed up.
		getClear.ClearUpdateFlag(true);
		TransferDB getTrans = new TransferDB(mContext);
		getTrans.DeleteTriggerTables(false);
		MyApp.getLock();
		// Sets login, password and backup flags in tbParam; the status flags below are reset only
		// after it returns.
		ConvertParam(down);
		MyApp.UnderBackup_Manual=false;
		QuaretorMain_1.StatusPage="";
		file_stream.writeText_continue("Info","DownTime.txt", "Done: "+MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) +"\n", true);
	}
	
	//Store total collection to DB one table by one table
	private void SaveDB(Convert_collect  get_Convert_collect,boolean FirstTime,BackupDownloader down){
		// Walks the declared fields of CollectList by reflection and matches each one by name to a
		// table branch. The JVM does not specify the order of getDeclaredFields, so the branches
		// run in whatever order it returns. Field names with no branch are skipped; for example,
		// no branch here writes tbAccessRight, tbAccessRight_4byte or any Wi-Fi list.
		Convert_collect.CollectList getObject= get_Convert_collect.get_DownCollectList;
		// getDeclaredFields is called again on every pass, because the array is not kept between
		// iterations.
		for(int j=0;j<getObject.getClass().getDeclaredFields().length;j++){
			//get table name
			String getNM=getObject.getClass().getDeclaredFields()[j].getName();
			 
			// The first phase handles only tbDeviceList and tbClientList; every other table waits
			// for the second call with FirstTime false.
			if(FirstTime){	
				if(getNM.equals("tbDeviceList")){
					//delete all of table
					String selectQuery="Delete FROM "+ getNM;
					// Delete then insert: the table ends up holding only the downloaded rows, and
					// a row left only locally is lost.
					Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null,"");
					
					//write data to table
					for(int i=0;i<get_Convert_collect.get_DownCollectList.tbDeviceList.size();i++)
					{
						// A device row whose SN_Str is "00" or "0000" gets an extra client row
						// through insertAdminClient before it is stored. ConvertDeviceList gives
						// SN_Str the value "0000" when the current FID has no client entry for the
						// lock. The tbClientList branch deletes every row of that table, so an
						// appended row stays only when that branch has already run earlier in the
						// loop.
						if(get_Convert_collect.get_DownCollectList.tbDeviceList.get(i).SN_Str.equals("00") || get_Convert_collect.get_DownCollectList.tbDeviceList.get(i).SN_Str.equals("0000")){
							insertAdminClient(i,down);
						}
						// Rows are stored by index, so StoreToDB reads entry i of the named list
						// in getObject.
						get_Convert_collect.StoreToDB(getNM,i,get_Convert_collect.get_DownCollectList);
					}
				}
				if(getNM.equals("tbClientList")){
					//delete all of table
					String selectQuery="Delete FROM "+ getNM;
					// Clearing the client list also empties both access-right tables; they are
					// filled again later by ConvertAccessRight and ConvertAccessRight_4byte.
					Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null,"");
					
					selectQuery="Delete FROM "+"tbAccessRight";
					Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null,"");
					
					selectQuery="Delete FROM "+"tbAccessRight_4byte";
					Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null,"");
					
					//write data to table
					for(int i=0;i<get_Convert_collect.get_DownCollectList.tbClientList.size();i++)
					{
						get_Convert_collect.StoreToDB(getNM,i,get_Convert_collect.get_DownCollectList);
					}
				}
				
			}else{
				// Second phase: modal parameters, temp keys, sequence numbers and logs are each
				// replaced in full, with the same delete-then-insert pattern as the first phase.
				if(getNM.equals("tbModalParam")){
					//delete all of table
					String selectQuery="Delete FROM "+ getNM;
					Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null,"");
					
					//write data to table
					for(int i=0;i<get_Convert_collect.get_DownCollectList.tbModalParam.size();i++)
					{
						get_Convert_collect.StoreToDB(getNM,i,get_Convert_collect.get_DownCollectList);
					}
				}
				// Holds both the rows from ConvertTID_Key and those from ConvertTID_Key_Client,
				// which share this list.
				if(getNM.equals("tbPRC_TID")){
					//delete all of table
					String selectQuery="Delete FROM "+ getNM;
					Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null,"");
					
					//write data to table
					for(int i=0;i<get_Convert_collect.get_DownCollectList.tbPRC_TID.size();i++)
					{
						get_Convert_collect.StoreToDB(getNM,i,get_Convert_collect.get_DownCollectList);
					}
				}
				if(getNM.equals("tbNewSeqNO")){
					//delete all of table
					String selectQuery="Delete FROM "+ getNM;
					Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null,"");
					
					//write data to table
					for(int i=0;i<get_Convert_collect.get_DownCollectList.tbNewSeqNO.size();i++)
					{
						get_Convert_collect.StoreToDB(getNM,i,get_Convert_collect.get_DownCollectList);
					}
				}
				// After the logs are stored, the table is printed and then split into per-lock
				// tables. The split runs after the inserts because it works from the main tbLog
				// data, as the comment below notes.
				if(getNM.equals("tbLog")){
					//delete all of table
					String selectQuery="Delete FROM "+ getNM;
					Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null,"");
					
					//write data to table
					for(int i=0;i<get_Convert_collect.get_DownCollectList.tbLog.size();i++)
					{
						get_Convert_collect.StoreToDB(getNM,i,get_Convert_collect.get_DownCollectList);
					}
					
					//test sql print ,check all tbLog
					SQL_Print getPrint= new SQL_Print(mContext);
					
					String select_Text="select * from tbLog";
					// The empty second and third arguments leave the query as the whole filter, so
					// every tbLog row is printed.
					getPrint.GeneralSQL("tbLog","","",select_Text);
					
					//do split data after put the main data from back end
					TransferDB SplitLog = new TransferDB(mContext);
					// Old split tables are dropped first so that SplitLog starts from the newly
					// stored rows.
					SplitLog.DropLogTables();
					SplitLog.SplitLog();
				}
				
			}//if FirstTime
		}//get table
	}
	
	/**
	 * Fills get_tbDeviceList from down.locks[Index]. There are two branches, chosen by whether the
	 * current FID has a client entry for this lock. It also adds tbModalParam rows when the lock
	 * appears in down.wifiInfos.
	 */
	private void ConvertDeviceList(BackupDownloader down,int Index)
	{
		
		// The current user's FID; it decides the branch below and becomes FID_Str when there is no
		// client entry.
		String PersonalFID=Infos.singleton(mContext).getFid();
		
		get_tbDeviceList.DID_Str=down.locks[Index].DID;
		
		//String of name
		get_tbDeviceList.DeviceNM=down.locks[Index].name;
		
		//device SN no
		get_tbDeviceList.DeviceNO="";
		
		//Administrator
		get_tbDeviceList.Administrator=ConvertMap.FindAdminNM(get_tbDeviceList.DID_Str,down);
		
		get_tbDeviceList.SIMNO="";
		
		//DID get back end DID_Str and transfer to byte
		get_tbDeviceList.DID=String_Byte.HextoByteArray(get_tbDeviceList.DID_Str);
		
		ArrayList<String> GetClientIndex=ConvertMap.GetClientInfo(get_tbDeviceList.DID_Str, PersonalFID, down);
		// GetClientInfo returns its index as text in element 0; -1 means the current FID has no
		// client entry for this lock's DID.
		int ClientIndex=Integer.parseInt(GetClientIndex.get(0));
		
		// No own client entry. The row is keyed to the current FID as Admin_FID_Str, with a zero
		// 2-byte DID_FID_SN and SN_Str set to "0000".
		if(ClientIndex==-1){
			try {
				byte[] DID_FID_Key_original=Infos.singleton(mContext).getDID_FID_Key(get_tbDeviceList.DID_Str);
				String_Byte.bytArrayToHex(DID_FID_Key_original);
			} catch (Exception e) {
				e.printStackTrace();
			}
            // The zero serial "0000" is the value SaveDB checks before it calls insertAdminClient.
            get_tbDeviceList.DID_FID_SN = new byte[2];
            get_tbDeviceList.SN_Str = "0000";
            
            get_tbDeviceList.Admin_FID_Str = PersonalFID;
			
            // The key is built only when down.admins has an entry for this DID; otherwise
            // SDID_FID_Key and DID_Key_RandomSimNO keep whatever the new row object started with.
            int AdminIndex=ConvertMap.GetAdminInfo(get_tbDeviceList.DID_Str, down);
            if(AdminIndex>-1){
    			byte[] DID_FID_Key_byte=String_Byte.HextoByteArray(down.admins[AdminIndex].DID_FID_Key);
    			
    			// A fresh random 16-byte value for each conversion. The raw value is kept in
    			// DID_Key_RandomSimNO, and the key actually used for encryption is derived from it
    			// by ConvertMap.RandomSimNO.
    			byte [] RandomKey = new byte[16];
    			SecureRandom sr = new SecureRandom();
    			sr.nextBytes(RandomKey);
    			
    			get_tbDeviceList.DID_Key_RandomSimNO = RandomKey;
    			
    			byte[] TransferRandomKey=ConvertMap.RandomSimNO(RandomKey);
    			
    			// Only the first 16 bytes of the native AES output are kept. Arrays.copyOf pads
    			// with zeros if the output is shorter.
    			get_tbDeviceList.SDID_FID_Key=Arrays.copyOf(NDKactivity.CallAesEncrypt(DID_FID_Key_byte, TransferRandomKey), 16);
    			//test decrypt to verify
    			byte[] Pair_RandomSimNO = null;
    			try {
    				Pair_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(GlobalVar.simNum,get_tbDeviceList.DID_Key_RandomSimNO), 16);
    			} catch (Exception e1) {
    				e1.printStackTrace();
    			}
    			try {
    				AESencrypt.AES_Decrypt(Pair_RandomSimNO,get_tbDeviceList.SDID_FID_Key);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
            }
			
			//default rolling is none
			int RollingIndex=ConvertMap.GetRollingInfo(get_tbDeviceList.DID_Str,PersonalFID,down);
			// Rolling and sequence numbers are copied only when a rollSeqs entry matches this DID
			// and the current FID; otherwise the row keeps its defaults.
			if(RollingIndex>-1){
				get_tbDeviceList.RollingNO= down.rollSeqs[RollingIndex].roll;
				get_tbDeviceList.CommSeq_SN = down.rollSeqs[RollingIndex].seq;
			}
            get_tbDeviceList.FID_Str = PersonalFID;
            get_tbDeviceList.IsPairing=1;
		}else{
			// Own client entry exists: the serial and keys come from that client record.
			get_tbDeviceList.DID_FID_SN = String_Byte.HextoByteArray(down.clients[ClientIndex].DID_FID_SN);
			get_tbDeviceList.SN_Str=down.clients[ClientIndex].DID_FID_SN;
			
			//Admin_FID
			int AdminIndex=ConvertMap.GetAdminInfo(get_tbDeviceList.DID_Str, down);
			if(AdminIndex>-1){
				// Admin_FID_Str is set only when an admin entry exists for the DID.
				get_tbDeviceList.Admin_FID_Str=down.admins[AdminIndex].auto_FID;
			}
				
			//DID_key - get from client list
			byte [] RandomKey = new byte[16];
			SecureRandom sr = new SecureRandom();
			sr.nextBytes(RandomKey);
			
			// When the client has a DID_FID_Key, it is encrypted under the key derived by
			// RandomSimNO. When it does not, DID_TID_Key is encrypted under the raw random bytes
			// instead, with no derivation.
			if(!down.clients[ClientIndex].DID_FID_Key.equals(""))	//has DID_FID_Key
            {
				byte[] DID_FID_Key_byte=String_Byte.HextoByteArray(down.clients[ClientIndex].DID_FID_Key);
				
				get_tbDeviceList.DID_Key_RandomSimNO = RandomKey;
				byte[] TransferRandomKey=ConvertMap.RandomSimNO(RandomKey);
				
				get_tbDeviceList.SDID_FID_Key=Arrays.copyOf(NDKactivity.CallAesEncrypt(DID_FID_Key_byte, TransferRandomKey), 16);
            }else{
            	byte[] DID_FID_Key_byte=String_Byte.HextoByteArray(down.clients[ClientIndex].DID_TID_Key);
            	get_tbDeviceList.DID_Key_RandomSimNO = RandomKey;
				// As in the other branches, only the first 16 bytes of the AES result are stored.
				get_tbDeviceList.SDID_FID_Key=Arrays.copyOf(NDKactivity.CallAesEncrypt(DID_FID_Key_byte, get_tbDeviceList.DID_Key_RandomSimNO), 16);
            }
			
			//Rolling NO & Seq (for enable)
			String ClientFID=down.clients[ClientIndex].auto_FID;
            // The lookup uses the client's FID from the backup, not PersonalFID, although in this
            // branch the entry was found for PersonalFID.
            int RollingIndex=ConvertMap.GetRollingInfo(get_tbDeviceList.DID_Str, ClientFID, down);
            if(RollingIndex>-1){
            	get_tbDeviceList.RollingNO = down.rollSeqs[RollingIndex].roll;
                get_tbDeviceList.CommSeq_SN = down.rollSeqs[RollingIndex].seq;
            }
            
            //ClientFID
            get_tbDeviceList.FID_Str = ClientFID;
		}
		
		//Notes
		get_tbDeviceList.Notes="";
		
		
		//ENABLE
		get_tbDeviceList.EnablePIN="";
		get_tbDeviceList.EnableGIN="";
		get_tbDeviceList.NeedDel_Sync="0";
		get_tbDeviceList.NeedPIN_Sync="0";
		get_tbDeviceList.NeedGIN_Sync="0";
		
		
		//HideLock
		get_tbDeviceList.HideLock="1";
		
		get_tbDeviceList.EnableBLT="";
		get_tbDeviceList.NeedBLT_Sync="";
		get_tbDeviceList.GIN="";
		get_tbDeviceList.FPIN="";
		
		//LowBattery
		get_tbDeviceList.LowBattery=ConvertMap.LowBattery_down(down.locks[Index].battery_status);
		
		//GIN_Sync_FPIN
		get_tbDeviceList.UR_NM_Sync="";
		get_tbDeviceList.NeedFPIN_Sync="";
		
		get_tbDeviceList.OriginalPIN="";
		get_tbDeviceList.OriginalGIN="";
		
		//firmware version
		get_tbDeviceList.FW_Ver=down.locks[Index].firmware_version;
		
		//last_log_sn    byte to int
		byte[] log_sn_byte=String_Byte.HextoByteArray(down.locks[Index].last_log_sn);
		// last_log_sn must decode to at least 4 bytes, so at least 8 hex characters; a shorter
		// value throws ArrayIndexOutOfBoundsException and aborts the whole download. Any bytes
		// after the first 4 are ignored.
		get_tbDeviceList.LogSN=(int)String_Byte.BytesToInt(new byte[]{log_sn_byte[0],log_sn_byte[1],log_sn_byte[2],log_sn_byte[3]});
		
		//LockNM_Sync
		get_tbDeviceList.LockNM_Sync="0";
		
		//Lock_NickNM 
		get_tbDeviceList.Lock_NickNM="";
		
		//OTP1 is claimed
		if(down.locks[Index].is_claimed==true){
			get_tbDeviceList.Otp1="1";
		}else{
			get_tbDeviceList.Otp1="0";
		}
		
		get_tbDeviceList.Otp2="";
		get_tbDeviceList.Otp3="";
		get_tbDeviceList.Otp4="";
		get_tbDeviceList.Otp5="";
		
		//MimeType 
		get_tbDeviceList.MimeType=GlobalVar.MimeType;
		
		//SimKeyFlag
		get_tbDeviceList.SimKeyFlag="";
		
		//SeqHashKey 
		get_tbDeviceList.SeqHashKey=null;
		
		//PhoneClient (IsCard)
		get_tbDeviceList.PhoneClient="";
		
		//OTA_Lock
		get_tbDeviceList.OTA_Lock="1";
		
		//UnRead flag
		get_tbDeviceList.UnRead="1";
				
		//Duplicate NM
		get_tbDeviceList.DuplicateNM="";
		
		//SetEvent = device_name change
		get_tbDeviceList.SetEvent="1";
		
		//NewClientEvent flag
		get_tbDeviceList.NewClientEvent="1";
		
		//Lock_TwoNM
		get_tbDeviceList.Lock_TwoNM="";
		
		//*****拷贝原始的MacID保存*******
		get_tbDeviceList.OriginalMACID=ConvertMap.MAC_Convert_iOS(down.locks[Index].mac_address);
		
		// Only the part from index 6 to 17 is kept. If the converted MAC is in colon form such as
		// AA:BB:CC:DD:EE:FF (17 characters), MACID becomes CC:DD:EE:FF. A converted string shorter
		// than 17 characters throws.
		String tempMac=ConvertMap.MAC_Convert_Android(down.locks[Index].mac_address);
		String LinkMAC_Str =tempMac.substring(6,17);
					
		get_tbDeviceList.MACID = LinkMAC_Str;
		
		
		//AutoUnlock = down lock,find lock did
		int AutoLockIndex=-1;
		// Only the first autoUnlocks entry for this DID counts; without one, AutoUnlock is left
		// unset.
		for(int i=0;i<down.autoUnlocks.length;i++){
			if(down.autoUnlocks[i].auto_DID.equals(get_tbDeviceList.DID_Str)){
				AutoLockIndex=i;
				break;
			}
		}
		if(AutoLockIndex>-1){
			if(down.autoUnlocks[AutoLockIndex].is_on==true){
				get_tbDeviceList.AutoUnlock="1";
			}
			else{
				get_tbDeviceList.AutoUnlock="0";
			}
		}
		
		//WIFI Enable,Time - convert to modal type from server (note need modal type share with server (for 07 and 0e modal) )
		//Wifi(v3) - do wifi if DID exist in WifiInfo table
		int Wifi_Index=-1;
		// Wi-Fi data is handled only for a DID listed in wifiInfos, and only the first matching
		// entry is used.
		for(int i=0;i<down.wifiInfos.length;i++){
			if(down.wifiInfos[i].auto_DID.equals(get_tbDeviceList.DID_Str)){
				Wifi_Index=i;
				break;
			}
		}
		if(Wifi_Index>-1){
			get_tbDeviceList.Wifi_Time=down.wifiInfos[Wifi_Index].last_connected;
			
			// The first two hex characters of the DID give CustomerID_Str and the next two give
			// ModalID_Str. For a DID starting "0A1B", these are "0A" and "1B".
			String CustomerID_Str=down.locks[Index].DID.substring(0, 2);
			String ModalID_Str=down.locks[Index].DID.substring(2,4);		
			
			
			//MuteMode '00' & channel_mode '03' - Mute first, then channel mode
			String ParamID_Str="";
			String ParamSync="";
			byte[] Value_byte=null;
			String Vaule_Str="";
			byte[] ParamID_byte;
			// Always emits two parameters for a Wi-Fi lock: "00" from is_mute, then "03" from
			// is_channel_mode, each with value "01" when true and "00" when false.
			for(int i=0;i<2;i++)
			{
				get_tbModalParam = new tbModalParam(mContext);
				
				switch(i)
				{
					case 0:
					{
						ParamID_Str="00";
						if(down.locks[Index].is_mute==true){
							Vaule_Str="01";
						}else{
							Vaule_Str="00";
						}
						// ParamSync stays an empty string unless the matching changed flag is
						// true, and it is declared outside the loop, so a "1" set for "00" carries
						// over to "03".
						if(down.locks[Index].is_mute_changed==true){
							ParamSync="1";
						}
						break;
					}
					case 1:
					{
						ParamID_Str="03";
						if(down.locks[Index].is_channel_mode==true){
							Vaule_Str="01";
						}else{
							Vaule_Str="00";
						}
						if(down.locks[Index].is_channel_mode_changed==true){
							ParamSync="1";
						}
						break;
					}
				}

				// The value is stored both as one decoded byte and as its hex text, and the
				// parameter ID the same way.
				Value_byte=String_Byte.HextoByteArray(Vaule_Str);
				ParamID_byte=String_Byte.HextoByteArray(ParamID_Str);
				get_tbModalParam.DID_Str=down.locks[Index].DID;
				get_tbModalParam.CustomerID_Str=CustomerID_Str;
				get_tbModalParam.ModalID_Str=ModalID_Str;
				get_tbModalParam.Value=Value_byte;
				get_tbModalParam.Value_Str=Vaule_Str;
				get_tbModalParam.ParamID=ParamID_byte;
				get_tbModalParam.ParamID_Str=ParamID_Str;
				get_tbModalParam.ParamSync=ParamSync;
				// The modal rows go to the static list directly; SaveDB's tbModalParam branch
				// writes them in the second phase.
				Convert_collect.get_DownCollectList.tbModalParam.add(get_tbModalParam);
			}
			
			// is_on is mapped twice: WifiEnable becomes "2" or "1" for the device row, and
			// Wifi_Enable becomes "01" or "00" for the modal parameters below.
			String Wifi_Enable;
			if(down.wifiInfos[Wifi_Index].is_on){
				get_tbDeviceList.WifiEnable="2";
				Wifi_Enable="01";
			}else{
				get_tbDeviceList.WifiEnable="1";
				Wifi_Enable="00";
			}
			// The 21 Wi-Fi modal parameters are written only in the branch with no own client
			// entry.
			if(ClientIndex==-1){
				//do WIFI modal
				for(int i=0;i<21;i++){
					// Each parameter gets its own new row, and any exception inside the switch is
					// caught. The row is still added at the end of the loop with whatever fields
					// were set before the failure.
					try {
						get_tbModalParam = new tbModalParam(mContext);
					
						ParamID_Str="";
						ParamSync="";
						switch(i)
						{
							//SSID
							case 0:
							{
								ParamID_Str="20";
								get_tbModalParam.Value_Str=down.wifiInfos[Wifi_Index].ssid;
								Value_byte=get_tbModalParam.Value_Str.getBytes();
								break;
							}
							
							//Wifi password
							case 1:
							{
								ParamID_Str="21";
								get_tbModalParam.Value_Str=down.wifiInfos[Wifi_Index].password;
								Value_byte=get_tbModalParam.Value_Str.getBytes();
								break;
							}
							
							case 2:
							{
								ParamID_Str="22";
								Value_byte=null;
								break;
							}
							
							case 3:
							{
								ParamID_Str="23";
								Value_byte=null;
								break;
							}
							
							//ConfigurationMode
							case 4:
							{
								ParamID_Str="24";
								// For gateway locks, cases 4 and 5 set neither Value_Str nor
								// Value_byte, so Value_byte keeps the value from the previous
								// iteration.
								if(!down.wifiInfos[Wifi_Index].is_gateway){	//only non gateway lock
									get_tbModalParam.Value_Str=Wifi_Enable;
									Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
								}
								break;
							}
							
							//KeypadSound	07
							case 5:
							{
								ParamID_Str="07";
								if(!down.wifiInfos[Wifi_Index].is_gateway){	//only non gateway lock
									get_tbModalParam.Value_Str=Wifi_Enable;
									Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);				
								}
								break;
							}
							
							//handle segment display 0e
							case 6:
							{
								ParamID_Str="0e";
								if(down.wifiInfos[Wifi_Index].is_gateway){
									get_tbModalParam.Value_Str="01";
								}else{
									get_tbModalParam.Value_Str="00";
								}
								Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
								break;
							}
							
							//handle segment display 0b
							case 7:
							{
								ParamID_Str="0b";
								if(down.wifiInfos[Wifi_Index].is_gateway){
									get_tbModalParam.Value_Str="01";
								}else{
									get_tbModalParam.Value_Str="00";
								}
								Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
								break;
							}
							
							case 8:
							{
								//code free mode
								ParamID_Str="25";
								get_tbModalParam.Value_Str=down.locks[Index].code_free_mode;
								Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
								break;
							}
							
							case 9:
							{
								//Plan ID
								ParamID_Str="26";
								get_tbModalParam.Value_Str=down.wifiInfos[Wifi_Index].plan_id;
								Value_byte=get_tbModalParam.Value_Str.getBytes();
								break;
							}
							
							case 10:
							{
								//Token
								ParamID_Str="27";
								get_tbModalParam.Value_Str=down.wifiInfos[Wifi_Index].token;
								Value_byte=get_tbModalParam.Value_Str.getBytes();
								break;
							}
							
							case 11:
							{
								//Keypad Illum
								ParamID_Str="28";
								if(!down.locks[Index].keypad_illum.equals("")){
									// A leading "0" is added so that a single-digit level makes
									// one whole byte; for example, "3" becomes "03", which decodes
									// to one byte. An empty keypad_illum skips the assignment.
									get_tbModalParam.Value_Str="0"+down.locks[Index].keypad_illum;
									Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
								}
								break;
							}
							
							case 12:
							{
								//can cancel emergency
								ParamID_Str="2c";
								if(down.locks[Index].is_cancelling_emergency_open){
									get_tbModalParam.Value_Str="01";
								}else{
									get_tbModalParam.Value_Str="00";
								}
								Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
								break;
							}
							
							case 13:
							{
								//LockingStatusLED Enabled
								ParamID_Str="30";
								if(down.locks[Index].is_locking_status_led_enabled){
									get_tbModalParam.Value_Str="01";
								}else{
									get_tbModalParam.Value_Str="00";
								}
								Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
								break;
							}
							
							case 14:
							{
								//LockDownEnabled
								ParamID_Str="31";
								if(down.locks[Index].is_lock_down_enabled){
									get_tbModalParam.Value_Str="01";
								}else{
									get_tbModalParam.Value_Str="00";
								}
								Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
								break;
							}
							
							case 15:
							{
								//DST
								//dst_enable = 1/0/2/3  => 0:default off 1:default on 2:no-default off 3:no-default on
								ParamID_Str="33";
								//DST enable
								if(down.locks[Index].dst_use_default==true&&down.locks[Index].dst_enable==false){
									// The DST flag goes on the device row, not on the modal
									// parameter.
									get_tbDeviceList.DST_Enable="0";	//use default
								}else if(down.locks[Index].dst_use_default==true&&down.locks[Index].dst_enable==true){	//default on
									get_tbDeviceList.DST_Enable="1";	//use default
								}else if(down.locks[Index].dst_use_default==false&&down.locks[Index].dst_enable==false){
									get_tbDeviceList.DST_Enable="2";	//no default off
								}else if(down.locks[Index].dst_use_default==false&&down.locks[Index].dst_enable==true){
									get_tbDeviceList.DST_Enable="3";	//no default on
								}else{
									get_tbDeviceList.DST_Enable="0";	//use default
								}
								//DST Month
								String Month_Start=Integer.toString(down.locks[Index].dst_start_month);
								String Day_Start=Integer.toString(down.locks[Index].dst_start_day);
								String Month_End=Integer.toString(down.locks[Index].dst_end_month);
								String Day_End=Integer.toString(down.locks[Index].dst_end_day);
								
								int Start_Hr=down.locks[Index].dst_start_hour;
								
								Calendar getDate = Calendar.getInstance();
								String nowYear=Integer.toString(getDate.get(Calendar.YEAR));
								
								// Dates are parsed at midnight in the device's default time zone
								// and converted to whole seconds since the epoch, then narrowed to
								// int. A ParseException is caught by the loop's catch.
								Date DateValue=dateFormat.parse(nowYear+"/"+Month_Start+"/"+Day_Start);
								int StartTime=(int) (DateValue.getTime()/1000);
								
								DateValue=dateFormat.parse(nowYear+"/"+Month_End+"/"+Day_End);
								int EndTime=(int) (DateValue.getTime()/1000);
								
								byte[] StatByte=String_Byte.IntToBytes(StartTime);
								byte[] EndByte=String_Byte.IntToBytes(EndTime);
								
								//[start hour][start_sec 4 bytes][end_sec 4 bytes]
								Value_byte= new byte[9];
								// Layout of 9 bytes: byte 0 is the start hour, bytes 1 to 4 are
								// the start seconds, and bytes 5 to 8 are the end seconds, in the
								// order IntToBytes returns them. Value_Str becomes 18 hex
								// characters.
								Value_byte[0]=(byte)Start_Hr;
								for(int j=0;j<4;j++){
									Value_byte[j+1]=StatByte[j];
								}
								for(int j=0;j<4;j++){
									Value_byte[j+5]=EndByte[j];
								}
								
								// Here Value_Str holds the hex of the bytes. In the other cases it
								// holds the source text.
								get_tbModalParam.Value_Str=String_Byte.bytArrayToHex(Value_byte);
								
								break;
							}
							
							case 16:
							{
								//gateway_model_name	
								ParamID_Str="37";
								get_tbModalParam.Value_Str=down.wifiInfos[Wifi_Index].gateway_model_name;
								Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
								break;
							}
							
							case 17:
							{
								//imp_code_version
								ParamID_Str="38";
								get_tbModalParam.Value_Str=down.wifiInfos[Wifi_Index].imp_code_version;
								Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
								break;
							}
							
							case 18:
							{
								//imp_device_id
								ParamID_Str="39";
								get_tbModalParam.Value_Str=down.wifiInfos[Wifi_Index].imp_device_id;
								Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
								break;
							}
							
							case 19:
							{
								ParamID_Str="3a";
								get_tbModalParam.Value_Str=down.wifiInfos[Wifi_Index].imp_mac_address;
								Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
								break;
							}
							
							case 20:
							{
								ParamID_Str="3b";
								get_tbModalParam.Value_Str=down.wifiInfos[Wifi_Index].gateway_firmware_version;
								Value_byte=String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
								break;
							}
							
						}
					
						// The parameter ID is decoded even when the case left Value_byte
						// unchanged.
						ParamID_byte=String_Byte.HextoByteArray(ParamID_Str);
						get_tbModalParam.DID_Str=down.locks[Index].DID;
						get_tbModalParam.CustomerID_Str=CustomerID_Str;
						get_tbModalParam.ModalID_Str=ModalID_Str;
						get_tbModalParam.Value=Value_byte;
						get_tbModalParam.Value_Str=get_tbModalParam.Value_Str;
						get_tbModalParam.ParamID=ParamID_byte;
						get_tbModalParam.ParamID_Str=ParamID_Str;
						get_tbModalParam.ParamSync=ParamSync;
					
					} catch (Exception e) {
						}
					// The row is added even if the try block threw, so a failed parameter still
					// produces an entry.
					Convert_collect.get_DownCollectList.tbModalParam.add(get_tbModalParam);
				}
			}
			
			
		}
		
	}
	
	/**
	 * Builds get_tbClientList from down.clients[Index] and adds it to the collected list only in
	 * two cases. In the first, the current FID has no client entry for this DID, and every client
	 * of the lock is copied. In the second, the entry belongs to the current FID itself. Any other
	 * client gets no row.
	 */
	private void ConvertClientList(BackupDownloader down,int Index)
	{
		String PersonalFID=Infos.singleton(mContext).getFid();
		
		get_tbClientList.DID_Str=down.clients[Index].auto_DID;
		get_tbClientList.DID=String_Byte.HextoByteArray(get_tbClientList.DID_Str);
		
		// Same lookup as in ConvertDeviceList, keyed on the current FID, so both methods agree on
		// which locks take the first branch.
		ArrayList<String> GetClientIndex=ConvertMap.GetClientInfo(get_tbClientList.DID_Str, PersonalFID, down);
		int ClientIndex=Integer.parseInt(GetClientIndex.get(0));
		
		//Only convert public data
		if(ClientIndex==-1){
			//find lock name
			int DeviceIndex=-1;
			// The lock's name is copied as DN when the DID is among down.locks; otherwise DN stays
			// unset.
			for(int i=0;i<down.locks.length;i++){
				if(down.locks[i].DID.equals(get_tbClientList.DID_Str)){
					DeviceIndex=i;
					break;
				}
			}
			if(DeviceIndex>-1){
				get_tbClientList.DN=down.locks[DeviceIndex].name;
			}
			
			// In this branch the FID comes from the client record, so each client of the lock
			// keeps its own identity.
			get_tbClientList.FID=String_Byte.HextoByteArray(down.clients[Index].auto_FID);
			get_tbClientList.FID_Str=down.clients[Index].auto_FID;
			//find user name & nickname
			int AccountIndex=-1;
			for(int i=0;i<down.accounts.length;i++){
				if(down.accounts[i].FID.equals(get_tbClientList.FID_Str)){
					AccountIndex=i;
					break;
				}
			}
			if(AccountIndex>-1){
				get_tbClientList.UserName=down.accounts[AccountIndex].name;
				get_tbClientList.NickNM=down.accounts[AccountIndex].nick_name;
				get_tbClientList.IsCard=ConvertMap.ClientType(down.accounts[AccountIndex].type);
				get_tbClientList.Email=down.accounts[AccountIndex].email;
			}
			
			//rolling and seq
			int RollSeqIndex=-1;
			for(int i=0;i<down.rollSeqs.length;i++){
				if(down.rollSeqs[i].DID.equals(get_tbClientList.DID_Str) &&down.rollSeqs[i].FID.equals(get_tbClientList.FID_Str)){
					RollSeqIndex=i;
					break;
				}
			}
			if(RollSeqIndex>-1){
				get_tbClientList.CommSeq_SN = down.rollSeqs[RollSeqIndex].seq;
			}
			
			// The serial is stored both as hex text and as decoded bytes in UserID.
			get_tbClientList.SN_Str=down.clients[Index].DID_FID_SN;
			get_tbClientList.UserID=String_Byte.HextoByteArray(down.clients[Index].DID_FID_SN);
			
			//PIN
			get_tbClientList.PIN="";
			
			//JoinMinutes & JoinTime
			long getTime=down.clients[Index].create_date*1000L;
			// create_date is in seconds and is stored as milliseconds in text; the 1000L keeps the
			// product in long arithmetic.
			get_tbClientList.JoinTime=Long.toString(getTime);
			
			//PhoneNM
			get_tbClientList.PhoneNM="";
			
			//ForceEnablePIN
			get_tbClientList.ForceEnablePIN="";
			get_tbClientList.FPIN_Sync="0";
			
			//AccessRightSync
			if(down.clients[Index].update_access_right==true){
				get_tbClientList.AccessSync="1";
			}else{
				get_tbClientList.AccessSync="";
			}
			
			
			//ClientStatus
			get_tbClientList.ClientStatus=ConvertMap.getClientStatus(down.clients[Index].state);
			
			//NotifyFlag
			get_tbClientList.NotifyFlag="1";
			
			//UnReadFlag
			get_tbClientList.UnRead="1";
			
			//DuplicateNM
			get_tbClientList.DuplicateNM="";
			
			//SetEvent
			get_tbClientList.SetEvent="1";
			
			//TempAccessRight
			if(down.clients[Index].enc_access_right.equals("") == false){
				// The encrypted access right is kept as temp_Credential only when it is non-empty.
				get_tbClientList.temp_Credential=String_Byte.HextoByteArray(down.clients[Index].enc_access_right);
			}
			
			Convert_collect.get_DownCollectList.tbClientList.add(get_tbClientList);
			
		}else if(PersonalFID.equals(down.clients[Index].auto_FID)){
			// Own entry: FID_Str is the current FID, and DN is not set in this branch.
			get_tbClientList.FID=String_Byte.HextoByteArray(PersonalFID);
			get_tbClientList.FID_Str=PersonalFID;
			//find user name & nickname
			int AccountIndex=-1;
			for(int i=0;i<down.accounts.length;i++){
				if(down.accounts[i].FID.equals(get_tbClientList.FID_Str)){
					AccountIndex=i;
					break;
				}
			}
			if(AccountIndex>-1){
				get_tbClientList.UserName=down.accounts[AccountIndex].name;
				get_tbClientList.NickNM=down.accounts[AccountIndex].nick_name;
				get_tbClientList.IsCard=ConvertMap.ClientType(down.accounts[AccountIndex].type);
				get_tbClientList.Email=down.accounts[AccountIndex].email;
			}
			
			//Rolling and Seq
			int RollSeqIndex=-1;
			for(int i=0;i<down.rollSeqs.length;i++){
				if(down.rollSeqs[i].DID.equals(get_tbClientList.DID_Str) &&down.rollSeqs[i].FID.equals(get_tbClientList.FID_Str)){
					RollSeqIndex=i;
					break;
				}
			}
			if(RollSeqIndex>-1){
				get_tbClientList.CommSeq_SN = down.rollSeqs[RollSeqIndex].seq;
			}
			
			if(down.clients[Index].DID_FID_SN.equals("") == true){
				// An empty serial is replaced by three 0xFF bytes, and SN_Str becomes their hex
				// form.
				get_tbClientList.UserID = new byte[]{-1,-1,-1};
				get_tbClientList.SN_Str=String_Byte.bytArrayToHex(get_tbClientList.UserID);
				
			}else{
				get_tbClientList.SN_Str=down.clients[Index].DID_FID_SN;	
				get_tbClientList.UserID=String_Byte.HextoByteArray(down.clients[Index].DID_FID_SN);
			}
			
			
			//PIN
			get_tbClientList.PIN="";
			
			//JoinMinutes & JoinTime
			long getTime=down.clients[Index].create_date*1000L;
			get_tbClientList.JoinTime=Long.toString(getTime);
			
			//PhoneNM
			get_tbClientList.PhoneNM="";
			
			//ForceEnablePIN
			get_tbClientList.ForceEnablePIN="";
			get_tbClientList.FPIN_Sync="0";
			
			//AccessRightSync
			if(down.clients[Index].update_access_right==true){
				get_tbClientList.AccessSync="1";
			}else{
				get_tbClientList.AccessSync="";
			}
						
			//ClientStatus
			get_tbClientList.ClientStatus=ConvertMap.getClientStatus(down.clients[Index].state);
			
			//NotifyFlag
			get_tbClientList.NotifyFlag="1";
			
			//UnReadFlag
			get_tbClientList.UnRead="1";
			
			//DuplicateNM
			get_tbClientList.DuplicateNM="";
			
			//SetEvent
			get_tbClientList.SetEvent="1";
			
			down.clients[Index].enc_access_right.equals("");
			
			Convert_collect.get_DownCollectList.tbClientList.add(get_tbClientList);
		}
 		
	}
		
	/**
	 * Used for locks that IsCodeLock rejects. The client's serial is read from the tbClientList
	 * row stored in the first phase, and the work is done only if such a row exists. The decoded
	 * and encrypted access rights then go to AccessRight.UpdateClientAccessText.
	 */
	private void ConvertAccessRight(BackupDownloader down,int Index,tbAccessRight get_tbAccessRight)
	{
		get_tbAccessRight.DID_Str=down.clients[Index].auto_DID;
		get_tbAccessRight.FID_Str=down.clients[Index].auto_FID;
		
			//one time flag
			if(down.clients[Index].one_time_used==true){
				get_tbAccessRight.AccessStatus="1";
			}else{
				get_tbAccessRight.AccessStatus="0";
			}
			
			// This query depends on the first SaveDB call. Clients that ConvertClientList skipped
			// have no row, so no access right is written for them.
			Cursor Client_Cursor=Infos.singleton().W_db_Open("Run","select SN_Str, AccessSync from tbClientList where DID_Str= ? and FID_Str= ?", new String[]{get_tbAccessRight.DID_Str,get_tbAccessRight.FID_Str},mContext,true,null,"");
			
			// Only the first matching row is used; a DID/FID pair with more than one row gives the
			// serial of the first.
			if(Client_Cursor.getCount()>0){
				Client_Cursor.moveToFirst();
				String SN_Str=Client_Cursor.getString(0);
				byte[] SN=String_Byte.HextoByteArray(SN_Str);
				String Access_Sync;
				if(down.clients[Index].update_access_right==true){
					Access_Sync="1";
				}else{
					Access_Sync="";
				}
				
				// dec_access_right is decoded as hex with no empty check.
				byte[] Access_byte=String_Byte.HextoByteArray(down.clients[Index].dec_access_right);  //dec
				byte[] en_Acess_byte=null;
				// The encrypted form stays null when it is missing or empty, and null is what
				// UpdateClientAccessText then receives.
				if(down.clients[Index].enc_access_right != null){
					if(down.clients[Index].enc_access_right.equals("") == false){
						en_Acess_byte = String_Byte.HextoByteArray(down.clients[Index].enc_access_right);  //enc
					}
				}
				
				// The settings text is taken from a new AccessData object, and null becomes an
				// empty string so the calls below never receive null.
				String Access_Str=new AccessData().PrimitiveData; 
				if(Access_Str==null){Access_Str="";}
				
				// The access-right row is written by this call; SaveDB has no tbAccessRight
				// branch, so the list entry below is not stored again there.
				AccessRight.UpdateClientAccessText(Access_byte, en_Acess_byte, get_tbAccessRight.DID_Str, get_tbAccessRight.FID_Str, SN, Access_Str, Access_Sync);
				
				// The entry is added only when a tbClientList row was found.
				Convert_collect.get_DownCollectList.tbAccessRight.add(get_tbAccessRight);
			}

	}
	
	/**
	 * The 4-byte counterpart of ConvertAccessRight for code locks. It looks up the client serial
	 * the same way, writes the decoded access right through AR_Obj.Byte40ToDB, and then updates
	 * the temp code, sync flag and settings text on the tbAccessRight_4byte row for the same DID
	 * and FID.
	 */
	private void ConvertAccessRight_4byte(BackupDownloader down,int Index,tbAccessRight_4byte get_tbAccessRight_4byte,AccessRight_4byte AR_Obj){
		get_tbAccessRight_4byte.DID_Str=down.clients[Index].auto_DID;
		get_tbAccessRight_4byte.FID_Str=down.clients[Index].auto_FID;
		
		//one time flag
		if(down.clients[Index].one_time_used==true){
			get_tbAccessRight_4byte.AccessStatus="1";
		}else{
			get_tbAccessRight_4byte.AccessStatus="0";
		}
		
		// Only clients whose row exists in tbClientList after the first save get an access right.
		Cursor Client_Cursor=Infos.singleton().W_db_Open("Run","select SN_Str, AccessSync from tbClientList where DID_Str= ? and FID_Str= ?", new String[]{get_tbAccessRight_4byte.DID_Str,get_tbAccessRight_4byte.FID_Str},mContext,true,null,"");
		
		if(Client_Cursor.getCount()>0){
			Client_Cursor.moveToFirst();
			String SN_Str=Client_Cursor.getString(0);
			byte[] SN=String_Byte.HextoByteArray(SN_Str);

			String Access_Sync;
			if(down.clients[Index].update_access_right==true){
				Access_Sync="1";
			}else{
				Access_Sync="";
			}
			
			byte[] Access_byte=String_Byte.HextoByteArray(down.clients[Index].dec_access_right);  //dec
			byte[] en_Acess_byte=null;
			if(down.clients[Index].enc_access_right != null){
				if(down.clients[Index].enc_access_right.equals("") == false){
					en_Acess_byte = String_Byte.HextoByteArray(down.clients[Index].enc_access_right);  //enc
				}
			}
			
			String Access_Str=new AccessData().PrimitiveData; 
			if(Access_Str==null){Access_Str="";}

			// Byte40ToDB runs before the update below. The update changes only rows that already
			// match DID_Str and FID_Str, so it has effect only after such a row exists.
			AR_Obj.Byte40ToDB(Access_byte, get_tbAccessRight_4byte.DID_Str, get_tbAccessRight_4byte.FID_Str, SN);
			
			// en_Acess_byte may be null here, in which case TempAccessCode is set to null.
			ContentValues data = new ContentValues();
			data.put("TempAccessCode", en_Acess_byte);
			data.put("Access_Sync",Access_Sync);
			data.put("SettingStr", Access_Str);
			// Unlike the reads above, this write passes MyApp.mContext and names the table in the
			// last argument, with the where clause in the second.
			Infos.singleton().W_db_Open("Update","DID_Str= ? and FID_Str= ?", new String[] {get_tbAccessRight_4byte.DID_Str,get_tbAccessRight_4byte.FID_Str},MyApp.mContext,false,data,"tbAccessRight_4byte");
					
			Convert_collect.get_DownCollectList.tbAccessRight_4byte.add(get_tbAccessRight_4byte);
		}
		
	}
	
	/**
	 * The empty where clause applies the update to every tbParam row. It marks the app as logged
	 * in and backed up, and sets XmlVersion to 0; the down argument is not read.
	 */
	private void ConvertParam(BackupDownloader down){
		ContentValues data = new ContentValues();
		data.put("IsLogin", "1");
		data.put("XmlVersion", 0);
		data.put("IsPassword", "1");
		data.put("IsBackup", "1");
		
		// Runs after MyApp.getLock(), at the very end of the download.
		Infos.singleton().W_db_Open("Update","", null,MyApp.mContext,false,data,"tbParam");
	}
	
	/**
	 * Copies the current FID, decoded from hex to bytes, and the user name into every tbSecurity
	 * row.
	 */
	private void ConvertSecurity(BackupDownloader down) {
		
		ContentValues data = new ContentValues();
		// Both values are read from Infos, not from the backup.
		byte [] FID = String_Byte.HextoByteArray(Infos.singleton(mContext).getFid());
		data.put("FID", FID);
		data.put("UserName",Infos.singleton(mContext).getUserName());
	
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbSecurity");	
	}
	
	/**
	 * Builds a temp-key row for down.tempKeys[Index] under the current FID. DID_TID_Key is
	 * encrypted with the DID_FID_Key stored in Infos for that lock; when Infos yields no key or
	 * throws, the row is dropped.
	 */
	private void ConvertTID_Key(BackupDownloader down,int Index){
		get_tbPRC_TID.FID=String_Byte.HextoByteArray(Infos.singleton(mContext).getFid());
		get_tbPRC_TID.DID_Str = down.tempKeys[Index].auto_DID;	//UUID_str
		
		get_tbPRC_TID.DID = String_Byte.HextoByteArray(get_tbPRC_TID.DID_Str);
		get_tbPRC_TID.SN_Str=down.tempKeys[Index].DID_TID_SN;
		get_tbPRC_TID.TID_SN=String_Byte.HextoByteArray(get_tbPRC_TID.SN_Str);
		// The rolling number comes from Infos for this DID, not from the backup.
		get_tbPRC_TID.RollingNO=Infos.singleton(mContext).getClientRolling(get_tbPRC_TID.DID_Str);
		byte[] AdminKey = null;
		try {
			//放在这个try catch里面，才不会空指针异常
			AdminKey=Infos.singleton(mContext).getDID_FID_Key(get_tbPRC_TID.DID_Str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// RandomKey is a zero-filled 16-byte array here, unlike the random keys in
		// ConvertDeviceList.
		get_tbPRC_TID.RandomKey = new byte[16];
		
		if(AdminKey != null){
			String DID_FID_Key_Str=down.tempKeys[Index].DID_TID_Key;
	    	byte[] DID_FID_Key = String_Byte.HextoByteArray(DID_FID_Key_Str);
			// Only the first 16 bytes of the AES result are kept.
			get_tbPRC_TID.SDID_TID_Key = Arrays.copyOf(NDKactivity.CallAesEncrypt(DID_FID_Key, AdminKey),16);
			Convert_collect.get_DownCollectList.tbPRC_TID.add(get_tbPRC_TID);
		}
	}

	/**
	 * Builds a temp-key row for a lock whose first listed admin is someone other than the current
	 * user, and only when the current user has a client entry for it. The row carries a credential
	 * and key only when that client entry has no DID_FID_Key.
	 */
	private void ConvertTID_Key_Client(BackupDownloader down,int Index){
		boolean IsClientLock=false;
		//find admin (first admin entry of this lock)
		String nowDID_Str=down.locks[Index].DID;
		String PersonalFID=Infos.singleton().getFid();
		
		// Only the first admin entry for the DID decides the case; a lock with no admin entry
		// never counts as a client lock.
		for(int i=0;i<down.admins.length;i++){
			if(down.admins[i].auto_DID.equals(nowDID_Str)){
				if(!down.admins[i].auto_FID.equals(PersonalFID)){
					IsClientLock=true;
				}
				break;
			}
		}
		
		//loop personal accessright
		int ClientIndex=-1;
		// Finds the current user's own client record for this lock; the first match wins.
		for(int i=0;i< down.clients.length;i++){
			if(down.clients[i].auto_DID.equals(nowDID_Str) &&down.clients[i].auto_FID.equals(PersonalFID)){
				ClientIndex=i;
				break;
			}
		}
		
		// Both conditions are needed: a client lock with no own entry, or an own lock, adds
		// nothing.
		if(IsClientLock==true && ClientIndex>-1){	//do Temp Key
			boolean GoRegister=false;
			get_tbPRC_TID.FID=String_Byte.HextoByteArray(PersonalFID);
			get_tbPRC_TID.DID_Str = down.clients[ClientIndex].auto_DID;	//UUID_str
			
			get_tbPRC_TID.DID = String_Byte.HextoByteArray(get_tbPRC_TID.DID_Str);
			get_tbPRC_TID.SN_Str=down.clients[ClientIndex].DID_FID_SN;
			get_tbPRC_TID.TID_SN=String_Byte.HextoByteArray(get_tbPRC_TID.SN_Str);
			get_tbPRC_TID.RollingNO=Infos.singleton(mContext).getClientRolling(get_tbPRC_TID.DID_Str);
			
			if(down.clients[ClientIndex].auto_FID.equals(Infos.singleton(mContext).getFid()))
			{//do register flag in Register
				// An empty DID_FID_Key marks the row for registration. The credential is taken
				// from enc_access_right, and DID_TID_Key is stored decoded but not encrypted,
				// unlike in ConvertTID_Key.
				if(down.clients[ClientIndex].DID_FID_Key.equals(""))
				{
					GoRegister=true;
					//first register when DID_FID_Key is none
					get_tbPRC_TID.Credential= String_Byte.HextoByteArray(down.clients[ClientIndex].enc_access_right);
					byte[] DID_TID_Key_byte=String_Byte.HextoByteArray(down.clients[ClientIndex].DID_TID_Key);
					// Admin_Client becomes "C" only on this register path; otherwise it is an
					// empty string.
					get_tbPRC_TID.SDID_TID_Key = DID_TID_Key_byte;
				}
				if(GoRegister){
					get_tbPRC_TID.Admin_Client="C";	//client
				}else{
					get_tbPRC_TID.Admin_Client="";
				}
			}
			// The row is added whether or not it is marked for registration.
			Convert_collect.get_DownCollectList.tbPRC_TID.add(get_tbPRC_TID);
		}
	}
	
	/**
	 * Only rolling and sequence entries whose FID equals the current FID become tbNewSeqNO rows;
	 * all others are dropped.
	 */
	private void ConvertNewSeqNO(BackupDownloader down,int Index)
	{
		if(Infos.singleton(mContext).getFid().equals(down.rollSeqs[Index].FID)){
			get_tbNewSeqNO.DID_Str=down.rollSeqs[Index].DID;
			get_tbNewSeqNO.RollingNO=down.rollSeqs[Index].roll;
			get_tbNewSeqNO.SeqNO=down.rollSeqs[Index].seq;
			Convert_collect.get_DownCollectList.tbNewSeqNO.add(get_tbNewSeqNO);
		}
	}

	/**
	 * Converts one server log entry. The time and serial are decoded from hex, and the user and
	 * nick names are taken from the stored tbClientList, or from down.accounts when no row has
	 * that FID.
	 */
	private void ConvertLog(BackupDownloader down,int Index)
	{
		get_tbLog.Adjust_Flag = down.logs[Index].adjust_flag;
		get_tbLog.DID_Str = down.logs[Index].auto_DID;
		get_tbLog.DID = String_Byte.HextoByteArray(get_tbLog.DID_Str);
		get_tbLog.Event = down.logs[Index].event;
		// time is hex for a seconds value; it is narrowed to int and stored as milliseconds in
		// text, with the 1000L keeping the product as long.
		byte[] time_byte=String_Byte.HextoByteArray(down.logs[Index].time);
		int StepTime=(int)String_Byte.BytesToInt(time_byte);
		long getTime=StepTime*1000L;
		get_tbLog.EventTime=Long.toString(getTime); 
		get_tbLog.FID_Str = down.logs[Index].FID;
		//log_sn convert
		try{
			// A serial of "0" becomes -1. Any other value is hex-decoded, and if decoding throws,
			// the exception is swallowed and LogSN keeps the row's default.
			if(down.logs[Index].SN.equals("0")){
				get_tbLog.LogSN =-1;
			}else{
				byte[] getLogSN_byte = String_Byte.HextoByteArray(down.logs[Index].SN);
				get_tbLog.LogSN =(int)String_Byte.BytesToInt(getLogSN_byte);
			}
		}catch(Exception e){			
		}
		//UserNM
		Cursor cursor = Infos.singleton().W_db_Open("Run","select UserName, NickNM from tbClientList where FID_Str= ?", new String[]{get_tbLog.FID_Str},mContext,true,null,"");
		// The first tbClientList row with this FID supplies the names, whatever its DID. If there
		// is none, the first account with the FID is used, and if that is missing too, the names
		// stay unset.
		if(cursor.getCount()<=0){
			for(int j=0;j<down.accounts.length;j++){
				if(get_tbLog.FID_Str.equals(down.accounts[j].FID)){
					get_tbLog.UserNM=down.accounts[j].name;
					get_tbLog.NickNM=down.accounts[j].nick_name;
					break;
				}
			}
		}else{
			
			cursor.moveToFirst();
			get_tbLog.UserNM = cursor.getString(0);
			get_tbLog.NickNM = cursor.getString(1);

		}
		// The cursor is closed after both paths.
		cursor.close();
		
		
	}
	
	/**
	 * Appends one tbClientList row for device entry Index, using the device's DID, name and FID
	 * with the current user name and a zero 2-byte serial. SaveDB calls it just before storing
	 * that device row.
	 */
	private void insertAdminClient(int Index,BackupDownloader down){
		
		byte[] DID_byte=Convert_collect.get_DownCollectList.tbDeviceList.get(Index).DID;
		String DID_Str=String_Byte.bytArrayToHex(DID_byte);
		String DeviceNM=Convert_collect.get_DownCollectList.tbDeviceList.get(Index).DeviceNM;
		String UserNM=Infos.singleton(mContext).getUserName();
		String FID_Str=Convert_collect.get_DownCollectList.tbDeviceList.get(Index).FID_Str;
		byte[] FID_byte=String_Byte.HextoByteArray(FID_Str);
		
		//Join Time
        long CreateTime=12345;
		// The join time is the lock's create_date in milliseconds. It falls back to 12345 when no
		// lock in down.locks has this DID.
		for(int i=0;i<down.locks.length;i++){
			if(down.locks[i].DID.equals(DID_Str)){
				long getJoin_time=down.locks[i].create_date*1000L;
				CreateTime=getJoin_time;
				break;
			}
		}
		
		// The row goes straight into tbClientList through Infos, not through Convert_collect, so
		// it is not part of the collected client list.
		Infos.singleton().appendClientList(DID_byte, DeviceNM, new byte[2], UserNM, "Y", "", CreateTime, "", "", "", "", "", FID_byte, FID_Str, "M", null, null, null, 0L, 0L, "", "", "", "1", 0, "1", "1", "0", "tbClientList");
	}
}
