/*
 * Converts NFC-framed byte arrays into the BLE layout by dropping a fixed number of leading bytes
 * and prepending zero bytes. Both methods return a new array and leave the input unchanged; only
 * NFCtoBLE also sets GlobalVar.OffSet to 14.
 */
package com.melrato.quaretor.adjustProtocol;

import nfc.api.GlobalVar;

public class adjust_protocol {
	public static byte[] NFCtoBLE(byte[] GetData){
		
		// The shared offset set here is read later by Sync_FlowAdjust and HandleLog.
		GlobalVar.OffSet=14;
		// Drop the first 5 bytes and prepend 31 zero bytes
		byte[] padding=new byte[31];
		// Example: a 20-byte input gives 20-5+31 = 46 bytes, with input byte 5 at index 31; inputs
		// shorter than 5 bytes throw NegativeArraySizeException.
		byte[] new_data=new byte[GetData.length-5+padding.length];
		
		byte[] temp_data=new byte[GetData.length-5];
		for(int i=0 ; i<temp_data.length ; i++){
			temp_data[i]=GetData[i+5];
		}
		
		// padding
		for(int i=0;i<padding.length ; i++){
			new_data[i]=padding[i];
		}
		
		for(int i=0;i<temp_data.length ; i++){
			new_data[i+padding.length]=temp_data[i];
		}
		
		return new_data;
		
		
	}
	
	public static byte[] NFCtoBLE_Sync(byte[] GetData){

		// Drop the first byte and prepend 27 zero bytes
		byte[] padding=new byte[27];
		// Example: a 10-byte input gives 10-1+27 = 36 bytes, with input byte 1 at index 27; an
		// empty input throws NegativeArraySizeException.
		byte[] new_data=new byte[GetData.length-1+padding.length];
		
		byte[] temp_data=new byte[GetData.length-1];
		for(int i=0 ; i<temp_data.length ; i++){
			temp_data[i]=GetData[i+1];
		}
		
		// padding
		for(int i=0;i<padding.length ; i++){
			new_data[i]=padding[i];
		}
		
		for(int i=0;i<temp_data.length ; i++){
			new_data[i+padding.length]=temp_data[i];
		}
		
		return new_data;
		
		
	}
	
}
