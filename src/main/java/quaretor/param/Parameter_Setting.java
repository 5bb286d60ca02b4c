/*
 * Reads and toggles a device flag byte whose low three bits are kept in ClientFlag, index i
 * holding the bit worth 2^(2-i). onClick flips the bit chosen by Type, sets the checkbox image,
 * writes the new byte as parameter "0d" with ParamSync "1", and starts a Wi-Fi parameter sync for
 * the device. onShow rebuilds ClientFlag from a byte and sets the three checkbox images from it.
 * UpdateDB writes any hex parameter value for a device.
 */
package quaretor.param;

import android.content.ContentValues;
import android.widget.ImageView;

import quaretor.wifi.comm.Wifi_Sync;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;

import nfc.api.general_fun.String_Byte;

public class Parameter_Setting implements OnParamListener{
	private ArrayList<Integer> ClientFlag = new ArrayList<Integer>();

	@Override
	public byte onClick(ImageView cbImg_check,String Type,byte Input_byte,String DID_Str) {
		boolean IsOn;
		byte[] result_in= {0x00};

		ClientFlag.clear();
		// The byte is decoded high bit first; for example, input 0x05 gives ClientFlag [1, 0, 1].
		for(int i=0;i<3;i++){
			int temp = (int)Math.pow(2, 2-i);
			if((int)(Input_byte&temp)==temp){
				ClientFlag.add(i,new Integer(1));
			}else{
				ClientFlag.add(i,new Integer(0));
			}
		}	
		// "card" flips index 1 (value 2), "code" flips index 2 (value 1), and any other Type flips
		// index 0 (value 4). With input 0x05 and "card", the result is 4 + 2 + 1 = 7.
		if(Type.equals("card")){
			if(ClientFlag.get(1)==0){ClientFlag.set(1, 1); IsOn=true;}else{ClientFlag.set(1, 0);IsOn=false;}
		}else if(Type.equals("code")){
			if(ClientFlag.get(2)==0){ClientFlag.set(2, 1); IsOn=true;}else{ClientFlag.set(2, 0);IsOn=false;}
		}else{
			if(ClientFlag.get(0)==0){ClientFlag.set(0, 1); IsOn=true;}else{ClientFlag.set(0, 0); IsOn=false;}
		}
		
		if(IsOn==true){//check
			cbImg_check.setImageResource(R.drawable.check_button_c);
			result_in[0] = (byte) UpdateFlag(Type,1);
		}else{
			cbImg_check.setImageResource(R.drawable.check_button_n);
			result_in[0] = (byte) UpdateFlag(Type,0);
		}
		
		ContentValues data_param = new ContentValues();
		data_param.put("Value", result_in);
		data_param.put("Value_Str",String_Byte.bytArrayToHex(result_in));
		data_param.put("ParamSync", "1");
		Infos.singleton().W_db_Open(
				"Update",
				"DID_Str= ? and ParamID_Str = ?",
				new String[] { DID_Str, "0d" }, MyApp.mContext, false,
				data_param, "tbModalParam");
		Wifi_Sync wifisync = new Wifi_Sync();
		wifisync.Wifi_SyncParam(DID_Str, "", MyApp.mContext);
		
		// Only the low three bits survive, so any higher bits in Input_byte are dropped from both
		// the stored value and the returned value.
		return result_in[0];
	}
	
	/**
	 * The same index is set again, and the byte is then rebuilt as the sum of 2^(2-i) times each
	 * flag.
	 */
	private int UpdateFlag(String Type,int Value){
		if(Type.equals("card")){
			ClientFlag.set(1, Value);
		}else if(Type.equals("code")){
			ClientFlag.set(2, Value);
		}else{
			ClientFlag.set(0, Value);
		}
		int result =0;
		for(int i=0;i<3;i++){			
			int temp = ((int)Math.pow(2, 2-i)*ClientFlag.get(i));
			result +=temp;
		}
		
		return result;	
	}

	@Override
	public void onShow(ImageView cbImg_card,ImageView cbImg_code,ImageView cbImg_netcode,byte Input_byte) {
		String UserMark = "";
		ClientFlag.clear();
		for(int i=0;i<3;i++){
			int temp = (int)Math.pow(2, 2-i);
			if((int)(Input_byte&temp)==temp){
				UserMark+="1";
				ClientFlag.add(i,new Integer(1));
			}else{
				UserMark+="0";
				ClientFlag.add(i,new Integer(0));
			}
		}
		
		// Index 0 (value 4) drives the net-code box, index 1 (value 2) the card box, and index 2
		// (value 1) the code box.
		if(ClientFlag.get(0)==1){
			cbImg_netcode.setImageResource(R.drawable.check_button_c);
		}else{
			cbImg_netcode.setImageResource(R.drawable.check_button_n);
		}
		
		if(ClientFlag.get(1)==1){
			cbImg_card.setImageResource(R.drawable.check_button_c);
		}else{
			cbImg_card.setImageResource(R.drawable.check_button_n);
		}
		
		if(ClientFlag.get(2)==1){
			cbImg_code.setImageResource(R.drawable.check_button_c);
		}else{
			cbImg_code.setImageResource(R.drawable.check_button_n);
		}
		
	}
	
	/**
	 * Value_Str must be a hex string, since the byte column is derived from it with
	 * String_Byte.HextoByteArray.
	 */
	public void UpdateDB(String DID_Str,String Value_Str,String ParamID_Str){
		ContentValues data_param = new ContentValues();
		data_param.put("Value_Str",Value_Str);
		data_param.put("Value",String_Byte.HextoByteArray(Value_Str));
		data_param.put("ParamSync", "1");
		Infos.singleton().W_db_Open(
				"Update",
				"DID_Str= ? and ParamID_Str = ?",
				new String[] { DID_Str, ParamID_Str }, MyApp.mContext, false,
				data_param, "tbModalParam");
	
	}

}
