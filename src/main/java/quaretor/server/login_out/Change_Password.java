/*
 * Collects a new password typed twice, checks that both fields are filled and match, then sends it
 * to the server on a worker thread through login_backup.ChangePassword. On success it pops this
 * screen off the back stack. Unless the stored login flag is "1", it also resets the sync tables.
 * It then marks IsPassword and IsLogin in tbParam and posts message code 27 to the shared
 * MyHandler; any other result posts code 18. Creating the view also installs a process-wide crash
 * handler that can log the error and then ends the process.
 */
package quaretor.server.login_out;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.MyButton;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Date;

import nfc.api.API_AllActivity;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.file_stream;

public class Change_Password extends Fragment 
{    
	private FragmentActivity fa;
	private LinearLayout ll;
	private MyButton btn_confirm;
	private EditText edt_original, edt_update;
	private String newPassword="";
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.a_change_password, container, false);
		// The handler becomes the default for every thread in the process, not only this screen's,
		// and is installed again each time the view is created.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				String msg = ex.toString();
				//file output
				if(GlobalVar.WriteDebug !=null && GlobalVar.WriteDebug.equals("true"))
				{
					// Logging happens only when GlobalVar.WriteDebug is exactly the string "true";
					// the last argument makes the write append to the log file.
					file_stream.writeText_continue("Info", "log_monitor1.txt", "Uncatched Except- IPAPair,"+ MyApp.mSDF.format(new Date(System.currentTimeMillis())) + "\n" + msg, true);
				}
				// The activity captured at view creation is finished first, then the process exits
				// with status 1.
				fa.finish();
				System.exit(1);
			}
		});
        InitialSetting();
        return ll;
    }
    
	@Override
	public void onResume() 
	{
		super.onResume();
		// A new instance is built on every resume and not kept, so anything it does happens in its
		// constructor.
		new API_AllActivity(fa);
	}
	
    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    private void InitialSetting()
    {
    	///// Quaretor Top Bar and left Button setting /////    	 
    	QuaretorMain_1.UpdateBroadcast("Change_Password", fa);
        
		edt_original = (EditText) ll.findViewById(R.id.edt_original);
		edt_update = (EditText) ll.findViewById(R.id.edt_update);
		btn_confirm = (MyButton) ll.findViewById(R.id.btn_confirm);
		// onConfirm is an instance field initialised at construction, so it is already non-null
		// when it is wired here.
		btn_confirm.setOnClickListener(onConfirm);
    }
     
    View.OnClickListener onConfirm = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// CheckColumn shows its own dialog on failure, so a false result needs no further
			// handling here.
			if (CheckColumn())
			{
				// The wait dialog goes up before the worker starts; the outcome is reported later
				// only through message codes.
				MyHandler.ShowMsg(fa.getString(R.string.please_wait), fa.getString(R.string.please_wait), fa.getString(R.string.cancel),false,fa);
				RunChangePassword(fa);
			}
		}
	};
     
     public void RunChangePassword(final Context mContext)
  	{
  		new Thread(new Runnable() 
  		{
  			@Override
  			public void run() 
  			{
  				String username = Infos.singleton(mContext).getUserName();
  				String Email = Infos.singleton(mContext).getParamEmail(); 
  				boolean IsPassword = Infos.singleton(mContext).getIsPassword(); 
  				boolean IsBackup = Infos.singleton(mContext).getIsBackup();
                // CheckColumn has already made both fields equal, so reading the first is enough;
                // trimming means "abc " is sent as "abc".
                newPassword = edt_original.getText().toString().trim();
                
                login_backup getLogin = new login_backup(username, Email, IsPassword, IsBackup, mContext);
        		Result getValidate = getLogin.ChangePassword(newPassword);
        		
        		if (getValidate==Result.SUCCESS)
        		{
	    			FragmentManager fm = fa.getSupportFragmentManager();  
	    		    fm.popBackStack();
					
	    		    //Resset the Synchronize Table
	    		    if (!Infos.singleton(fa).getLogin().equals("1"))
					{
		    		    TransferDB DeleteTable = new TransferDB(MyApp.mContext);
		    			DeleteTable.UpdateTables_withFlag("I");
		    			DeleteTable.DeleteTriggerTables(false);
		    			DeleteTable.CopyLogTo_TriggerLog();
					}

	    		    //// Update the Database
					ContentValues data = new ContentValues();

					data.put("IsPassword", "1");
					data.put("IsLogin", "1");

					// An Update on tbParam with both flags set to the string "1".
					Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data, "tbParam");
					
	    		    // A fresh Message is built for each send, and the handler singleton is also
	    		    // stored back into QuaretorMain_1.mMsg.
	    		    Message m = new Message();
					m.what = 27;
					QuaretorMain_1.mMsg = MyHandler.getInstance();				
					QuaretorMain_1.mMsg.sendMessage(m);	
        		}
        		else
        		{
        			Message m = new Message();
        			m.what = 18;
        			QuaretorMain_1.mMsg = MyHandler.getInstance();
        			QuaretorMain_1.mMsg.sendMessage(m);
        		}

  			}
  		}).start();  		
  	}
     
     private boolean CheckColumn()
     {
    	 boolean Result = false;
    	 
    	 // The empty check runs first, so two empty fields show the general field error and never
    	 // reach the match test.
    	 if (edt_original.getText().toString().equals("") || edt_update.getText().toString().equals(""))
    	 {
    		 MyHandler.ShowMsg(fa.getString(R.string.Msg_FieldWrong_title), fa.getString(R.string.Msg_FieldWrong_General_cont), fa.getString(R.string.close), false, fa);
    	 }
    	 else if (!edt_original.getText().toString().equals(edt_update.getText().toString())) //密碼 與 確認密碼 不同的顯示
    	 {
    		 // Both fields are filled but differ, for example "abc" against "abd".
    		 MyHandler.ShowMsg(fa.getString(R.string.PWD_NoMatchCode_title), fa.getString(R.string.PWD_NoMatchCode_cont), fa.getString(R.string.close), false, fa);
    	 }
    	 else
    	 {
    		 // True only when both fields are non-empty and identical character for character.
    		 Result = true;
    	 }
    	 
    	 return Result;
     }

}
