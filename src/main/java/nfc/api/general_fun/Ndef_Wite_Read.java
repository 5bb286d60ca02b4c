package nfc.api.general_fun;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import java.io.IOException;
import java.nio.charset.Charset;

import nfc.api.GlobalVar;

public class Ndef_Wite_Read {

	public Ndef_Wite_Read (){

	}
	
	/**
	 * Writes Payload as one MIME record whose type is GlobalVar.MimeType_Predefine.
	 */
	public static void N_Write(byte[] Payload, Intent ndet_intent){
		Tag tag = ndet_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);	
	    NdefRecord[] records= new NdefRecord[] { 
	    		new NdefRecord(NdefRecord.TNF_MIME_MEDIA, GlobalVar.MimeType_Predefine.getBytes(Charset.forName("US-ASCII")), new byte[0], Payload) };
	    NdefMessage NM_PrintMessage = new NdefMessage(records);

	    read_writeTag(NM_PrintMessage, tag, "write");
	} 
	

	/**
	 * The record built here is passed only for the size check, and the value returned is what the
	 * tag holds.
	 */
	public static byte[] N_Read(Intent ndef_intent){
		NdefMessage msg1 = null;
		byte[] GetStr;

		Tag tag = ndef_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);	
	    NdefRecord[] records= new NdefRecord[] { 
	    		new NdefRecord(NdefRecord.TNF_MIME_MEDIA, GlobalVar.MimeType_Predefine.getBytes(Charset.forName("US-ASCII")), new byte[0], "".getBytes()  ) }; 
	    NdefMessage NM_PrintMessage = new NdefMessage(records);
	    
        msg1=read_writeTag(NM_PrintMessage, tag, "read");
        // Returns null if the read failed or the tag held no NDEF message,
        // because read_writeTag then returns null.
        if (msg1 == null)
        	return null;
        GetStr=msg1.getRecords()[0].getPayload();
	    
	    return GetStr;
	}
	

	public static void Write_General(Intent pass_intent, String inputStr, byte[] modeCode){
		byte[] data, combineCode; 
		
	    data=inputStr.getBytes();  
	    // The result is modeCode followed by the bytes of inputStr. For example, a 2-byte mode
	    // plus "ab" gives 4 bytes.
	    combineCode=new byte[data.length+modeCode.length];
	    
	    for (int i=0; i< combineCode.length; i++){
        	if (i< modeCode.length)
        		combineCode[i]=modeCode[i];
        	else
	    	    combineCode[i]=data[i-modeCode.length];
	    }

	    N_Write(combineCode, pass_intent);
	}
	

	/**
	 * Writes the mode code to the tag first and then reads back the tag's content.
	 */
	public static byte[] Read_gerneral(Intent pass_Intent, byte[] modeCode){
		N_Write(modeCode, pass_Intent);
        return N_Read(pass_Intent);
	}
	
	
	/**
	 * Returns the message only for "read" on an NDEF tag. In every other case it returns null; a
	 * failed exchange sets ErrorStatus to "ComError", as IdoDep_Access.TransceiveTag does.
	 */
	public static NdefMessage read_writeTag(NdefMessage message, Tag tag, String Read_Write) {

	   int size = message.toByteArray().length; //Length for Array
	    NdefFormatable format;

	    NdefMessage read_msg = null;
	    
	    try { 
	      //Get tag
	      Ndef ndef = Ndef.get(tag);
	      
	      //Get tag if the tag are ndef type
	      if (ndef != null) { 
	        ndef.connect();

	        //If ndfe is read only
	        if (!ndef.isWritable()) { 
	        }	         
	        //If ndfe are not big enough
	        if (ndef.getMaxSize() < size) { 
	        }

	        //Read or write the ndef message
	        if(Read_Write.equals("read"))
	        	read_msg=ndef.getNdefMessage();
	        if(Read_Write.equals("write"))        
	        	ndef.writeNdefMessage(message);
	        ndef.close();
	      } else { 
	    	 //not Ndef tag type, translate to Ndef tag type
	        format = NdefFormatable.get(tag); 
	        // A formatable tag is formatted with the message for both read and write, so a read on
	        // it writes the message.
	        if (format != null) { 
	          try { 
	            format.connect(); 
	            format.format(message);               
	            format.close();
	          } catch (IOException e) {
	        	GlobalVar.ErrorStatus = "ComError";
	          } 
	        } 
	      }
	    } catch (Exception e) {
	    	GlobalVar.ErrorStatus = "ComError";
	    }     
	    
	    return read_msg;  	  
	}	
}
