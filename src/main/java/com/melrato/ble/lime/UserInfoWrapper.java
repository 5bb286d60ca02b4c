/*
 * Binds a nickname EditText inside a caller-supplied view to a small data holder and reports edits
 * to a listener. The constructor looks up the field and attaches the watcher. getData copies the
 * current text out, setData pushes a holder's nickname in, and each completed text change calls
 * the listener's onDataChanged. The nested static classes only hold initially empty string lists
 * for other code to fill.
 */
package com.melrato.ble.lime;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

public class UserInfoWrapper {

	private EditText nickName;
	private DataChangeListener mListener;

	public UserInfoWrapper(View userInfo, Context context,
			DataChangeListener listener) {
		mListener = listener;
		// The supplied view must contain R.id.nickName; otherwise findViewById returns null and
		// the next line throws.
		nickName = (EditText) userInfo.findViewById(R.id.nickName);
		// watcher is an instance field initializer, and those run before the constructor body, so
		// it is already non-null here.
		nickName.addTextChangedListener(watcher);
	}

	public UserInfoData getData() {
		UserInfoData data = new UserInfoData();
		// Only nickName is filled, so tel and eMail in the returned holder stay null.
		data.nickName = nickName.getText().toString();
		return data;
	}

	public void setData(UserInfoData data) {
		// A null holder leaves the field as it is rather than clearing it; a non-null one goes
		// through setText, which also fires the watcher and so reports a change to the listener.
		if (data != null) {
			nickName.setText(data.nickName);
		}
	}

	TextWatcher watcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void afterTextChanged(Editable s) {
			// The listener may be null, in which case edits are simply not reported.
			if (mListener != null) {
				mListener.onDataChanged();
			}
		}
	};

	public interface DataChangeListener {
		void onDataChanged();
	}

	/**
	 * getData and setData read and write only nickName.
	 */
	static public class UserInfoData {
		String tel;
		String eMail;
		String nickName;
	}

	/**
	 * Every list starts empty, so callers can add to it without a null check.
	 */
	static public class ClientDeleteList {
		public ArrayList<String> Delete_List = new ArrayList<String>();
		public ArrayList<String> NO = new ArrayList<String>();
		public ArrayList<String> ClientType = new ArrayList<String>();
		public ArrayList<String> ModalType = new ArrayList<String>();
		public ArrayList<String> NowDeleted = new ArrayList<String>();
		public ArrayList<String> AccessSync = new ArrayList<String>();
		public ArrayList<String> unRead = new ArrayList<String>();
		public ArrayList<String> ClientStatus = new ArrayList<String>();
		public ArrayList<String> DID_Model = new ArrayList<String>();
		public ArrayList<String> ClientSuspend = new ArrayList<String>();
	}

	static public class nowLock {
		public ArrayList<String> DID_Str = new ArrayList<String>();
		public ArrayList<String> MAC_Addr = new ArrayList<String>();
		public ArrayList<String> TYPE = new ArrayList<String>();
	}

	static public class FW_List {
		public ArrayList<String> FW_All = new ArrayList<String>();
		public ArrayList<String> FW_New = new ArrayList<String>();
		public ArrayList<String> Url_Ver = new ArrayList<String>();
	}

	static public class ParamList {
		public ArrayList<String> Param_Mute = new ArrayList<String>();
		public ArrayList<String> Param_Channel = new ArrayList<String>();
	}

	static public class LockDeleteList {
		public ArrayList<String> LockData = new ArrayList<String>();
		public ArrayList<String> NO = new ArrayList<String>();
		public ArrayList<String> sync_indicator = new ArrayList<String>();
		public ArrayList<String> gin_indicator = new ArrayList<String>();
		public ArrayList<String> ModalType = new ArrayList<String>();
		public ArrayList<String> ModalType_client = new ArrayList<String>();
		public ArrayList<String> AccessSync = new ArrayList<String>();
		public ArrayList<String> Lock_Type = new ArrayList<String>();
		public ArrayList<String> Wifi_Type = new ArrayList<String>();
		public ArrayList<String> unRead = new ArrayList<String>();
		public ArrayList<String> UnlockStatus = new ArrayList<String>();
	}

	/**
	 * These fields are package-private, so only code in this package can reach them.
	 */
	static public class ClientTypeList {
		ArrayList<String> ClientList = new ArrayList<String>();
		ArrayList<String> FID_StrList = new ArrayList<String>();
		ArrayList<String> DID_StrList = new ArrayList<String>();
	}
}
