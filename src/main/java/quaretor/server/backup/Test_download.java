/*
 * Starts a db_store download with the given context, passing the store to its own DownLoad and
 * ignoring anything thrown.
 */
package quaretor.server.backup;

import android.content.Context;

public class Test_download {
	private Context mContext;
	public Test_download(Context con) {
		mContext = con;
	}
	
	public void Start_Download(){
		db_store new_down = new db_store(mContext);
		try {
			new_down.DownLoad(new_down);
		} catch (Throwable e) {
		}
	}
}
