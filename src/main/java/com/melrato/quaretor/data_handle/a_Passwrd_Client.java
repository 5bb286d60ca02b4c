/*
 * Acts on a password reply according to the status byte GlobalVar.Get_byte[2]. Status 1 deletes
 * the newest C1 client row for the DID and posts message 13, and status 0 or 6 switches the page
 * to Client_IPA and puts sync data into GlobalVar.Transfer_byte. Status 7 deletes the same row,
 * clears PureControl, posts message 11 and then waits.
 */
package com.melrato.quaretor.data_handle;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import com.melrato.quaretor.ByteWrape;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.adjustProtocol.SyncData;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;

public class a_Passwrd_Client {
	
	public static void Pass_Response(byte[] respone_byte,byte[] ResponseDID,int now_DB_SN,byte[] FirstDataIn,Context mContext){
		
		if(GlobalVar.Get_byte[2]==1){
			
			// The subquery picks the highest-SN row with this DID in C1 status, so at most one row
			// is deleted, with the DID bound as a hex string.
			String selectQuery = "Delete FROM tbClientList where SN in  (select SN from tbClientList where DID_Str= ? and ClientStatus = "+
					"'C1' ORDER BY SN desc limit 1)" ;
			
			Infos.singleton().W_db_Open("Delete",selectQuery,new String[]{String_Byte.bytArrayToHex(ResponseDID)},mContext,false,null,"");
			Message m = new Message();
			m.what = 13;
			QuaretorMain_1.mMsg.sendMessage(m);
		}
		
		// This is not chained to the status-1 test, but the values differ, so at most one branch
		// runs.
		if(GlobalVar.Get_byte[2]==0 || GlobalVar.Get_byte[2]== 6)
		{
			
			QuaretorMain_1.NowPage = "Client_IPA";
			
			GlobalVar.ActMode = "Sync_1";//after status0, get data from time 1
			byte[] SyncData_1=null;
			try{
				// If Sync_DataIN throws, SyncData_1 stays null and is still handed to BLE_Send.
				SyncData_1 = SyncData.Sync_DataIN(respone_byte,new byte[] {},
						ResponseDID,"Normal","",new byte[] {6},new byte[] {'v'},
						now_DB_SN, mContext,false);
			}catch(Exception ex){}
			GlobalVar.Transfer_byte = ByteWrape.BLE_Send(SyncData_1);
		}
		else if(GlobalVar.Get_byte[2]==7)
		{

			//--------------debug query---------------------
			String test = "select ClientStatus from tbClientList where UserName='1113'";
			Cursor cursor = Infos.singleton().W_db_Open("Run",test,null,mContext,true,null,"");
			
			// The rows are read and their values discarded.
			cursor.moveToFirst();
			for(int i=0; i< cursor.getCount(); i++){
				cursor.getString(0);
				cursor.moveToNext();
			}
			//-------------------------------------------------------
			
			String selectQuery = "Delete FROM tbClientList where SN in  (select SN from tbClientList where DID_Str= ? and ClientStatus = "+
					"'C1' ORDER BY SN desc limit 1)" ;

			Infos.singleton().W_db_Open("Delete",selectQuery,new String[]{String_Byte.bytArrayToHex(ResponseDID)},mContext,false,null,"");
			//-----------special clear for pure scan----------------------
			PureControl mPureScan = PureControl.getInstance(MyApp.mContext);
			mPureScan.AllClear("a_Passwrd_Client");
			//-------------------------------------------------------------------
			Message m = new Message();
			m.what = 11;
			QuaretorMain_1.mMsg.sendMessage(m);
			
			//----------------------hard code wait
			try {
				// This blocks the calling thread for five seconds after message 11 is posted, and
				// an interrupt ends the wait early without notice.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			
		}
	}
}
