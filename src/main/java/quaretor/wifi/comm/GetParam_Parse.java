/*
 * Decodes device reply frames into the local database. ParamParse walks parameter records and
 * stores each value in tbModalParam, then refreshes tbGatewayList when a gateway parameter
 * arrived. ClientParse walks client records: it adds, updates, re-adds or deletes tbClientList
 * rows, stores their access rights and raises the device's CommSeq_SN. Both read the record count
 * from byte 13 and keep a running CountLen offset, so each record starts where the previous one
 * ended and parsing stops when a record would run past the array. ClientParse uses the static
 * context set by the constructor, so an instance must be built before it is called.
 */
package quaretor.wifi.comm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.param.GetParam;
import quaretor.server.xml.ParamConvert;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_General_Fun;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;

public class GetParam_Parse
{
	/**
	 * Static, so the context from the most recently constructed instance is shared by every
	 * instance; only ClientParse uses it, while ParamParse passes MyApp.mContext instead.
	 */
	private static Context mContext;
	public GetParam_Parse(Context context)
	{
		mContext = context;
	}
	/**
	 * Each record is ID (1 byte), length L (1 byte), L value bytes and a 4-byte timestamp, 6+L
	 * bytes in all; for example a first record with L=3 spans bytes 14 to 22 and the next one
	 * starts at byte 23.
	 */
	public void ParamParse(byte[] DataIn,String DID_Str)
	{
		byte[] TimeStamp=new byte[4];
		// The count is a signed byte, so values above 127 read as negative and the loop does not
		// run; frames of 13 bytes or fewer give zero records.
		int ParamQty=DataIn.length>13 ? DataIn[13] : 0;
		int CountLen=0;
		boolean AppendGatewyList=false;
		byte[] ParamID=new byte[1];
		for (int i=0;i<ParamQty;i++)
		{
			// Stops when the ID and length bytes at 14+CountLen and 15+CountLen are not both
			// inside the array.
			if(16+CountLen>DataIn.length)
				break;
			ParamID[0]=DataIn[14+CountLen];
			int ParamLen=DataIn[15+CountLen];
			// A negative length (byte 0x80 or above), or a value plus 4-byte timestamp that would
			// pass the end, ends parsing; records already written stay written.
			if(ParamLen<0 || 20+ParamLen+CountLen>DataIn.length)
				break;
			byte[] ParamData=new byte[ParamLen];
			for (int j=0;j<ParamLen;j++)
			{
				ParamData[j]=DataIn[16+j+CountLen];							
			}
			for (int j=0;j<4;j++)
			{
				TimeStamp[j]=DataIn[16+ParamLen+j+CountLen];				 
			}
			// Advances past ID, length, value and timestamp.
			CountLen=CountLen+2+ParamLen+4;
			
			// The hex forms of ID and value are what get matched and stored; the checks against
			// "37", "38" and "39" below rely on this hex form.
			String ParamID_Str=String_Byte.bytArrayToHex(ParamID);
			String ParamData_Str=String_Byte.bytArrayToHex(ParamData);
			ContentValues data_param = new ContentValues();
			data_param.put("Value", ParamData);
			data_param.put("Value_Str", ParamData_Str);				
			Infos.singleton().W_db_Open("Update","DID_Str= ? and ParamID_Str = ?", new String[] { DID_Str,ParamID_Str }, MyApp.mContext, false, data_param, "tbModalParam");

			// The gateway refresh is only flagged here and runs once after the loop, so it reads
			// the values just stored for all three IDs.
			if(ParamID_Str.equals("37")||ParamID_Str.equals("38")||ParamID_Str.equals("39"))
			{				
				AppendGatewyList=true;				
			}			
		}
		if(AppendGatewyList)
			Append_Update_GatewayList(DID_Str);
	}
	

	/**
	 * Reads stored parameter 39 as both gateway ID and name, 37 as model and 3a as MACID, then
	 * inserts or updates the gateway row keyed by DID and gateway ID.
	 */
	private void Append_Update_GatewayList(String DID_Str)
	{		
		String GatewayID=new GetParam().GetValue(DID_Str, "39");		
		String GatewayModel=new GetParam().GetValue(DID_Str, "37");
		String GatewayNM=GatewayID;
		String MACID=(new GetParam().GetValue(DID_Str, "3a"));
		
		Cursor cursor = Infos.singleton().W_db_Open("Run","SELECT * FROM tbGatewayList where DID_Str=? and GatewayID= ?", new String[] { DID_Str,GatewayID }, MyApp.mContext, true, null, "");
		if(cursor.getCount()==0)
		{			
			//Gateway不存在
			Infos.singleton().appendGatewayList(GatewayID, GatewayModel, GatewayNM, MACID, DID_Str, "tbGatewayList");
			// A second copy with an empty DID_Str is appended too; the existence check only looks
			// at the DID-specific row, so this copy is added each time that row is missing.
			Infos.singleton().appendGatewayList(GatewayID, GatewayModel, GatewayNM, MACID, "", "tbGatewayList");			
		}
		else
		{
			//Gateway存在，則更新
			ContentValues data = new ContentValues();
			data.put("GatewayModel", GatewayModel);
	  		data.put("GatewayNM", GatewayNM);
	  		data.put("MACID", MACID);
	  		Infos.singleton().W_db_Open("Update","DID_Str= ? and GatewayID= ?", new String[] { DID_Str,GatewayID }, MyApp.mContext, false, data, "tbGatewayList");
		}	
		cursor.close();	
	}

	
	
	/**
	 * Each record is SN (2), FID (16), CtrlMask0, Ctrlyte0, CtrlMask1, Ctrlyte1, sequence number
	 * (4), name length N (1), N name bytes, an access-right block of 48 bytes for code locks or 18
	 * otherwise, and a 4-byte time, 31+N+block bytes in all.
	 */
	public void ClientParse(byte[] DataIn,String DID_Str)
	{		
		byte[] DID=String_Byte.HextoByteArray(DID_Str);
		
		byte[] AccessCode=new byte[16];
		
		int ClientQty=DataIn.length>13 ? DataIn[13] : 0;
			
		byte[] SN_ID=new byte[2];
		byte[] FID=new byte[16];				
		byte[] CtrlMask0=new byte[1];
		byte[] Ctrlyte0=new byte[1];
		byte[] CtrlMask1=new byte[1];
		byte[] Ctrlyte1=new byte[1];
		
		byte[] Seq_byte=new byte[4];
		byte[] AR_TimeStamp=new byte[4];
		byte[] LML_time=new byte[4];
		
		String SN_Str; 
		String FID_Str;
		int CountLen=0;
		// Decided once per frame, so every record in the frame uses the same block size.
		boolean IsColock=(new ParamConvert(MyApp.mContext)).IsCodeLock(DID_Str);
		
		for (int i=0;i<ClientQty;i++)
		{	
			// Requires the fixed part up to the name-length byte at 40+CountLen.
			if(41+CountLen>DataIn.length)
				break;
			SN_ID[0]=DataIn[14+CountLen];
			SN_ID[1]=DataIn[15+CountLen];					
			SN_Str=String_Byte.bytArrayToHex(SN_ID);		
			for (int j=0;j<16;j++)
			{				
				FID[j]=DataIn[16+j+CountLen];	
			}
			FID_Str=String_Byte.bytArrayToHex(FID);
							
			CtrlMask0[0]=DataIn[32+CountLen];			
			Ctrlyte0[0]=DataIn[33+CountLen];					

			CtrlMask1[0]=DataIn[34+CountLen];			
			Ctrlyte1[0]=DataIn[35+CountLen];	
			
			String AR_Type="";
			int Seq_NO=0;

			int once=Ctrlyte0[0] & 0x02;
			int technician=Ctrlyte1[0] & 0x04;
			// Bit 0x02 of Ctrlyte0 gives type 1 and takes precedence over bit 0x04 of Ctrlyte1,
			// which gives 2; with neither set the type stays empty.
			if(once==2)
				AR_Type="1";
			else if(technician==4)
				AR_Type="2";
			byte bitDelete=0x01;
			byte bitCard=(byte) 0x20;
			byte bitPassword=(byte) 0x08;
			String ClientType;
			// The card bit 0x20 wins over the password bit 0x08; for example Ctrlyte0 0x28 gives
			// C, 0x08 gives P and 0x00 gives M.
			if ((Ctrlyte0[0] & bitCard) == bitCard)
				ClientType = "C";
			else if ((Ctrlyte0[0] & bitPassword) == bitPassword)
				ClientType = "P";
			else
				ClientType = "M";
			for (int j=0;j<4;j++)
			{
				Seq_byte[j]=DataIn[36+j+CountLen];
			}														
			Seq_NO=(int)String_Byte.BytesToInt(Seq_byte);
							
			int Name_len=(int)DataIn[40+CountLen];
			// Checks that name, access-right block and trailing 4-byte time all fit; a negative
			// length (0x80 or above) ends parsing.
			if(Name_len<0 || 45+Name_len+(IsColock ? 48 : 18)+CountLen>DataIn.length)
				break;
			byte[] Name_byte=new byte[Name_len];
			for (int j=0;j<Name_len;j++)
			{
				Name_byte[j]=DataIn[41+j+CountLen];
			}			
							
			// Code locks carry a larger access-right block
			byte[] AR_Portion;
			if(IsColock==true)
				AR_Portion=new byte[48];		
			else
				AR_Portion=new byte[18];	
			for(int j=0;j<AR_Portion.length;j++)
				AR_Portion[j]=DataIn[41+Name_len+j+CountLen];
			
			AccessRight_4byte newAR_obj=new AccessRight_4byte();
			AccessRight_4byte.temp_AR_4byte Feedback_AR=new AccessRight_4byte.temp_AR_4byte();
			
			byte AR_Ver=AR_Portion[0];
			byte AR_Byte1=AR_Portion[1];
			byte AR_Byte2=AR_Portion[2];
			byte AR_Byte3=AR_Portion[3];			
							
			// Version 1 blocks hold ten 4-byte rights at offsets 4 to 43 and a timestamp at 44 to
			// 47; the device's earlier rights for this FID are deleted first, so the ten appended
			// ones, indexed 0 to 9, replace them.
			if(AR_Ver==0x01)
			{
				String selectQuery = "Delete from tbAccessRight_4byte where " + "DID_Str='" + DID_Str + "' and "
						+ "FID_Str='" + FID_Str + "'";
				Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");					
				for(int r=0;r<10;r++)
				{				
					byte[] temp_AR=new byte[4];
					for(int k=0;k<4;k++)
						temp_AR[k]=AR_Portion[k+(r*4)+4];
					Feedback_AR=newAR_obj.TransferByteToAR(temp_AR);
					newAR_obj.AppendARfromDevice_OnebyOne_1(Feedback_AR, DID_Str, FID_Str, SN_ID, r);
				}

				for (int j = 0; j < 4; j++)
					AR_TimeStamp[j] = AR_Portion[j + 44];
			}
			else
			{
				// Any other version treats the first 16 bytes as one access code handed to
				// ByteToDBAccess.
				for (int j = 0; j < 16; j++)
					AccessCode[j] = AR_Portion[j];
	
				AccessRight.ByteToDBAccess(AccessCode, null, DID_Str, FID_Str, SN_ID,"");
				for (int j = 0; j < 4; j++)
					AR_TimeStamp[j] = AR_Portion[j + 18];
			}			
			
			for(int j=0;j<4;j++)
				LML_time[j]=DataIn[41+Name_len+AR_Portion.length+j+CountLen];									
			
			// Example: N=5 with an 18-byte block advances by 31+5+18=54, so the next record starts
			// at byte 68.
			CountLen=CountLen+31+Name_len+AR_Portion.length;

			// Holds this device's row for the FID; whether it is empty chooses between adding and
			// updating below.
			Cursor Client_cursor = Infos.singleton().W_db_Open("Run","SELECT * FROM tbClientList where DID_Str=? and FID_Str=?", new String[] { DID_Str, FID_Str }, mContext, true, null, "");
			Client_cursor.moveToFirst();
			
			// Name bytes are decoded with the platform default charset and trimmed.
			String getName=(new String(Name_byte)).trim();
			
			// Existing nickname for this FID
			Cursor Name_cursor = Infos.singleton().W_db_Open("Run","SELECT NickNM, FID_Str FROM tbClientList where FID_Str ='"+FID_Str+"'", null, mContext, true, null, "");
			// The lookup is by FID alone, so a nickname set under any device counts; the first
			// row's NickNM is used.
			String NickNM="";
			if(Name_cursor.getCount()>0)
			{
				Name_cursor.moveToFirst();
				NickNM=Name_cursor.getString(0);
			}
			Name_cursor.close();
			
			// Delete is signalled when bit 0x01 is set in CtrlMask0 and clear in Ctrlyte0; it
			// takes priority over add or update, and the row is removed by SN, not FID.
			if ((CtrlMask0[0] & bitDelete) == 1 && (Ctrlyte0[0] & bitDelete) == 0)
			{
				String selectQuery = "Delete from tbClientList where " + "DID_Str='" + DID_Str + "' and " + "SN_Str='"
						+ SN_Str + "'";
				Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
				// tbDeleteList
				Infos.singleton().appendDeleteList(getName, DID_Str, SN_Str, FID_Str, "", "tbDeleteList");
				API_General_Fun.DeletePureClient(DID_Str, FID_Str, mContext);				
			}
			else if (Client_cursor.getCount() == 0)
			{
				GlobalVar.ErrorStatus = "AddNewClient";
				// Any row already holding this SN on the device is removed first, so the new
				// client does not share an SN.
				String selectQuery = "Delete from tbClientList where " + "DID_Str='" + DID_Str + "' and " + "SN_Str='"+ SN_Str + "'";
				Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");					
				Infos z_infos = Infos.singleton(mContext);
				int CommSN = z_infos.getCommSN(DID_Str);					
				z_infos.getClientSeqNObyFID(DID_Str, FID_Str);
				// CommSN becomes the larger of the stored value and the record's sequence number,
				// e.g. stored 10 and Seq_NO 12 gives 12, so it never goes down.
				if(Seq_NO>=CommSN)
				{
					CommSN=Seq_NO;
				}
				
				Infos.singleton().appendClientList(DID, "",  SN_ID,  getName, "Y","" , System.currentTimeMillis(),
					"", "", "", "", "", FID, FID_Str, ClientType,null,null,null,0L,0L,"","","","1",CommSN,"1","1",AR_Type,"tbClientList");						
								
				//Mark new client for infoTag
				ContentValues data_client = new ContentValues();
				data_client.put("Unread", "1");
				// Marks the device's rows with SN 00 or 0000 as unread.
				Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", new String[] { DID_Str }, mContext, false, data_client, "tbClientList");
				//update AdminCommSeqNum
				ContentValues data_client1 = new ContentValues();
				data_client1.put("CommSeq_SN", CommSN);
				Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[] { DID_Str }, mContext, false, data_client1, "tbDeviceList");													
				
			}				
			else 
			{
				Infos z_infos = Infos.singleton(mContext);
				int CommSN = z_infos.getCommSN(DID_Str);
				z_infos.getClientSeqNObyFID(DID_Str, FID_Str);
				if (Seq_NO >= CommSN)
				{
					CommSN = Seq_NO;
				}
								
				ContentValues data_client = new ContentValues();
				data_client.put("UserName", getName);
				// An existing nickname found by FID is kept; otherwise the lowercased name becomes
				// the nickname.
				if(NickNM.equals(""))
					data_client.put("Nick_UserNM",getName.toLowerCase());
				
				data_client.put("IsCard", ClientType);
				// Column index 17 of the stored row is read; when it holds Q, the type is written
				// as M rather than the decoded one.
				if(Client_cursor.getString(17).equals("Q"))
					data_client.put("IsCard", "M");
				Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?", new String[] { DID_Str, FID_Str }, mContext, false, data_client, "tbClientList");
				// Cleared so the device update below writes only CommSeq_SN.
				data_client.clear();
				
				data_client.put("CommSeq_SN", CommSN);
				Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[] { DID_Str }, mContext, false, data_client, "tbDeviceList");
				
				// Known FID now reported at a different SN: re-add the client
				String ExistSN_Str= Client_cursor.getString(13);
				// Column index 13 holds the stored SN; when it differs from the reported SN, the
				// rows for this FID and for this SN are both deleted and the client is appended
				// fresh.
				if(!ExistSN_Str.equals(SN_Str))
				{
					String selectQuery = "Delete from tbClientList where " + "DID_Str='" + DID_Str + "' and " + "FID_Str='"+ FID_Str + "'";
					Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");					
					
					//当SN重复时，删除
					selectQuery = "Delete from tbClientList where " + "DID_Str='" + DID_Str + "' and " + "SN_Str='"+ SN_Str + "'";					
					Infos.singleton().W_db_Open("Delete", selectQuery, null, mContext, false, null, "");
					
					// Recomputed after the deletes with the same larger-of-two rule.
					CommSN = z_infos.getCommSN(DID_Str);					
					z_infos.getClientSeqNObyFID(DID_Str, FID_Str);
					if(Seq_NO>=CommSN)
					{
					CommSN=Seq_NO;
					}
					
					Infos.singleton().appendClientList(DID, "",  SN_ID,  getName, "Y","" , System.currentTimeMillis(),
						"", "", "", "", "", FID, FID_Str, ClientType,null,null,null,0L,0L,"","","","1",CommSN,"1","1",AR_Type,"tbClientList");						
											
					//Mark new client for infoTag
					data_client = new ContentValues();
					data_client.put("Unread", "1");
					Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", new String[] { DID_Str }, mContext, false, data_client, "tbClientList");
					//update AdminCommSeqNum
					data_client = new ContentValues();
					data_client.put("CommSeq_SN", CommSN);
					Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[] { DID_Str }, mContext, false, data_client, "tbDeviceList");
				}				
			}			
			// Closed at the end of every record, including the delete branch.
			Client_cursor.close();
		}
	}	
}
