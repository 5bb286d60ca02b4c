/*
 * Downloads one URL to a public external directory through the system DownloadManager and reports
 * success or failure through a Callback. Configure it with fromUrl, toExternalPath, toFileName and
 * withCallback, then call execute(). execute() enqueues the request, checks its status once and
 * registers a receiver for completion broadcasts. Each broadcast re-queries the status of the
 * stored id mId, and the callback fires when that status is successful or failed; unlisten()
 * removes the receiver that listen() registered.
 */
package com.melrato.keybutler.util.network;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.melrato.keybutler.util.debug.MyLog;

/**
 * Downloads a file through the system DownloadManager and reports the result.
 */
public class Downloader {
	
	public static final String TAG = Downloader.class.getSimpleName();
	
    private DownloadManager mManager;
    private BroadcastReceiver mReceiver;
    private Callback mCallback;
    
    private Activity mActivity;
    private String mUrl;
    private String mFilePath;
    private String mFileName;
    /**
     * Id returned by enqueue; every status query filters on it, and it is reset to 0 after a
     * failure.
     */
    private long mId;

    /**
     * Constructor
     */
    public Downloader(Activity activity) {
    	// The broadcast's download id is only logged; the status check always uses mId.
    	mReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				MyLog.i(TAG, "EXTRA_DOWNLOAD_ID = " + intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
				queryDownloadStatus();
			}
		};
		
    	mActivity = activity;
    	
        mManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Callback Interface
     */
    public interface Callback {    	
        public void onFinished(boolean success);
    }

    public Downloader fromUrl(String url) {
        mUrl = url;
        return this;
    }
    
    public Downloader toExternalPath(String path) {
    	mFilePath = path;
    	return this;
    }
    
    public Downloader toFileName(String name) {
    	mFileName = name;
    	return this;
    }
    
    public Downloader withCallback(Callback c) {
    	mCallback = c;
    	return this;
    }

    public void execute() {
        Uri resource = Uri.parse(mUrl);
        DownloadManager.Request request = new DownloadManager.Request(resource);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setVisibleInDownloadsUi(false);
        // The file lands in the public external directory named by mFilePath under mFileName, so
        // both setters must run before execute().
        request.setDestinationInExternalPublicDir(mFilePath, mFileName);
        
        // get MimeType of the file
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The extension comes from the URL: ".../app.apk" gives "apk" and its MIME type, while an
        // unknown extension gives null.
        String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(mUrl));
        request.setMimeType(mimeString);
        
        mId = mManager.enqueue(request);        
        
        // Checks the status right after enqueueing, so a download that has already finished or
        // failed is reported even before listen() registers the receiver.
        queryDownloadStatus();
        
        listen();
    }
    
    public void listen() {    	
    	mActivity.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    
    public void unlisten() {
    	mActivity.unregisterReceiver(mReceiver);
    }

    private void queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mId);
        Cursor c = mManager.query(query);
        // Paused, pending and running states are only logged; the callback waits for a later
        // broadcast.
        if(c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch(status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                MyLog.i(TAG, "STATUS_SUCCESSFUL");
                if (mCallback != null) {
					mCallback.onFinished(true);
				}
            	break;
            	
            case DownloadManager.STATUS_PAUSED:
                MyLog.i(TAG, "STATUS_PAUSED");
                break;
            	
            case DownloadManager.STATUS_PENDING:
                MyLog.i(TAG, "STATUS_PENDING");
                
                break;
            	
            case DownloadManager.STATUS_RUNNING:
                MyLog.i(TAG, "STATUS_RUNNING");
                
                break;
            	
            // A failed download is removed from DownloadManager and mId cleared before false is
            // reported.
            case DownloadManager.STATUS_FAILED:
                MyLog.i(TAG, "STATUS_FAILED");
                mManager.remove(mId);
                mId = 0;
                if (mCallback != null) {
					mCallback.onFinished(false);
				}
                break;
            }
        }
    }
    
}
