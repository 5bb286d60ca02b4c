package nfc.api.general_fun;

import android.content.Context;

public class StringArray {
	private static String[] theArray = null;
	
	/**
	 * The first resource_ID loaded is cached; later calls return it whatever ID they pass.
	 */
	public static String[] getArray(Context context, int resource_ID){
		if(theArray == null)
			theArray = context.getResources().getStringArray(resource_ID);
		return theArray;
	}
}
