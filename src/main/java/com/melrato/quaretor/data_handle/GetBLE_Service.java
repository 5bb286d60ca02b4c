/*
 * Sets up a GATT characteristic and writes outgoing data to it over the static
 * BluetoothLeService.mBluetoothGatt, which must be connected before any call. Each method looks up
 * the service, then the characteristic, and returns false as soon as either is missing. Otherwise
 * it turns on notifications and writes. The data and counters shared with other code sit in
 * GlobalVar: Transfer_byte holds the payload, and the write paths also advance IncreaseSN.
 */
package com.melrato.quaretor.data_handle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melrato.quaretor.BluetoothLeService;

import java.util.UUID;

import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class GetBLE_Service {
	public static boolean BLE_Service(UUID ServiceUUID,UUID CharacUUID,BluetoothLeService mBluetoothLeService,boolean Reliable) 
    {
		
		UUID NotifyUUID=ServiceUUID;
    	BluetoothGattService confService = BluetoothLeService.mBluetoothGatt.getService(NotifyUUID);
        if (confService != null) 
        {
            BluetoothGattCharacteristic charac = confService.getCharacteristic(CharacUUID);
            if (charac != null) 
            {
            	mBluetoothLeService.setCharacteristicNotification(charac, true);
            	// Only the first chunk, Transfer_byte[0], is written, with the flag false.
            	// IncreaseSN is then advanced, and StepSN is logged to ble_write.txt before it is
            	// advanced, so the log shows the value in use for this write.
            	BluetoothLeService.writeCharacteristic_data(GlobalVar.Transfer_byte[0], false);
            	
            	GlobalVar.IncreaseSN++;
            	file_stream.writeText_continue("Info", "ble_write.txt", "Step: " + Integer.toString(GlobalVar.StepSN) + "\n", true);
            	GlobalVar.StepSN++;
            }
            else return false;
        }
        else return false;
		return true;
    }
	
	public static boolean BLE_Service_Without(UUID ServiceUUID,UUID CharacUUID,BluetoothLeService mBluetoothLeService,byte[][] value) 
    {
		
		UUID NotifyUUID=ServiceUUID;
    	BluetoothGattService confService = BluetoothLeService.mBluetoothGatt.getService(NotifyUUID);
        if (confService != null) 
        {
            BluetoothGattCharacteristic charac = confService.getCharacteristic(CharacUUID);
            if (charac != null) 
            {
            	try  
				{
					// Errors while turning on notifications are ignored here, so the write below
					// still happens.
					mBluetoothLeService.setCharacteristicNotification(charac, true);
				}
				catch(Exception e) {}
            	// The caller's whole chunk array goes to writeCharac_withoutResponse. No GlobalVar
            	// counter is changed on this path.
            	BluetoothLeService.writeCharac_withoutResponse(value);
            	
            }
            else return false;
        }
        else return false;
		return true;
    }
	
	public static boolean BLE_Service_Without_Single(UUID ServiceUUID,UUID CharacUUID,BluetoothLeService mBluetoothLeService)
    {
		
    	BluetoothGattService confService = BluetoothLeService.mBluetoothGatt.getService(ServiceUUID);
        if (confService != null) 
        {
            BluetoothGattCharacteristic charac = confService.getCharacteristic(CharacUUID);
            if (charac != null) 
            {
	            try  
				{     
					mBluetoothLeService.setCharacteristicNotification(charac, true);
				}
				catch(Exception e) {}

	            // Only Transfer_byte[0] is written, and IncreaseSN is advanced. StepSN is neither
	            // logged nor changed on this path.
	            BluetoothLeService.writeCharac_withoutResponse_single(GlobalVar.Transfer_byte[0]);
	            GlobalVar.IncreaseSN++;
            }
            else return false;
        }
        else return false;
		return true;
    }
	
	public static boolean BLE_Service_Without_Half(UUID ServiceUUID, UUID CharacUUID, BluetoothLeService mBluetoothLeService)
    {
		
        	BluetoothGattService confService = BluetoothLeService.mBluetoothGatt.getService(ServiceUUID);
            if (confService != null) 
            {
                BluetoothGattCharacteristic charac = confService.getCharacteristic(CharacUUID);
                if (charac != null) 
                {
                    try  
					{     
				    	mBluetoothLeService.setCharacteristicNotification(charac, true);
				    }
					catch(Exception e)
					{
					
					}
                    
		            // This is the same single-chunk write and IncreaseSN step as
		            // BLE_Service_Without_Single, also with ignored notification errors.
		            BluetoothLeService.writeCharac_withoutResponse_single(GlobalVar.Transfer_byte[0]); 
		            GlobalVar.IncreaseSN++;

            	}
                else return false;
            }
            else return false;
    		return true;
     }
}
