/*
 * Splits text into pieces on a one-byte separator, working on the encoded bytes so multi-byte
 * characters stay whole.
 */
package nfc.api.general_fun;

import android.content.Context;

import java.util.ArrayList;

public class Spliter_List {

	private static Spliter_List mInstance = null;
	
	// 非靜態的建構子，注意在新增物件用
	private Context mContext;
	public Spliter_List(Context mContext){
		this.mContext = mContext;
	}
	
	static public Spliter_List singleton(Context mContext) {
		if( mInstance==null ) mInstance = new Spliter_List(mContext);
		return mInstance;
	}
	
	public static ArrayList<String> Spliter_Text(String ToBeSplited, String Spliter){
		byte[] ToBeByte = ToBeSplited.getBytes();
		byte[] Spliter_byte = Spliter.getBytes();
		ArrayList<String> getData = new ArrayList<String>();
		String nowStr = "";
		int start = 0;
		for(int i=0; i<ToBeByte.length; i++){
			// Only the first byte of Spliter is compared, so an empty Spliter throws here.
			if(ToBeByte[i] != Spliter_byte[0]){
				// Decodes the whole piece so multi-byte characters stay intact.
				nowStr = new String(ToBeByte, start, i + 1 - start);
			}
			else {
				// Consecutive separators add empty pieces: "a,,b" with "," gives ["a", "", "b"].
				getData.add(nowStr);
				nowStr = "";
				start = i + 1;
			}
		}
		// Empty input gives an empty list, and a trailing separator adds a final empty piece.
		if(ToBeByte.length > 0)
			getData.add(nowStr);
		return getData;
	}
}
