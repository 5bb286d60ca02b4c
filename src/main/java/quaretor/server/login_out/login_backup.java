/*
 * Wraps the account server calls for sign-up, sign-in, password change, backup flag and sign-out.
 * Each server result becomes a message code posted through MSG_Code, and account details are
 * stored in the tbParam and tbSecurity tables via Infos. Registration runs in two steps:
 * register_opearion picks a password, stores it as LoginPass and requests a validation code;
 * SendValidate later reads LoginPass back, signs in or up with the code, and UpdateDB saves the
 * FID and overwrites LoginPass. login checks the password first and then either requests a code or
 * signs in directly. The context and push id are static, so they are shared by every instance.
 */
package quaretor.server.login_out;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.SigningApi;
import com.melrato.keybutler.ota.model.ModelUpdater;
import com.melrato.keybutler.ota.model.PrivateAccount;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.SignInData;
import com.melrato.keybutler.ota.model.SignUpData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.AppInfos;

import java.security.SecureRandom;

import nfc.api.general_fun.String_Byte;
import nfc.ota.OTA_Data_Process;

public class login_backup
{
	/**
	 * Static, so each new instance overwrites the context used by all instances.
	 */
	private static Context mContext;
	private String UserNM, email;
	private String tempPassword="";
    /**
     * Shared push id: set by register_opearion and login, reloaded in SendValidate's download
     * path, and cleared by UpdateDB.
     */
    public static String gcmID = "";
    public static boolean IsJPush = false;
	private boolean IsPassword;
	private boolean IsBackup;
	
	public login_backup (String in_UserNM, String in_email, boolean in_IsPassword, boolean in_IsBackup, Context context)
	{
		mContext = context;
		email = in_email;
		UserNM = in_UserNM;
		IsPassword = in_IsPassword;
		IsBackup = in_IsBackup;		
	}
	
	public Result register_opearion(String Password)
    {          	
    	boolean GetData = false;
		Result r;
		    	    	
		ResultWithData<PublicAccount> r0;
    	// The public-info lookup decides both whether registration goes ahead and whether a
    	// password is generated.
    	r0 = AccountApi.getPublicInfo(email);
    	int cnt=0;
    	
    	if(r0.result==Result.SUCCESS)
    	{
    		GetData = true;

    		// An empty Password asks for a generated temporary password instead of a caller-chosen
    		// one.
    		if (Password.equals(""))
			{    			
	            SecureRandom r1 = new SecureRandom();//6-digit temporary password
	            // nextInt(899999) gives 0 to 899998, so the code runs from 100000 to 999998 and
	            // always has six digits.
	            cnt  = r1.nextInt(899999) + 100000;  
	            tempPassword = Integer.toString(cnt);    
    		}
    		else
    		{
    			tempPassword = Password;
    		}
    	} 
		
		// Registration goes ahead when the lookup succeeded, when the caller gave no password, or
		// when the server answered REQUEST_DATA_INVALID; otherwise the lookup result is returned
		// unchanged.
		if (GetData || Password.equals("") || r0.result==Result.REQUEST_DATA_INVALID)
		{
			PublicAccount pub = r0.data;			
			
			if (pub!=null)
			{
				// An account that already has a custom password posts code 14 and returns null, so
				// callers must handle a null result.
				if(pub.customPassword == true) 
				{
					MSG_Code(14);
					return (Result)null;
				}
				else
				{
					MSG_Code(15);
				}
			}
			ResultWithData<String> r1;
	        r1 = SigningApi.getGcmRegistrationId(mContext);
			// Failing to get a push id posts code 18 but does not stop registration; r1.data is
			// stored as it is.
			if(r1.result!=Result.SUCCESS && r1.result!=Result.JPUSH)
		     {
		    	 MSG_Code(18);
		    	 
		     }
			//Storage the info
			
			gcmID = r1.data;
			//account register - send validation code
			r = SigningApi.sendValidationCode(email);
			// Only after the code is sent is the dialog closed and the chosen password saved as
			// LoginPass, where SendValidate reads it back.
			if(r == Result.SUCCESS)
			{	
				MyHandler.CloseMsg();
				///// Update the Password to Param Table /////  					
				ContentValues data_db = new ContentValues();
	    		  
	    	    data_db.put("LoginPass", Password.equals("") ? tempPassword : Password);  
				Infos.singleton().W_db_Open("Update", "", null, mContext, false, data_db, "tbParam"); 
			}
			else
			{
				MSG_Code(18);
			}
		}
    	else
    	{
    		r = r0.result;
    	}
		
		return r;
    }
	
    public Result SendValidate(String ValidateCode, boolean Downlad_Data)
    {
		Result r;    	
		
		//////////////// If is Download /////////////////
    	if(Downlad_Data)
    	{
    		// The password comes from the LoginPass stored by register_opearion or login, not from
    		// a field of this instance.
    		tempPassword = Infos.singleton(mContext).getLoginPass();
    		SignInData data = new SignInData();
    		
    		// The push id and JPush flag are reloaded from storage here, while the upload branch
    		// uses the static gcmID as it stands.
    		gcmID = Infos.singleton().get_GCMID();
    		IsJPush = Infos.singleton().getJPush_GCM();

    		data.email = email;
    		data.password = tempPassword;
    		data.push_token = gcmID;
            data.app_version = AppInfos.getAppVersionName(mContext);
            data.code = ValidateCode;          
            if(IsJPush)
            {
                data.push_service = "jpush";//push service type              
            }
             
        	ResultWithData<PrivateAccount> r0 = SigningApi.signIn(data);
        	if(r0.result==Result.REQUEST_DATA_INVALID)
        	{	
        		// The download branch matches error text with contains, so extra text around the
        		// phrase still matches.
        		if (r0.error.contains("Validation not exists"))
        		{
        			//no message for this case
        		}
        		else if (r0.error.contains("Validation not correct"))
        		{
        			MSG_Code(36);
        		}
        		else if (r0.error.contains("Validation expired"))
        		{	
        			MSG_Code(41);
        		}
        		else if (r0.error.contains("Not valid password"))
        		{	
        			MSG_Code(17);
        		}
       		}
        	else if(r0.result==Result.SUCCESS)
        	{    
        		///////////save FID to db //////////
        		PrivateAccount pri;
        		pri = r0.data;
        		
        		// After saving the account, UpdateDB always records IsPassword as "1" on this
        		// path.
        		Infos.singleton(mContext).signInOrSignUp(pri, gcmID, false, true);

				UpdateDB(pri, "1");
			}
        	r = r0.result;	
    	}
    	else
    	{
    		//////////////// If is Upload /////////////////
    		///////////////////////////////////////////
    		///////////sign up with info /////////////
    		///////////////////////////////////////////
    		tempPassword = Infos.singleton(mContext).getLoginPass();
    		SignUpData data = new SignUpData();	 

    		data.email = email; //須抓登入頁得到的
    		data.code = ValidateCode;
    		data.password = tempPassword; //密碼
    		data.push_token = gcmID;
    		data.app_username = UserNM;//app user
    		data.app_version = AppInfos.getAppVersionName(mContext);
    		data.backup = IsBackup;  //backup flag sync. the cloud
    		data.custom_password = IsPassword; //sync by cloud 
    		if(IsJPush)
    		{  			
    			data.push_service = "jpush";//push service type   		
    			          		
    		}
    		
            
    		ResultWithData<PrivateAccount> r0 = SigningApi.signUp(data);
          	
        	if(r0.result==Result.REQUEST_DATA_INVALID)
        	{
        		// The upload branch compares the whole error string with equals, so only exact
        		// texts match.
        		if ("Validation not exists".equals(r0.error))
        		{
        			//no message for this case
        		}
        		else if ("Validation not correct".equals(r0.error))
        		{
        			MSG_Code(36);
        		}
        		else if ("Validation expired".equals(r0.error))
        		{	
        			MSG_Code(41);
        		}
       		}
        	else if (r0.result==Result.CONNECTION_FAILED)
        	{
    			// A connection failure posts the same code as a wrong validation code.
    			MSG_Code(36);
        	}
        	else if(r0.result!=Result.SUCCESS)
        	{
        		// Any other non-success result posts code 18.
        		MSG_Code(18);
        	}
        	else if(r0.result==Result.SUCCESS)
        	{    
        		///////////save FID to db /////////////
        		PrivateAccount pri;
        		pri = r0.data;
      			
        		// IsPassword is read again from Infos here, hiding the field; it drives both
        		// signInOrSignUp and the "1" or "" flag given to UpdateDB.
        		boolean IsPassword = Infos.singleton(mContext).getIsPassword();        		        		
	    		Infos.singleton(mContext).signInOrSignUp(pri, gcmID, false, IsPassword);

	    		///////////update info//////////////
	    		if (IsPassword)
	    		{
					UpdateDB(pri, "1");
	    		}
	    		else
	    		{
					UpdateDB(pri, "");
	    		}
			}
        	r = r0.result;	
    	}
		
		return r;
    }	
    
    public Result forgetPass(String email)
    {
        // REQUEST_DATA_INVALID posts code 38 and is returned as CONNECTION_FAILED; other failures
        // post 18 and return ABORT_ACTION; success posts 19.
        Result r = AccountApi.forgotPassword(email);
    	
        Result result = null;
        
		if(r==Result.REQUEST_DATA_INVALID)
        {	
			MSG_Code(38);
			result = Result.CONNECTION_FAILED;
        }
        else if(r==Result.REQUEST_DATA_INVALID)
        {
        	MSG_Code(20);
        	result = Result.ABORT_ACTION;
        }
        else if(r!=Result.SUCCESS)
        {
        	MSG_Code(18);
        	result = Result.ABORT_ACTION;
        }
        else
        {	
        	MSG_Code(19);
        	result = Result.SUCCESS;
        }
		
		return result;
	}
	
	public Result login (String email, String Password, boolean SendValidate, boolean IsPassword)
    {     
		Result result = null;
		
		//Show progress bar
        MSG_Code(23);

	     ResultWithData<String> r1 = SigningApi.getGcmRegistrationId(mContext);
	     // The JPush flag is reset on every login and set only when the push-id lookup answers
	     // JPUSH; that answer also stores "1" in tbParam.
	     IsJPush = false;
	     ContentValues data_param = new ContentValues();
	     if(r1.result==Result.JPUSH)
	     {
	    	 IsJPush = true;
	    	 data_param.put("JPUSH","1");
	     }
	     else if(r1.result!=Result.SUCCESS)
	     {
	    	 ;
	     }
	     gcmID = r1.data;
	     data_param.put("gcmID", r1.data);
	     Infos.singleton().W_db_Open("Update","",null,MyApp.mContext,false,data_param,"tbParam"); 
	     ////
   	
     	ResultWithData<PublicAccount> r0;
     	r0 = AccountApi.getPublicInfo(email);

     	if(r0.result!=Result.SUCCESS)
     	{			
     	}
     	////
     	
     	PublicAccount pub = r0.data;
     	if(pub!=null)
     	{
     	//判斷是否已經有custom password存在
     	boolean customPassword = pub.customPassword; 
     	}
    
     	int recode;
     	// The status from confirmPassword selects the outcome: 204 continues, 404 posts code 16,
     	// 403 posts 17, anything else posts 18; all three of these return ABORT_ACTION.
     	recode = AccountApi.confirmPassword(email, Password);
     	///

     	if(recode == 204)
	    {
     		///// Update the Password to Param Table /////
     		ContentValues data_signIN = new ContentValues();
     		
     		// The username and email are stored only when the public lookup returned data;
     		// LoginPass is always stored.
     		if (pub != null)
     		{
     			data_signIN.put("UseNM", pub.username);
     			data_signIN.put("Email", pub.email); 
     		}
     		data_signIN.put("LoginPass", Password);	 			
			Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data_signIN, "tbParam");			
	     	  
     		//若沒收到驗證碼發送, 密碼正確進行發送驗證碼
	    	if (SendValidate)
	    	{
	    	    // SendValidate true means a code is requested instead of signing in; the result is
	    	    // then SUCCESS or CONNECTION_FAILED.
	    	    Result r = SigningApi.sendValidationCode(email);
         		if(r == Result.SUCCESS)
         		{
         			///// Update the Password to Param Table /////  					
  					ContentValues data_db = new ContentValues();
  		    		  
  		    	    data_db.put("LoginPass", Password);  
  					Infos.singleton().W_db_Open("Update", "", null, mContext, false, data_db, "tbParam");
         			result = Result.SUCCESS;
				}
         		else
         		{
         			result = Result.CONNECTION_FAILED;
         		}
				
			}
	    	else
	    	{
	    		//Sign In
    			ResultWithData<PrivateAccount> r3;
    			SignInData data = new SignInData();
    			data.email = email;
    			data.password = Password; //密碼
    			data.push_token = gcmID;
    			data.app_version = AppInfos.getAppVersionName(mContext);     		
    			// An empty validation code makes this a direct password sign-in.
    			data.code = "";
    			if(IsJPush)
	            {
	                data.push_service = "jpush"; //push service type              
	            }
	             
    			r3 = SigningApi.signIn(data);
	        	
    			// REQUEST_DATA_INVALID posts no message and leaves result null for every error
    			// text.
    			if(r3.result==Result.REQUEST_DATA_INVALID)
    			{	
    				//no message for these cases; result stays null
    				if ("Validation not exists".equals(r3.error))
    				{
    				}
    				else if ("Validation not correct".equals(r3.error)) 
    				{
    				}
    				else if ("Validation expired".equals(r3.error))
    				{	
    				}
    			}
    			else if(r3.result!=Result.SUCCESS)
    			{
    				result = Result.CONNECTION_FAILED;
    			}
    			else
    			{	 
    				///////////update info//////////
    				
    				PrivateAccount pri;
    				pri = r3.data;		
    					
    				// The server backup flag picks the third argument of signInOrSignUp: true only
    				// when backup is off.
    				if(pri.backup==true) //flag on
    				{
        				Infos.singleton(mContext).signInOrSignUp(pri, gcmID, false, true);
    				}
    				else
    				{	
        	  			//after pairing and info. new F-ID need to be upload
    					Infos.singleton(mContext).signInOrSignUp(pri, gcmID, true, true);
    				}
    				
    				ContentValues data_param1 = new ContentValues();
    				// IsBackup in tbParam mirrors the server flag as "1" or "0".
    				if (pri.backup)
    				{
    					data_param1.put("IsBackup", "1");
    				}
    				else
    				{
    					data_param1.put("IsBackup", "0");
    				}
				
    				Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data_param1, "tbParam");
    				
    				result = Result.SUCCESS;

				}
	    	}
	    	
    		//Get Setup App Properties from Server
			ModelUpdater up = new ModelUpdater(MyApp.mContext);
       		// App parameters are fetched on every 204 path, whatever the sign-in or code-request
       		// outcome was.
       		ParamConvert getParam = new ParamConvert(MyApp.mContext);
       		getParam.getParamList(up); //complete並回存到local setup Infos     			
		}
     	else if(recode == 404)
     	{// user已存在系統但沒密碼
     		MSG_Code(16);
     		result = Result.ABORT_ACTION;
     	}
     	else if(recode == 403)
     	{// Not valid password
     		MSG_Code(17);
     		result = Result.ABORT_ACTION;
     	}
     	else
     	{
     		MSG_Code(18);
     		result = Result.ABORT_ACTION;
     	}

		return result;
    }
	
	public Result logout()
    {
    	//Show progress bar
    	MSG_Code(23);

		String token = Infos.singleton(mContext).getToken();
    	Result r = SigningApi.signOut(token);
    	
    	// Only a successful sign-out clears the stored account and posts code 22.
    	if (r == Result.SUCCESS)
    	{  
    			Infos.singleton(mContext).clear();   		
    			MSG_Code(22);//Bye Bye!!!
    	}
    	else if (r == Result.BECOME_GHOST)
        {	
    		//重新下載OTA並刪除Ghost db
    		try 
    		{
    			// For BECOME_GHOST, the restart preparation runs and one second passes before code
    			// 48 is posted; an interrupt is only printed.
    			OTA_Data_Process.Re_StartPrepare(mContext);
    			Thread.currentThread().sleep(1000);
    		} catch (InterruptedException e) {
				e.printStackTrace();
			}

        	MSG_Code(48);
        }
        else if (r == Result.CONNECTION_FAILED)
        {
        	MSG_Code(18);
        }
		
		return r;
    }
	
	public Result ChangePassword(String PWD)
	{
		String token = Infos.singleton(mContext).getToken();
        // No message is posted here; the caller reports the result itself.
        Result r = AccountApi.changePassword(token, PWD);
        
		return r;
	}
	
    public Result ChangeBackup ()
    {    	
    	Result r = null;
    	
    	String token = Infos.singleton(mContext).getToken();
    	
    	// The backup flag sent is the one given to the constructor, not a value re-read from
    	// storage.
    	r = AccountApi.changeBackup(token, IsBackup); 
    	
		if (r == Result.ABORT_ACTION)
		{
		}
        else if (r == Result.BECOME_GHOST)
        {	
        	//重新下載OTA並刪除Ghost db
        	try 
        	{
				OTA_Data_Process.Re_StartPrepare(mContext);
				Thread.currentThread().sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	
        	MSG_Code(48);
        }
        else if (r==Result.SUCCESS)
        {
        }    	

		return r;
    }
    
    public void MSG_Code(int Code)
    {
		///// Send the message code to QuaretorMain_1 /////
	    Message m= new Message();
	    m.what = Code;
		// Each call refreshes QuaretorMain_1.mMsg with the handler singleton before sending, so a
		// fresh Message goes to the current handler.
		QuaretorMain_1.mMsg = MyHandler.getInstance();		
		QuaretorMain_1.mMsg.sendMessage(m);
    }
    
    private void UpdateDB(PrivateAccount pri, String IsPassword)
    {
    	// Clears the temporary password and the shared push id once an account has been saved.
    	tempPassword = ""; //clear the temp password
		gcmID = "";
		
		// The FID is stored as bytes converted from the hex string Infos holds, not as hex text.
		byte[] FID_byte = String_Byte.HextoByteArray(Infos.singleton(mContext).getFid()); //存成binary而非hex
		ContentValues data_security = new ContentValues();    		
		data_security.put("FID", FID_byte);

		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data_security, "tbSecurity");
		
		String IsBackup;
		if (pri.backup)
		{
			IsBackup = "1";
		}
		else
		{
			IsBackup = "0";
		}
		
		// The same ContentValues is reused, so clearing it keeps the FID out of the tbParam
		// update.
		data_security.clear();
		
		data_security.put("Email", email);    	
		// LoginPass is overwritten with 0, so the stored password no longer stays in tbParam.
		data_security.put("LoginPass", 0);
		data_security.put("IsBackup", IsBackup);
		data_security.put("IsPassword", IsPassword);

		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data_security, "tbParam");
    }
}
