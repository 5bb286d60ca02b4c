/*
 * Fetches text or files over HTTP and uploads a stored firmware file to an NFC tag over IsoDep in
 * 192-byte packets. DownloadText reads a URL into one string, and Download_from_http saves a URL
 * body under external storage. UploadFirmWare reads that saved file and passes each slice to
 * SendFirmWareCode. SendFirmWareCode writes the slice as an NDEF record and returns the tag's
 * reply, which carries the next wanted sequence number and an exit flag. Progress is kept in the
 * static PackageQty and intNextSN.
 */
package nfc.api;

import android.nfc.tech.IsoDep;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.melrato.ble.lime.MyApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class DownLoadFile {
	/**
	 * Packets in the current firmware file, rounded up: a 400-byte file gives 2 full packets plus
	 * 1 partial, so 3.
	 */
	public static int PackageQty = 0;
	/**
	 * Sequence number the tag last asked for; set to PackageQty when the tag signals exit.
	 */
	public static int intNextSN = 0;
	/**
	 * Lines are joined without line breaks; any exception, including a bad URL, discards what was
	 * read and returns "TIMEOUT".
	 */
	public static String DownloadText(String URL)
    {
      
    	StringBuffer buffer = new StringBuffer();
      try{ 
    	URL    Url; 
	    Url=new URL(URL); 
	   
	    InputStreamReader in; 
	    //used to read data
	    in = new InputStreamReader( Url.openStream()); 
	    BufferedReader  dis=new BufferedReader(in); 
	    String inputLine;
	    
	    //read data from web server
	    while ((inputLine   =   dis.readLine())  !=   null)   { 
	        buffer.append(inputLine);    
	        
	    } 
	    dis.close();  
	    in.close();  
      }catch(Exception e)
	    {
    	  buffer = new StringBuffer("TIMEOUT"); 
	   } 
      return  buffer.toString(); 
    }
	/**
	 * Saves the body as FileNM under the external storage root; an I/O error deletes the partial
	 * file, while a malformed URL is only logged.
	 */
	public static void Download_from_http(String Input_url, String FileNM)
	{
		
		try {
			URL url = new URL(Input_url);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.connect();
			File SDCardRoot = Environment.getExternalStorageDirectory();
			File file = new File(SDCardRoot,FileNM);
			FileOutputStream fileOutput = new FileOutputStream(file);
			
			InputStream inputStream = urlConnection.getInputStream();
			
			// getContentLength gives -1 when the size is unknown; it is only logged here.
			int totalSize = urlConnection.getContentLength();
			LogShow.Log_Show("Test", "File size: "+totalSize);
			
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			
			while ( (bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}
			fileOutput.close();
		} catch (MalformedURLException e) { 
			e.printStackTrace();
		} catch (IOException e) { 
			e.printStackTrace();
			new File(Environment.getExternalStorageDirectory(), FileNM).delete();
		}
		
	}

	/**
	 * Needs GlobalVar.tag set and the file already saved. Returns "NotInFW" if the probe reply
	 * holds 0x06, an empty string after the exit flag, and null otherwise; BlockSync is cleared on
	 * every path.
	 */
	public static String UploadFirmWare(String FileNM, 	Handler mMsg) throws IOException, InterruptedException
	{

		IsoDep myCard = IsoDep.get(GlobalVar.tag);
		byte[] ActionByte;
		myCard.connect();
		
		String MimeType = GlobalVar.MimeType;
		byte[] PacketResult;
		byte[] NotInSetup = {0x06};
		byte[] NextSN, ReponseSN;
		byte[] SN_4byte, SN1;
		int OffSet = GlobalVar.MimeType.length() - 11;
		int now_i = 0, intNowSN;
		
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file=new File(SDCardRoot,FileNM);
		InputStream in = null;
		byte[] SN = new byte[2];
		SN[1] = 1;
		byte[] InBuf ;
		byte[] Exit = {0x40};
		int StartSN;
		StartSN = 0;
		int SkipQ = 0;
		try{
			in = new BufferedInputStream(new FileInputStream(file));
			PackageQty = (int)(file.length()/192);
			if((file.length() % 192)>0)
				PackageQty = PackageQty+1;
			
		InBuf = new byte[192];
		now_i = 0;
		// The probe sends action 0x03, SN 0x0001 and an all-zero slice; the byte at MimeType
		// length + 3 shows whether the tag is in firmware setup.
		PacketResult = SendFirmWareCode(InBuf, new byte[]{0x03},SN,MimeType,myCard);
		

		if(PacketResult[GlobalVar.MimeType.length()+3] == NotInSetup[0])
		{
			GlobalVar.ErrorStatus = "NotInFW";
			return GlobalVar.ErrorStatus;
		}
		file_stream.writeText_continue("Info", "StartFW.txt", "In UploadFirmWare\n", true);
		MyApp.NowState = "StartFW";
		
		ReponseSN = new byte[4];
		// The wanted SN sits in the reply at OffSet+18 and +19 and goes in the low half of a
		// 4-byte array, so 0x00, 0x05 reads as 5.
		ReponseSN[2] = PacketResult[OffSet+18];
		ReponseSN[3] = PacketResult[OffSet+19];
		StartSN = (int)String_Byte.BytesToInt(ReponseSN);		
		NextSN =  new byte[]{ReponseSN[2],ReponseSN[3]};
		
		
		SN_4byte = new byte[4];
		SN_4byte[2] = SN[0];
		SN_4byte[3] = SN[1];
		intNowSN = (int)String_Byte.BytesToInt(SN_4byte);
		
		// With StartSN 2 after SN 1 nothing is skipped (2-1-1 = 0); otherwise StartSN packets are
		// skipped.
		if(StartSN-intNowSN == 1)
			SkipQ = StartSN-intNowSN-1;
		else
			SkipQ = StartSN;

		SN1 = NextSN;
		// A StartSN of 0 leaves two zero bytes here, so the first loop pass sends action 0x00.
		if(StartSN==0)
		ReponseSN = new byte[2];
		now_i = StartSN;
		
		// Passes with now_i above PackageQty send action 0x02.
		while(now_i<PackageQty+2)
		{
			// skip counts from the current stream position, just after the previous 192-byte read.
			in.skip(SkipQ*192);
			InBuf = new byte[192];
			// A short last read leaves the rest of the new buffer as zeros.
			in.read(InBuf, 0, 192);
			if(Arrays.equals(ReponseSN,new byte[2]))
			{
				//Initial Firmware
				ActionByte = new byte[1];
			}
			else if(now_i>PackageQty)
			{
				ActionByte = new byte[]{0x02};
			}
			else
			{
				ActionByte = new byte[]{0x01};
			}
			PacketResult = SendFirmWareCode(InBuf, ActionByte, SN1,MimeType,myCard);
			
			ReponseSN = new byte[4];
			ReponseSN[2] = PacketResult[OffSet+18];
			ReponseSN[3] = PacketResult[OffSet+19];
			intNextSN = (int)String_Byte.BytesToInt(ReponseSN);
			NextSN =  new byte[]{ReponseSN[2],ReponseSN[3]};

			SN_4byte = new byte[4];
			SN_4byte[2] = SN1[0];
			SN_4byte[3] = SN1[1];
			intNowSN = (int)String_Byte.BytesToInt(SN_4byte);
			
			// SkipQ is the packets between the one sent and the one asked for: sent 4, asked 7
			// gives 2.
			if(intNextSN-intNowSN == 1)
				SkipQ = intNextSN-intNowSN-1;
			else
				SkipQ = intNextSN-intNowSN-1;
			
			SN1 = NextSN;
			// 0x40 at OffSet+14 ends the upload and sends what = 1 to the handler.
			if(PacketResult[OffSet + 14] == Exit[0])
			{
				intNextSN = PackageQty;
				GlobalVar.ErrorStatus = "FW_Done";
				MyApp.NowState = "";
				Message m = new Message();
    			m.what = 1;
    			mMsg.sendMessage(m);
				return MyApp.NowState;
			}
			now_i++;
		}
			
		return null;
		}catch(Exception e)
		{
			// On failure NowState becomes "StartFW" unless it is "KeepUpdate".
			if(!MyApp.NowState.equals("KeepUpdate"))
				MyApp.NowState = "StartFW";
			e.printStackTrace();
			return null;
		}
		finally
		{
			GlobalVar.BlockSync = false;
			if(in != null)
			{
				try{
					in.close();
				}catch (IOException e)
				{e.printStackTrace();}
			}
		}
	}
	
	
	/**
	 * Payload is action, two SN bytes, the slice length's low byte, then the slice. It is written
	 * in two transceives, then the NDEF length and data are read back. Any exception returns null
	 * and sets ErrorStatus to "ComError" if it was empty.
	 */
	private static byte[] SendFirmWareCode(byte[] SliceByte,byte[] ActionByte,byte[] SN,String MimeType,IsoDep myCard)
	{
		int data_Len,OffSet;
		byte[] PacketResult;
		byte[] NDEF_precode2,DataByte2,ndef_data2,top_record2,data_lenCode3,combineCode2;
		byte[] combine2,GetLen,input_Len,Len_NDEF,Read_NDEF_Data;
		
		
		try{
		// Seven bytes on top of the slice, so 199 for a full slice.
		data_Len = 1+2+1+3+SliceByte.length;
		NDEF_precode2 = MimeTypeWrape.MimeTypePrecode(MimeType, data_Len);
		OffSet = 0;
		 //Assume the segment Art & SN data are 1 and 2 Bytes respectively 
		DataByte2 = new byte[196];
		DataByte2[OffSet] = ActionByte[0];
		DataByte2[OffSet+1] = SN[0];
		DataByte2[OffSet+2] = SN[1];
		DataByte2[OffSet+3] = String_Byte.IntToBytes(SliceByte.length)[3];
		for(int j = 0; j < SliceByte.length; j++)
		{
			DataByte2[j+OffSet+4] = SliceByte[j];
		}
		
		// For 196, toByteArray gives 0x00, 0xC4 because of the sign byte, so index 1 holds the
		// length.
		data_lenCode3  = BigInteger.valueOf(4+SliceByte.length).toByteArray();
		combineCode2 = new byte[]{0x05,0x06,data_lenCode3[1]};
		
		ndef_data2 =IdoDep_Access.NDEF_data(combineCode2,DataByte2);
		top_record2 = IdoDep_Access.NDEF_data(NDEF_precode2,ndef_data2);
		myCard.close();
		myCard.connect();
		
			combine2 = IdoDep_Access.Wrap_NDEF(top_record2);
			
			// Writes go through GlobalVar.myCard, while the reads below use the myCard argument.
			IdoDep_Access.TransceiveTag(GlobalVar.myCard,combine2,"FW_Send_Write","write");
			combine2 = IdoDep_Access.Wrap_NDEF_2nd(top_record2);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard,combine2,"FW_Send_Write","");
			
			myCard.close();
			myCard.connect();
		    
	        GetLen = myCard.transceive(IdoDep_Access.Read_NDEF_Len());
	        Len_NDEF = new byte[1];
	        input_Len  = Len_NDEF;
	        // The second byte of the length reply becomes the one-byte length in the read command.
	        input_Len[0] = GetLen[1];
	        Read_NDEF_Data = IdoDep_Access.Read_NDEF_Data(input_Len);
	        PacketResult = myCard.transceive(Read_NDEF_Data);
	        
		return PacketResult;
		}
		catch(Exception e)
		{
			if(GlobalVar.ErrorStatus.equals(""))
				GlobalVar.ErrorStatus = "ComError";
			return null;
		}
		
	}

}
