package nfc.api.general_fun;

import android.content.Context;

public class StringArray {
	private static String[] theArray = null;
	private static int theID;
	
	/**
	 * The last resource_ID loaded is cached; a call with another ID loads that one.
	 */
	public static String[] getArray(Context context, int resource_ID){
		if(theArray == null || theID != resource_ID) {
			theID = resource_ID;
			theArray = context.getResources().getStringArray(resource_ID);
		}
		return theArray;
	}
}
