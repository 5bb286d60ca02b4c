/*
 * Abstract base for registration screens: subclasses supply onConfirm, which starts the work, and
 * onNoExistence, which handles an unknown account. The base holds one dialog slot and provides
 * retry and cancel listeners. CheckExistenceTask checks the account in the background using the
 * FID, password and GCM registration ID from Infos. On success it fetches a token and stores the
 * email, the token and the registered flag in Infos. onPostExecute then shows the
 * already-registered dialog, calls onNoExistence, or shows an error dialog. initParams must run
 * first, because it sets the activity and Infos that every other method uses.
 */
package com.melrato.keybutler.ota.controller;

import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.api.SigningApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.ui.Dialogs;

import nfc.api.API_DB_Check_Write;

@Deprecated
public abstract class RegisterCommonController extends Fragment {

	private FragmentActivity fa;

	Infos mInfos;
	/**
	 * onCancel cancels whatever task is held here; the field is null until it is assigned.
	 */
	AsyncTask<Void, Long, Result> mTask;
	/**
	 * Holds a single dialog: each show method replaces it and dismissDialog closes the current
	 * one.
	 */
	Dialog mDialog;
	Toast mToast;

	abstract void onConfirm();
	abstract void onNoExistence();

	/**
	 * Retry simply runs onConfirm again.
	 */
	CustomDialog.onPositiveClickListener onRetry = new CustomDialog.onPositiveClickListener() {
		@Override
		public void onClick(boolean checked) {
			onConfirm();
		}
	};

	View.OnClickListener onCancel = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mTask != null) {
				// cancel(true) may interrupt the worker, and a cancelled AsyncTask does not get
				// onPostExecute.
				mTask.cancel(true);
			}
		}
	};

	void initParams() {
		this.fa = super.getActivity();
		mInfos = Infos.singleton(fa);
	}

	void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	void showProgressDialog() {
		mDialog = Dialogs.showConnectingDialog(fa, onCancel);
	}

	/**
	 * Only CONNECTION_FAILED, SERVER_CRASHED and WRITING_FAILED are accepted; any other result
	 * throws IllegalArgumentException.
	 */
	void showErrorDialog(Result result) {
		dismissDialog();

		if (result == Result.CONNECTION_FAILED) {
			mDialog = Dialogs.showConnectionFailedDialog(fa, onRetry, null);
		} else if (result == Result.SERVER_CRASHED) {
			mDialog = Dialogs.showServerCrashedDialog(fa, onRetry, null);
		} else if (result == Result.WRITING_FAILED) {
			mDialog = Dialogs.showWritingFailedDialog(fa, onRetry, null);
		} else {
			throw new IllegalArgumentException();
		}
	}

	void showAlreadyRegisteredDialog(String email) {
		dismissDialog();

		String message = getString(R.string.already_registered_message) + email;
		final CustomDialog cd = new CustomDialog(fa);
		cd.show();
		cd.setTitleText(R.string.already_registered_title);
		cd.setMessageText(message);
		// The confirm action sits in the negative-button slot; it runs onAlreadyRegisteredConfirm
		// and then closes this dialog.
		cd.setNegativeButton(R.string.confirm, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onAlreadyRegisteredConfirm.onClick(view);
				cd.dismiss();
			}
		});
		// Stored so that a later dismissDialog can close it.
		mDialog = cd;
	}

	private View.OnClickListener onAlreadyRegisteredConfirm = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissDialog();
			goToRegisterCompleteActivity();
		}
	};

	View.OnClickListener onConfirmClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onConfirm();
		}
	};

	/**
	 * Closes the message, pops the top back-stack entry, broadcasts "Refresh" and then runs
	 * DBInitialWrite, printing any exception instead of rethrowing it.
	 */
	public void goToRegisterCompleteActivity() {
		 MyHandler.CloseMsg();
		    
		    FragmentManager fm = fa.getSupportFragmentManager();
	    	fm.popBackStack();
	    	QuaretorMain_1.UpdateBroadcast("Refresh", fa);
	    	try {
				API_DB_Check_Write.DBInitialWrite(null,fa);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	class CheckExistenceTask extends AsyncTask<Void, Long, Result> {

		String obsoleteEmail = null;

		@Override
		protected Result doInBackground(Void... params) {
			ResultWithData<SigningApi.ExistenceData> existence =
					SigningApi.checkExistence(
							mInfos.getFid(),
							mInfos.getPassword(),
							mInfos.getGcmRegistrationId());

			Result result;
			if (existence.result == Result.SUCCESS) {
				if (!existence.data.email.equals(mInfos.getEmail())) {
					obsoleteEmail = mInfos.getEmail();
				}

				ResultWithData<String> getToken =
						SigningApi.getToken(
								existence.data.OTAUsername,
								mInfos.getFid(),
								mInfos.getPassword());
				// A token failure is returned as is and leaves Infos untouched.
				if (getToken.result != Result.SUCCESS) {
					result = getToken.result;
				} else {
					mInfos.setEmail(existence.data.email);
					mInfos.setToken(getToken.data);
					mInfos.setRegistered(true);
					result = Result.SUCCESS;
				}
			}
			else {
				// Any result other than success from the existence check is returned unchanged.
				result = (existence.result == null) ? null : existence.result;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			// Runs on the UI thread and maps the background result to one of three screens.
			switch (result) {
				case SUCCESS:
					showAlreadyRegisteredDialog(mInfos.getEmail());
					break;
				case REQUEST_DATA_INVALID:
					onNoExistence();
					break;
				default:
					showErrorDialog(result);
			}
		}
	}
}
