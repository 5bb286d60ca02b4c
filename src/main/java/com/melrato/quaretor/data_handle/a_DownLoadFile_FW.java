/*
 * Fetches text or a file over HTTP into external storage, then feeds that file to SendFirmWareCode
 * in 192-byte packets. FirstFirmWare and UploadFirmWare both set PackageQty from the file size,
 * build an opening action-3 packet and check byte 28 of the result. UploadFirmWare then reads the
 * resume sequence from bytes 32 and 33 and loops over the file. Outcome and progress are left in
 * these static fields, GlobalVar.ErrorStatus and MyApp.NowState.
 */
package com.melrato.quaretor.data_handle;

import android.os.Environment;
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

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class a_DownLoadFile_FW {

	/**
	 * Holds the next sequence number from the latest result in UploadFirmWare, and is forced to
	 * PackageQty when the end marker arrives.
	 */
	public static int intNextSN=0;
	/**
	 * The file's packet count at 192 bytes each, rounded up, recomputed by both FirstFirmWare and
	 * UploadFirmWare.
	 */
	public static int PackageQty=0;
	public static String DownloadText(String url) {
		StringBuffer str = new StringBuffer();
		try {
			URL jsonUrl = new URL(url);
			InputStreamReader isr = new InputStreamReader(jsonUrl.openStream());
			BufferedReader in = new BufferedReader(isr);
			String inputLine;
			//---lines are joined without separators---
			while ((inputLine = in.readLine()) != null) {
				str.append(inputLine);
			}
			in.close();
			isr.close();
		}
		catch (Exception e){
			// Any failure, not only a timeout, yields the literal "TIMEOUT".
			return "TIMEOUT";	
		}
		return str.toString();
	}

	public static void Download_from_http(String Input_url,String FileNM)
	{
		try {

			URL url = new URL(Input_url);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			// connect
			urlConnection.connect();
			// set the path where we want to save the file
			File SDCardRoot = Environment.getExternalStorageDirectory();
			// create a new file, to save the downloaded file
			File file = new File(SDCardRoot, FileNM);
			// The file is created at the external storage root under FileNM, replacing any file of
			// that name.
			FileOutputStream fileOutput = new FileOutputStream(file);
			InputStream inputStream = urlConnection.getInputStream();
			int totalSize = urlConnection.getContentLength();
			LogShow.Log_Show("Test", "File size: "+totalSize);
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			while ( (bufferLength = inputStream.read(buffer)) > 0 ) 
			{ 
				fileOutput.write(buffer, 0, bufferLength); 
			}
			fileOutput.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// On an I/O failure the partly written file is deleted, while a malformed URL only
			// prints the trace.
			new File(Environment.getExternalStorageDirectory(), FileNM).delete();
		}
	}

	public static byte[] FirstFirmWare(String FileNM) {

		byte[] InBuf = null ;
		byte[] SN = new byte[2];
		byte[] Action_byte = new byte[] {3};
		byte[] this_END = new byte[] {6};

		byte[] result_Data= null;
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot,FileNM);
		byte[] Packetresult  ;
		try{
			// This rounds up, so a 1000-byte file gives 5 full packets plus 40 bytes, making
			// PackageQty 6.
			PackageQty = (int) (file.length() / 192);
			if (file.length() % 192>0)
				PackageQty = PackageQty +1;
			InBuf = new byte[192];
			// The opening packet carries an all-zero 192-byte buffer, action 3, sequence 0 and the
			// FirstData prefix.
			Packetresult = SendFirmWareCode(InBuf, Action_byte, SN,true);

			// A 6 at byte 28 clears ErrorStatus and returns null, and since errors also return
			// null, callers must look at ErrorStatus to tell them apart.
			if(Packetresult[28]==this_END[0]){
				GlobalVar.ErrorStatus = ""; //Firm is Done, clean error status
				result_Data = null;
			}else{
				result_Data = Packetresult;
			}
		}catch(Exception ex){
			// A failure resets NowState to StartFW unless it is already KeepUpdate.
			if(!MyApp.NowState.equals("KeepUpdate"))
				MyApp.NowState = "StartFW";
			ex.printStackTrace();
			result_Data = null;
		} 

		return result_Data;
	}

	public static String UploadFirmWare(String FileNM) throws IOException, InterruptedException {

		byte[] InBuf =null ;
		byte[] SN = new byte[2];
		// The opening request uses sequence 1, which intNowSN is later compared against.
		SN[1] = 1;
		byte[] Action_byte ;
		byte[] this_END = new byte[] {6};
		byte[] that_END= new byte[]{64};
		byte[] fixzero = new byte[2];

		String result_Data= null;
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot,FileNM);
		InputStream in = null;
		int now_i ;
		int intNowSN;
		byte[] NextSN ;
		byte[] SN1 ;
		int SkipQ;
		try{
			in = new BufferedInputStream(new FileInputStream(file));
			PackageQty = (int) (file.length() / 192);
			if (file.length() % 192>0)
				PackageQty = PackageQty +1;
			InBuf = new byte[192];
			byte[] Action_byte2   = new byte[] {3};
			// This is the same opening probe as FirstFirmWare but without the FirstData prefix,
			// and a 6 at byte 28 returns an empty string.
			byte[] Packetresult  = SendFirmWareCode(InBuf, Action_byte2, SN,false);
			if(Packetresult[28]==this_END[0]){
				GlobalVar.ErrorStatus = "";
				result_Data = "";
			}else{
				file_stream.writeText_continue("Info", "StartFW.txt", "In UploadFirmWare\n",true);
				MyApp.NowState = "StartFW";
				//-----------continue from the sequence number reported back
				byte[] SN2 = new byte[] {0,0,Packetresult[32],Packetresult[33]};
				// Bytes 32 and 33 are padded with two leading zeros so BytesToInt gets a four-byte
				// array.
				int StartSN = (int) String_Byte.BytesToInt(SN2);
				byte[] NextSN_temp = new byte[] {Packetresult[32],Packetresult[33]};
				NextSN = NextSN_temp;

				byte[] nowSN_byte = new byte[] {0,0,SN[0],SN[1]};
				intNowSN = (int) String_Byte.BytesToInt(nowSN_byte);

				// With intNowSN at 1, a StartSN of 2 gives SkipQ 0, while any other value skips
				// that many packets, so StartSN 5 skips 960 bytes before the first read.
				if((StartSN-intNowSN)==1)
					SkipQ = StartSN-intNowSN-1;
				else
					SkipQ = StartSN;

				now_i= StartSN;
				SN1 = NextSN;

				// Resetting SN2 to two zero bytes makes it equal fixzero, so the first packet uses
				// action 0; otherwise SN2 is four bytes long and never matches.
				if(StartSN==0){
					byte[] SN2_TEMP = new byte[] {0,0};
					SN2  = SN2_TEMP;
				}
				//--------------------------------------------------------------------------

				for (int i=now_i;i<PackageQty+2;i++){
					// The loop runs from StartSN through PackageQty+1, and only the last pass
					// sends action 2. Each skip is relative to the stream position after the
					// previous 192-byte read.
					in.skip(SkipQ*192);
					in.read(InBuf, 0 , 192);

					if(Arrays.equals(SN2, fixzero))
						Action_byte = new byte[]{0} ;
					else if(i>PackageQty)
						Action_byte = new byte[]{2} ;//  end
					else
						Action_byte = new byte[]{1} ;//  write
					byte[] Packetresult2  = SendFirmWareCode(InBuf, Action_byte, SN1,false);

					SN2 = new byte[] {0,0,Packetresult2[32],Packetresult2[33]};
					intNextSN = (int) String_Byte.BytesToInt(SN2);

					byte[] NextSN_temp2 = new byte[] {Packetresult2[32],Packetresult2[33]};
					NextSN = NextSN_temp2;

					byte[] nowSN_byte2 = new byte[] {0,0,SN1[0],SN1[1]};
					intNowSN = (int) String_Byte.BytesToInt(nowSN_byte2);

					// Both branches give next minus current minus one, so consecutive numbers skip
					// nothing and a jump from 4 to 7 skips two packets.
					if((intNextSN-intNowSN)==1)
						SkipQ = intNextSN -intNowSN-1;
					else
						SkipQ = intNextSN -intNowSN-1;

					SN1 = NextSN;

					// A 64 at byte 28 ends the upload, setting FW_Done and returning the cleared
					// NowState; if the loop finishes without it, the result stays null.
					if(Packetresult2[28]==that_END[0]) {
						intNextSN=PackageQty;
						GlobalVar.ErrorStatus = "FW_Done";
						MyApp.NowState = "";
						Message m = new Message();
						m.what = 1;
						result_Data = MyApp.NowState;
						break;
					}
				}
			}
		}catch(Exception ex){
			if(!MyApp.NowState.equals("KeepUpdate"))
				MyApp.NowState = "StartFW";
			ex.printStackTrace();
			result_Data = null;
		} finally{
			try {
				// BlockSync is cleared on every exit, including exceptions.
				GlobalVar.BlockSync=false;
				if (in != null) {
					in.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return result_Data;
	}

	public static byte[] SendFirmWareCode(byte[] SliceByte,byte[] ACTION,byte[] SEQ,boolean FirstData){
		byte[] combineCode = null;
		byte[] data_lenCode;
		byte[] ndef_data  = null;
		try{
			int data_Len = (4 + SliceByte.length + 3) ; //header+ sequence + mimetypelength+  mimetype+data_len

			// The layout is action, two sequence bytes, the low byte of the slice length, then the
			// slice. A slice over 192 bytes overruns the array, so the catch returns null.
			byte[] DataByte = new byte[4+192];
			DataByte[0] = ACTION[0];
			DataByte[1] = SEQ[0];
			DataByte[2] = SEQ[1];
			byte[] PackageSize = String_Byte.IntToBytes(SliceByte.length);
			DataByte[3] = PackageSize[3];
			for (int j = 0; j < SliceByte.length; j++) {
				DataByte[4+j]=SliceByte[j];
			}
			// For a 192-byte slice, 196 becomes {0, -60} and index 1 is the length byte, so 4 plus
			// the slice length must lie between 128 and 255.
			data_lenCode = BigInteger.valueOf((4 + SliceByte.length)).toByteArray();
			// Only the first packet gets the two leading bytes -128 and Protocol_Version[1] before
			// the {5, 6, len} header.
			if(FirstData)
				combineCode = new byte[] { -128,GlobalVar.Protocol_Version[1],5, 6, data_lenCode[1] };
			else
				combineCode = new byte[] {5, 6, data_lenCode[1] };
			ndef_data = IdoDep_Access.NDEF_data(combineCode, DataByte);

			return ndef_data ;
		}catch(Exception ex){
			if(GlobalVar.ErrorStatus.equals(""))
				GlobalVar.ErrorStatus = "ComError";
		}
		return null;
	}
}
