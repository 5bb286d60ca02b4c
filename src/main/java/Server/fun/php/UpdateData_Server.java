/*
 * Runs DBConnector.UpdateData on its own thread and keeps the server's reply in QueryData.
 */
package Server.fun.php;

import org.json.JSONException;

public class UpdateData_Server extends Thread {
	private  String DID_Str;
	private  String SN_Str;
	private  String Flag;
	
	public UpdateData_Server(String DID_Str,String SN_Str,String Flag) {
		this.DID_Str=DID_Str;
		this.SN_Str=SN_Str;
		this.Flag=Flag;
    }
	
	/**
	 * Null until run completes, then the body or "Error"; read it only after the thread has
	 * finished, for example after join.
	 */
	public String QueryData;
	@Override
    public void run(){
    	try {
    		QueryData=DBConnector.UpdateData(DID_Str,SN_Str,Flag);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    }

}
