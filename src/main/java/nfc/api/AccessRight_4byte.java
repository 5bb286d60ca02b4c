/*
 * Converts access-right time slots between three forms: parallel lists in temp_AR_4byte (weekday
 * mark, suspend flag, start and end minute), a packed 4-byte code per slot, and rows of the
 * tbAccessRight_4byte table. TransferWeekToByte, ClockWiseBit and TransferDatatoByte pack a slot,
 * TransferByteToAR unpacks one, and the cursor and list helpers loop these over many slots.
 * AR_Portion and AR_Portion_Assign wrap ten packed slots (40 bytes) in a 48-byte frame made of a
 * 4-byte header, the slots and a 4-byte time. AR_PortionToAR_4Byte reads that frame back, and
 * AR_Portion_Mask can prefix it with four more bytes. The static temp_AccessData is shared by all
 * instances: the two-argument constructor loads it through Infos, and AR_Portion_Assign reads it,
 * filling in ten defaults while it is still null.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;

public class AccessRight_4byte implements Serializable{
	private static final long serialVersionUID = 201510181L;
	/**
	 * Shared by every instance and every caller; set by the two-argument constructor and read, or
	 * filled with defaults, by AR_Portion_Assign.
	 */
	public  static temp_AR_4byte temp_AccessData;
	private static Context UI_context = null;
	private static SimpleDateFormat mDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	

	
    public AccessRight_4byte(){}
    
    /**
     * Loads the stored slots for this DID and FID into the static temp_AccessData and replaces
     * whatever an earlier call left there, so it changes what later AR_Portion_Assign calls on any
     * instance send.
     */
    public AccessRight_4byte(String DID_Str, String FID_Str){
    	/*COnstructor */
    	temp_AccessData = Infos.singleton().getAR_4byte(DID_Str, FID_Str);
    }
    /**
     * Encodes each slot of Assign_4byte into a new result whose only filled list is AR_4byte; its
     * time, week and flag lists stay empty. The loop runs over StartTime, so EndTime, WeekMark and
     * SuspendFlag must hold at least as many entries, and a flag counts as suspended only when it
     * equals "1".
     */
    public temp_AR_4byte AssignedAR (String DID_Str, temp_AR_4byte  Assign_4byte){
  	    temp_AR_4byte getData = new temp_AR_4byte();
    	byte WeekByte;
    	int start;
    	int end;
    	String week;
    	byte[] AR_Data_byte;
    	for(int i=0; i<Assign_4byte.StartTime.size(); i++){
       	    start = Assign_4byte.StartTime.get(i);
       	    end = Assign_4byte.EndTime.get(i); 
       	    week = Assign_4byte.WeekMark.get(i);
       	    WeekByte = TransferWeekToByte(week, Assign_4byte.SuspendFlag.get(i).equals("1"));
       	    AR_Data_byte = TransferDatatoByte(WeekByte, start, end);
       	    getData.AR_4byte.add(AR_Data_byte);
        }
    	return getData;
    }
    /**
     * Builds Qty identical default slots with every list filled: weekdays 1111100, suspend flag
     * "1", and minutes 0 to 1440. A Qty of zero or less gives empty lists; AR_Portion_Assign asks
     * for 10.
     */
    public temp_AR_4byte AssignedAR(int Qty){
    	temp_AR_4byte getData = new temp_AR_4byte();
    	int Default_QTy = Qty;
    	int r=0;
    	int start;
    	int end;
    	String week;
    	String suspend;
    	byte[] AR_Data;
    	byte WeekByte;
    	start = 0;
   	    end = 1440;
   	    week = "1111100"; 
   	    suspend = "1";
		for(r=0; r<Default_QTy; r++){
       	    WeekByte = TransferWeekToByte(week, suspend.equals("1"));
       	    AR_Data = TransferDatatoByte(WeekByte, start, end);
       	    
       	    getData.StartTime.add(start);
       	    getData.EndTime.add(end);
       	    getData.WeekMark.add(week);
       	    getData.SuspendFlag.add(suspend);
       	    getData.AR_4byte.add(AR_Data);
		}
		return getData;	
    }
    
    /**
     * Builds one slot covering minutes 0 to 1440 for the week bits in WeekByte. WeekMark is read
     * back from WeekByte in the same way TransferByteToAR reads byte 0, and only its first seven
     * characters, which come from bits 0 to 6, are kept.
     */
    public temp_AR_4byte AdminAR(String DID_Str, byte WeekByte){
		/* 4byte Here */
		int start;
		int end;
		temp_AR_4byte getData = new temp_AR_4byte();
		String WeekMark = "";
		start = 0;
		end =  1440;
		byte tempByte = ClockWiseBit(WeekByte);
		for(int i=0;i<8;i++){
  		    int temp = (int) Math.pow(2, 7-i);
  		    if(Math.abs((byte)(tempByte & temp))==temp){
  			   WeekMark = WeekMark + "1";
  		    }else{
  			   WeekMark = WeekMark + "0";
  		    }
  	    }
		WeekMark = WeekMark.substring(0, 7);
		
		byte[] AR_Data = TransferDatatoByte(WeekByte, start, end);
  	    getData.StartTime.add(start);
   	    getData.EndTime.add(end);
   	    getData.WeekMark.add(WeekMark);
   	    getData.SuspendFlag.add("0");
   	    getData.AR_4byte.add(AR_Data);
		
		
		return getData;
    }

    /**
     * Packs a slot into 4 bytes in the layout TransferByteToAR reads. Byte 0 is First as given,
     * byte 1 is the low 8 bits of StartTime, byte 2 holds StartTime>>8 in its low bits and the low
     * 5 bits of EndTime in bits 3 to 7, and byte 3 is EndTime>>5. Example: start 480 and end 1080
     * give byte 1 = 0xE0, byte 2 = 0xC0|1 = 0xC1 and byte 3 = 33.
     */
    public byte[] TransferDatatoByte (byte First, int StartTime, int EndTime){
    	byte[] CombineByte = new byte[4];
    	CombineByte[0] = First;
    	byte temp_byte;
    	int powder;
    	
    	int inital_int = EndTime>>5;
    	CombineByte[3] = String_Byte.IntToBytes(inital_int)[3];
    	byte nowByte = String_Byte.IntToBytes(EndTime)[3];
    	
    	int End_Last5 = 0;
    	// Adds bits 0 to 4 of EndTime one at a time, so the sum equals EndTime & 31; for example,
    	// 1440 gives 0 and 1080 gives 24.
    	for(int i=0; i<5; i++){
    		powder = (int) Math.pow(2, i);
    		temp_byte = (byte) (nowByte&powder);
    		End_Last5 = End_Last5 + temp_byte;
    	}
    	inital_int = StartTime>>8;
    	End_Last5 = (int) (End_Last5<<3);
    	// StartTime>>8 is ORed in without a shift, so a start must stay below 2048 to keep its
    	// high bits out of bits 3 to 7. The decoder reads start bits only from bits 0 to 2.
    	CombineByte[2] = (byte) (String_Byte.IntToBytes(inital_int)[3] | End_Last5);
    	
    	nowByte = String_Byte.IntToBytes(StartTime)[3];
    	int StartLast8 = 0;
    	// Summing the masked bits rebuilds the low 8 bits. Bit 7 adds -128 because the masked
    	// value is cast to byte, and the final cast to byte gives back the same bit pattern.
    	for(int i=0; i<8; i++){
    		powder = (int) Math.pow(2, i);
    		temp_byte = (byte) (nowByte&powder);
    		StartLast8 = StartLast8 + temp_byte;
    	}
    	CombineByte[1] = (byte) StartLast8;
    	return CombineByte;
    }
    /**
     * Unpacks one 4-byte slot into a temp_AR_4byte that holds exactly one entry in each list.
     * InputByte needs at least 4 bytes. The array itself, not a copy, is stored in AR_4byte, so a
     * caller that reuses its buffer must copy the entry.
     */
    public temp_AR_4byte TransferByteToAR(byte[] InputByte){
    	int i;
    	// This pattern decodes to no weekdays, suspend flag 1 and times 0 to 0. It is swapped for
    	// the bytes AssignedAR(int) builds for a default slot: week 1111100, suspended, minutes 0
    	// to 1440 (45<<5 = 1440).
    	if(Arrays.equals(InputByte, new byte[]{-128, 0, 0, 0})){
    		InputByte = new byte[]{-97, 0, 0, 45};
    	}
    	temp_AR_4byte get_AR = new temp_AR_4byte();
    	String WeekMark = "";
  		
  		//transfer and clockwise
  		/* First byte : Week Mark + Suspend Flag*/
  		byte tempByte = ClockWiseBit(InputByte[0]);
  		//get Week Mark
  		for(i=0;i<8;i++){
  		    int temp = (int) Math.pow(2, 7-i);
  		    if(Math.abs((byte)(tempByte & temp))==temp){
  			   WeekMark = WeekMark + "1";
  		    }else{
  			   WeekMark = WeekMark + "0";
  		    }
  	    }
  		// Character i came from bit i of byte 0, because ClockWiseBit reversed the byte and the
  		// loop reads from bit 7 down. Characters 0 to 6 are the weekdays and character 7 is the
  		// suspend flag.
  		get_AR.WeekMark.add(WeekMark.substring(0, 7));
  		get_AR.SuspendFlag.add(WeekMark.substring(7, 8));
  		
  		int StartTime;
  		/* Start Time */
  		byte[] StartByte = new byte[2];
  		StartByte[1] = InputByte[1];
  		StartTime = 0;
  		// Bits 0 to 2 of byte 2 are start bits 8 to 10, and byte 1 gives bits 0 to 7. For example,
  		// byte 2 = 0xC1 and byte 1 = 0xE0 give 256 + 224 = 480.
  		for(i=0;i<3;i++){
  		    int temp = (int) Math.pow(2, i);
  		    if(Math.abs((byte)(InputByte[2] & temp))==temp){
  		    	StartTime = StartTime + temp;
  		    }
  	    }
  		StartByte[0] = (byte) StartTime;
  		StartTime = (int) String_Byte.BytesToInt(new byte[]{0,0,StartByte[0],StartByte[1]});
  		get_AR.StartTime.add(StartTime);
  		
  		/* End Time */                                    
  		int fisrt_int = (int) String_Byte.BytesToInt(new byte[] {0, 0, 0, InputByte[3]});
  		// Byte 3 gives end bits 5 and up, and bits 3 to 7 of byte 2, shifted down by 3, give end
  		// bits 0 to 4. For example, byte 3 = 33 and byte 2 = 0xC1 give 1056 + 24 = 1080.
  		fisrt_int =  fisrt_int<<5;
  		int EndTime = 0;
  		for(i=3;i<8;i++){
  		    int temp = (int) Math.pow(2, i);
  		    if(Math.abs((byte)(InputByte[2] & temp))==temp){
  		    	EndTime = EndTime + temp;
  		    }
  	    }
  		int seconde_int = (int) (EndTime>>3);
  		EndTime = fisrt_int + seconde_int;
  		get_AR.EndTime.add(EndTime);
  		
  		get_AR.AR_4byte.add(InputByte);
		return get_AR;

    }
    /**
     * Sets bit 7-i for each character i of WeekData that is "1", so WeekData needs 7 characters,
     * and sets bit 0 for suspend. It then reverses the byte, which leaves weekday i in bit i and
     * suspend in bit 7. A null WeekData gives no weekdays. Example: 1111100 with suspend gives
     * 0xF9, which reverses to 0x9F.
     */
    public byte TransferWeekToByte(String WeekData, boolean IsSuspend){
    	byte CombineByte = 0;
    	if(WeekData!=null){
			for(int i=0;i<7;i++){
				if(WeekData.substring(i, i+1).equals("1")){
					int test1 = (int) Math.pow(2, 7-i);
					byte test2 = (byte) test1;
					byte temp_byte = (byte) (test2 & ~0);
					CombineByte = (byte) (CombineByte|temp_byte);
				}
			}
		}
		if(IsSuspend){
			CombineByte = (byte) (CombineByte|1);
		}
    	return ClockWiseBit(CombineByte);
    }
    /**
     * Reverses the bit order, moving bit i to bit 7-i. For bit 7 the byte cast makes the quotient
     * -1, and Math.abs turns it back into 1. Applying the method twice returns the input.
     */
    public byte ClockWiseBit(byte InputByte){
    	int i;
    	int powder;
    	int temp;
    	int result_value = 0;
    	
  		for(i=0; i<8; i++){
  			powder = (int) Math.pow(2, i);
  			temp = (byte)(InputByte&powder)/powder;
  			temp = (int) (Math.pow(2, 7-i)*Math.abs(temp));
  			result_value  = result_value + temp;
  		}
  		return (byte) result_value;
    }
    /**
     * Writes entry OrderSN of Feedback_AR to tbAccessRight_4byte under that same OrderSN. The
     * lists need more than OrderSN entries, and WeekMark is cut to its first 7 characters, so it
     * must have at least 7.
     */
    public void AppendARfromDevice_OnebyOne (temp_AR_4byte Feedback_AR, String DID_Str, String FID_Str, byte[] SN_byte, int OrderSN){
    	int StartTime;
		int EndTime;
		String WeekMark;
		String SuspendFlag;

			StartTime = Feedback_AR.StartTime.get(OrderSN);
			EndTime = Feedback_AR.EndTime.get(OrderSN);
			WeekMark = Feedback_AR.WeekMark.get(OrderSN).substring(0,7);
			SuspendFlag = Feedback_AR.SuspendFlag.get(OrderSN);

			Infos.singleton().appendAccessRight_4byte(DID_Str, FID_Str, SN_byte, WeekMark, StartTime, EndTime, "0", "", SuspendFlag, "", null, OrderSN, "tbAccessRight_4byte");
    }
    /**
     * Does the same store as AppendARfromDevice_OnebyOne but always takes entry 0. This fits a
     * single-slot result such as the one TransferByteToAR returns, which is still saved under
     * OrderSN.
     */
    public void AppendARfromDevice_OnebyOne_1 (temp_AR_4byte Feedback_AR, String DID_Str, String FID_Str, byte[] SN_byte, int OrderSN){
    	int StartTime;
		int EndTime;
		String WeekMark;
		String SuspendFlag;
			StartTime = Feedback_AR.StartTime.get(0);
			EndTime = Feedback_AR.EndTime.get(0);
			WeekMark = Feedback_AR.WeekMark.get(0).substring(0,7);
			SuspendFlag = Feedback_AR.SuspendFlag.get(0);

			Infos.singleton().appendAccessRight_4byte(DID_Str, FID_Str, SN_byte, WeekMark, StartTime, EndTime, "0", "", SuspendFlag, "", null, OrderSN, "tbAccessRight_4byte");
    }
    /**
     * Updates rows by position: list index i is matched with the row whose OrderSN equals i. This
     * relies on rows stored with OrderSN 0, 1, 2 and so on, as Byte40ToDB writes them, and rows
     * with no matching index are left unchanged. Access_Sync becomes "1" when IsSync is true and
     * "0" otherwise.
     */
    public void UpdateARfromDevice (temp_AR_4byte Feedback_AR, String DID_Str, String FID_Str, boolean IsSync){
    	API_DBHelper helper = API_DBHelper.getInstance(MyApp.mContext);
		SQLiteDatabase W_db  = helper.getWritableDatabase();
		
    	for (int i=0; i<Feedback_AR.StartTime.size(); i++){
			int StartTime = Feedback_AR.StartTime.get(i);
			int EndTime = Feedback_AR.EndTime.get(i);
			String WeekMark = Feedback_AR.WeekMark.get(i).substring(0,7);
			String SuspendFlag = Feedback_AR.SuspendFlag.get(i);
    	    ContentValues values = new ContentValues();
    	    values.put("WeekMark", WeekMark);
    	    values.put("StartTime", StartTime); 
    	    values.put("EndTime", EndTime);
    	    if(IsSync){
    	    	values.put("Access_Sync", "1");
    	    }else{
    	    	values.put("Access_Sync", "0");
    	    }
    	    values.put("SuspendFlag",SuspendFlag);
    	    
    	    W_db.update("tbAccessRight_4byte", values, "DID_Str=? and FID_Str=? and OrderSN=?", new String[]{DID_Str, FID_Str, Integer.toString(i)});
    	}		  
    }
    /**
     * Packs each cursor row into consecutive 4-byte slots of a 40-byte buffer. Columns are read by
     * position: 5 is WeekMark, 6 StartTime, 7 EndTime and 10 SuspendFlag. Fewer than ten rows
     * leave the remaining slots zero, an eleventh row would index past the buffer, and a null
     * SuspendFlag throws.
     */
    public byte [] TransferDB_ToByte(Cursor access_cursor){
    	byte[] access_byte = new byte[40];

     	int StartTime; 
     	int EndTime;
     	String WeekMark = "";
     	String SuspendFlag = ""; 
     	byte WeekByte;
    	byte[] temp_byte;
    	
     	// Rewinds first, so the cursor's earlier position does not matter.
     	access_cursor.moveToFirst();
		for(int i = 0; i<access_cursor.getCount();i++){
		    StartTime = access_cursor.getInt(6); 
		    EndTime = access_cursor.getInt(7);
		    WeekMark = access_cursor.getString(5);
		    SuspendFlag = access_cursor.getString(10);
			WeekByte = TransferWeekToByte(WeekMark, SuspendFlag.equals("1"));
		    temp_byte = TransferDatatoByte(WeekByte, StartTime, EndTime);
		    for(int j=0; j<4; j++){
		    	access_byte[j+i*4] = temp_byte[j];
		    }
		    access_cursor.moveToNext();
		}
		
    	return access_byte;
    }
   /**
    * Recomputes AR_4byte in place from the other four lists and returns the same object. set(i,
    * ...) requires AR_4byte to already hold at least as many entries as StartTime.
    */
   public temp_AR_4byte Other4_To_Byte(temp_AR_4byte inpu_AR){

     	int StartTime; 
     	int EndTime;
     	String WeekMark = "";
     	String SuspendFlag = ""; 
     	byte WeekByte;
    	byte[] temp_byte;
    	
		for(int i = 0; i<inpu_AR.StartTime.size();i++){
		    StartTime = inpu_AR.StartTime.get(i); 
		    EndTime = inpu_AR.EndTime.get(i);
		    WeekMark = inpu_AR.WeekMark.get(i);
		    SuspendFlag = inpu_AR.SuspendFlag.get(i);
			WeekByte = TransferWeekToByte(WeekMark, SuspendFlag.equals("1"));
		    temp_byte = TransferDatatoByte(WeekByte, StartTime, EndTime);
		    inpu_AR.AR_4byte.set(i, temp_byte);
		}
		
    	return inpu_AR;
    }
    /**
     * Reads the same columns as TransferDB_ToByte, but keeps each row as a full entry with its
     * values and packed bytes, and has no ten-row limit.
     */
    public temp_AR_4byte TransferDB_ToAR(Cursor access_cursor){
    	int StartTime; 
     	int EndTime;
     	String WeekMark = "";
     	byte[] temp_byte;
     	byte WeekByte; 
     	String SuspendFlag = "";
     	temp_AR_4byte get_AR = new temp_AR_4byte();
     	access_cursor.moveToFirst();
		for(int i = 0; i<access_cursor.getCount();i++){
		    StartTime = access_cursor.getInt(6);               
		    EndTime = access_cursor.getInt(7);
		    WeekMark = access_cursor.getString(5);
		    SuspendFlag = access_cursor.getString(10);
		    WeekByte = TransferWeekToByte(WeekMark, SuspendFlag.equals("1"));
		    temp_byte = TransferDatatoByte(WeekByte, StartTime, EndTime);
		    
		    get_AR.StartTime.add(StartTime);
		    get_AR.EndTime.add(EndTime);
		    get_AR.WeekMark.add(WeekMark);
		    get_AR.SuspendFlag.add(SuspendFlag);
		    get_AR.AR_4byte.add(temp_byte);
			access_cursor.moveToNext();
		}	
		return get_AR;
    }
    /**
     * Formats minutes since midnight as HH:MM with zero padding, and hours do not wrap. For
     * example, 75 gives 01:15 and 1440 gives 24:00.
     */
    public String TimeDescription(int TimeInput){
    	int Hr = TimeInput/60;
    	int Minute = TimeInput%60;
    	String Hr_Str = Integer.toString(Hr);
    	if(Hr_Str.length()==1){
    		Hr_Str = "0"+Hr_Str;
    	}
    	String Minute_Str = Integer.toString(Minute);
    	if(Minute_Str.length()==1){
    		Minute_Str = "0"+Minute_Str;
    	}
    	String result = Hr_Str + ":" + Minute_Str;
    	return result;
    }
    
    /**
     * Decodes ten 4-byte slots from the first 40 bytes of AccessByte and appends each one to the
     * table with OrderSN 0 to 9, the positions UpdateARfromDevice later matches. Assign_AR gets
     * only the value lists, which are all the append reads, so the reused temp_4byte is never
     * kept.
     */
    public void Byte40ToDB (byte[] AccessByte, String DID_Str, String FID_Str, byte[] SN_byte){
  	    temp_AR_4byte Assign_AR = new temp_AR_4byte();
  	    temp_AR_4byte temp_Assign_AR;
  	    byte[] temp_4byte = new byte[4];
  	    int i,j,r,k;
  	    r = 0;
  	    for(i=0; i<10; i++){
  	    	for(j=0; j<4; j++){
  	    		temp_4byte[j] = AccessByte[r*4+j];
  	    	}
  	    	temp_Assign_AR = TransferByteToAR(temp_4byte);
  	    	Assign_AR.StartTime.add(temp_Assign_AR.StartTime.get(0)); 
		    Assign_AR.EndTime.add(temp_Assign_AR.EndTime.get(0));
		    Assign_AR.SuspendFlag.add( temp_Assign_AR.SuspendFlag.get(0));
		    Assign_AR.WeekMark.add(temp_Assign_AR.WeekMark.get(0)); 
  	    	r++;
  	    }
  	  for(k=0; k<Assign_AR.WeekMark.size(); k++){
  		  AppendARfromDevice_OnebyOne (Assign_AR, DID_Str, FID_Str, SN_byte, k);
  	  }  
    }
    /**
     * Builds a 48-byte frame: the version, the length 42, 0xFF, 0x03, 40 access bytes, then the
     * IntToBytes form of the current Unix time in seconds. The version is 1 when the device's
     * Access_Right entry equals "codelocks" and 0 otherwise. The access bytes come from
     * input_4byte when it is non-null, and it then needs at least 40 bytes; otherwise they come
     * from the stored rows for DID and FID.
     */
    public byte[] AR_Portion(String DID_Str, String FID_Str, byte[] input_4byte){
    	byte AR_Version = 0x00;
    	int AR_Len = 42;
    	byte[] result = new byte[AR_Len + 6];
    	byte[] GetAccess;
    	byte mask_0 = (byte) 0xff;
    	byte mask_1 = (byte) 0x03;
    	GetAccess = null;
    	int Index = 0;
    	int i;
    	ParamConvert getParam = new ParamConvert(MyApp.mContext);
    	Index = getParam.getIndexByDID(DID_Str);
    	// Index 0 is accepted here, as in AR_Portion_Assign.
    	if(Index>=0){
    	    if(MyApp.getParam.Access_Right.get(Index).equals("codelocks")){
    	    	AR_Version = 0x01;
    	    }
    	}

    	String SQL_Str = "SELECT * FROM tbAccessRight_4byte where DID_Str=? and FID_Str= ?";
        // The query runs even when input_4byte is given, and its cursor is closed just before the
        // method returns.
        Cursor cursor_access = Infos.singleton().W_db_Open("Run", SQL_Str, new String[]{DID_Str, FID_Str}, MyApp.mContext, true, null, "");
        
        if(input_4byte!=null){
        	GetAccess = input_4byte;
        }else{
        	if(cursor_access!=null){
        		GetAccess = TransferDB_ToByte(cursor_access);
        	}
        }
        // Seconds since the epoch, truncated to int.
        int IntTime = (int) (System.currentTimeMillis()/1000);
        byte[] newTime = String_Byte.IntToBytes(IntTime);
        
        result[0] = AR_Version;
    	result[1] = (byte) AR_Len;
    	result[2] = mask_0;
    	result[3] = mask_1;
    	for(i=0;i<40;i++){
    		result[i+4] = GetAccess[i];
    	}
    	for(i=0; i<4; i++){
    		result[i+44] = newTime[i];
    	}
    	cursor_access.close();
    	return result;
    	
    }
    /**
     * Builds the same 48-byte frame as AR_Portion, but the 40 access bytes come from the static
     * temp_AccessData. DID_Str only chooses the version byte.
     */
    public byte[] AR_Portion_Assign (String DID_Str){
    	byte AR_Version = 0x00;
    	int AR_Len = 42;
    	byte[] result = new byte[AR_Len + 6];
    	byte[] GetAccess = new byte[40]; 
    	byte mask_0 = (byte) 0xff;
    	byte mask_1 = (byte) 0x03;
    	int i,r,k;
    	int Index = 0;
        ParamConvert getParam = new ParamConvert(MyApp.mContext);
    	Index = getParam.getIndexByDID(DID_Str);
    	if(Index>=0){
    	    if(MyApp.getParam.Access_Right.get(Index).equals("codelocks")){
    	    	AR_Version = 0x01;
    	    }
    	}

    	
    	// When nothing has been loaded yet, ten default slots are created and kept in the static
    	// field. Later calls on any instance reuse them until the two-argument constructor
    	// replaces them.
    	if(temp_AccessData==null){
    		AccessRight_4byte AR = new AccessRight_4byte();
    		temp_AccessData  = AR.AssignedAR(10);
    	}
    	
    	// Slot r goes to bytes r*4 to r*4+3. Fewer than ten slots leave zeros at the end, and more
    	// than ten run past the 40-byte buffer.
    	for(r=0; r<temp_AccessData.AR_4byte.size();r++){
     		for(k=0; k<4; k++){
    			GetAccess[k+r*4]  = temp_AccessData.AR_4byte.get(r)[k];
    		}
    	}
        int IntTime = (int) (System.currentTimeMillis()/1000);
        byte[] newTime = String_Byte.IntToBytes(IntTime);
        result[0] = AR_Version;
    	result[1] = (byte) AR_Len;
    	result[2] = mask_0;
    	result[3] = mask_1;
    	
    	for(i=0;i<GetAccess.length;i++){
    		result[i+4] = GetAccess[i];
    	}
    	for(i=0; i<4; i++){
    		result[i+4+GetAccess.length] = newTime[i];
    	}
    	return result;
    }
    /**
     * Reads back the frame AR_Portion builds: it skips the 4 header bytes and decodes the next 40
     * as ten slots, so the input needs at least 44 bytes. The trailing time bytes are ignored.
     */
    public temp_AR_4byte AR_PortionToAR_4Byte (byte[] InputAR_Portion){ 
    	byte [] GetByte = new byte[40];
    	int i;
    	for(i=0; i<GetByte.length; i++){
    		GetByte[i] = InputAR_Portion[i+4];
    	}
    	int j;
    	byte[] tempByte = new byte[4];
    	temp_AR_4byte get_AR = new temp_AR_4byte();
    	temp_AR_4byte temp_get_AR; 
    	for(i=0; i<GetByte.length/4; i++){
    		for(j=0; j<tempByte.length; j++){
    			tempByte[j] = GetByte[i*4+j];
    		}
    		
    		temp_get_AR = TransferByteToAR(tempByte);
    		get_AR.StartTime.add(temp_get_AR.StartTime.get(0));
		    get_AR.EndTime.add(temp_get_AR.EndTime.get(0));
		    get_AR.SuspendFlag.add(temp_get_AR.SuspendFlag.get(0));
		    get_AR.WeekMark.add(temp_get_AR.WeekMark.get(0));
		    // tempByte is reused on every pass, so each entry keeps its own copy
		    get_AR.AR_4byte.add(temp_get_AR.AR_4byte.get(0).clone());
    	}   	
    	return get_AR;	
    }
    /**
     * Returns a new array four bytes longer than AR_Portion, with 0xC8, 0xC8, 0x00 and 0x00 in
     * front and AR_Portion copied after them unchanged.
     */
    public byte[] AR_Portion_Mask(byte[] AR_Portion){
    	byte Controlbyte_0 = (byte) 0xc8;
    	byte Controlbyte_1 = (byte) 0x00;
    	byte Mask_0 = (byte) 0xc8;
    	byte Mask_1 = (byte) 0x00;
    	byte[] Conbime = new byte[AR_Portion.length+4];
    	Conbime[0]=Mask_0;
    	Conbime[1]=Controlbyte_0;
    	Conbime[2]=Mask_1;
    	Conbime[3]=Controlbyte_1;
    	
    	for(int i=0; i<AR_Portion.length; i++){
    		Conbime[i+4] = AR_Portion[i];
    	}
    	return Conbime;	
    }
    
    /**
     * Holds slots as parallel lists: index i in StartTime, EndTime, WeekMark, SuspendFlag and
     * AR_4byte describes the same slot. Times are minutes since midnight, WeekMark has one
     * character per weekday, and SuspendFlag is "1" when suspended. Some methods fill only some of
     * the lists, so the size of one list does not prove the others match.
     */
    public static class temp_AR_4byte implements Serializable{
		private static final long serialVersionUID = 201510191L;
	    public ArrayList<Integer> StartTime;
        public ArrayList<Integer> EndTime;   
        public ArrayList<String> WeekMark;
        public ArrayList<String> SuspendFlag;
        public ArrayList<byte[]> AR_4byte;
        public String AR_Type;
        public temp_AR_4byte(){
        	StartTime = new ArrayList<Integer>();
            EndTime = new ArrayList<Integer>();  
            WeekMark= new ArrayList<String>();
            SuspendFlag = new ArrayList<String>();
            AR_4byte = new ArrayList<byte[]>();
            
        }
     }
}
