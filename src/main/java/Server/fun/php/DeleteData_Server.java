/*
 * Runs DBConnector.DelData for one DID_Str/SN_Str pair on a separate thread; the boolean result is
 * discarded and a JSONException is only printed.
 */
package Server.fun.php;

import org.json.JSONException;

public class DeleteData_Server extends Thread  {
	private  String DID_Str;
	private  String SN_Str;
	
	public DeleteData_Server(String DID_Str,String SN_Str) {
		this.DID_Str=DID_Str;
		this.SN_Str=SN_Str;
    }
	@Override
    public void run(){
    	try {
    		DBConnector.DelData(DID_Str,SN_Str);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    } 
}
