/*
 * Fragment that shows one page from a fixed set, chosen by a Page passed in its arguments under
 * PAGE_KEY, in a WebView under a caption bar. onCreateView runs its setup in a fixed order because
 * the caption and URL steps read the mPage that initParams sets. reloadWebView and the
 * WebViewClient callbacks share mConnectSuccess and mDialog: a load sets the flag and shows a
 * connecting dialog, an error clears the flag and swaps in a retry dialog, and onPageFinished
 * shows or hides the WebView by the flag. Links clicked inside the page load in place and
 * re-localize the title.
 */
package com.melrato.ble.lime;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.keybutler.util.ResourceHelper;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.ui.Dialogs;

import java.util.Locale;

public class WebPageLoader extends Fragment {
	final static public String CN = "CN";
	final static public String TW = "TW";
	final static public String HK = "HK";
	public static final String TAG = WebPageLoader.class.getSimpleName();
	public final static String PAGE_KEY = "PAGE_KEY";

	private FragmentActivity fa;
	private LinearLayout ll;
	private Page mPage;
	private WebView mWebView;
	private String mUrl;
	/**
	 * Captured at creation so updateTitleText can put the locale back after switching it briefly.
	 */
	private Locale mOriginalLocale;
	/**
	 * Set true before each load and cleared by onReceivedError; onPageFinished reads it to decide
	 * whether the load counts as a success.
	 */
	private boolean mConnectSuccess;
	private Dialog mDialog;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.web_page_loader,
				container, false);

		initParams();
		initCaptionBar();
		initWebView();
		initUrl();
		reloadWebView();
		return ll;
	}

	private void initParams() {
		mOriginalLocale = Locale.getDefault();
		// Arguments must be present and hold a Page, or initCaptionBar fails on the null mPage.
		mPage = (Page) getArguments().getSerializable(PAGE_KEY);
	}

	private void initCaptionBar() {
		ll.findViewById(R.id.leftMenuSep).setVisibility(View.INVISIBLE);
		ll.findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);
		ll.findViewById(R.id.leftMenuBtn).setVisibility(View.INVISIBLE);
		ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
		TextView t = (TextView) ll.findViewById(R.id.titleText);
		t.setText(mPage.textResourceId);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		mWebView = (WebView) ll.findViewById(R.id.web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// With no cache, every load goes to the network, so an offline load ends in
		// onReceivedError and the retry dialog.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient(mWebViewClient);
	}

	private void initUrl() {
		mUrl = "https://www.vendor-site.example/app/";
		// The page's file name is appended to the base address, so MANUAL ends in manual.html.
		mUrl += mPage.path;
	}
	private View.OnClickListener onCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};
	/**
	 * Retry reloads mUrl, the fragment's starting page, not the link that failed.
	 */
	private CustomDialog.onPositiveClickListener onRetry = new CustomDialog.onPositiveClickListener() {
		@Override
		public void onClick(boolean noAskAgain) {
			reloadWebView();
		}
	};
	private WebViewClient mWebViewClient = new WebViewClient() {
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			MyLog.i(TAG, "onPageStarted");
		}

		public void onLoadResource(WebView view, String url) {
			MyLog.i(TAG, "onLoadResource");
		}

		public void onPageFinished(WebView view, String url) {
			MyLog.i(TAG, "onPageFinished");
			// On success the connecting dialog is closed and the page shown; after an error the
			// view stays hidden behind the retry dialog.
			if (mConnectSuccess) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				mWebView.setVisibility(View.VISIBLE);
			} else {
				mWebView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
									String failingUrl) {
			MyLog.i(TAG, "onReceivedError");
			mConnectSuccess = false;
			// The dialog is only swapped when one exists; reloadWebView creates one before the
			// first load and it is never set back to null.
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = Dialogs.showConnectionFailedDialog(fa, onRetry, onCancel);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MyLog.i(TAG, "shouldOverrideUrlLoading");
			MyLog.i(TAG, "clicked url = " + url);
			// Mail and store links are not loaded, and the true return below also keeps the
			// WebView from handling them.
			if (url.contains("mailto")) {
				// do nothing here
			} else if (url.contains("play.google.com")) {
				// do nothing here
			} else {
				// Any other link is loaded by hand with the same flag-and-dialog steps as
				// reloadWebView.
				updateTitleText(url);
				mConnectSuccess = true;
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				mDialog = Dialogs.showConnectingDialog(fa, onCancel);
				view.loadUrl(url);
			}
			// Returning true tells the WebView not to load the URL itself, because any load needed
			// was started with loadUrl above.
			return true;
		}
	};

	private void reloadWebView() {
		MyLog.i(TAG, "reloadWebView");
		// The flag is reset first so an earlier failure does not keep the new page hidden.
		mConnectSuccess = true;
		// An open dialog is closed first so dialogs do not pile up across reloads.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = Dialogs.showConnectingDialog(fa, onCancel);
		mWebView.loadUrl(mUrl);
	}

	private void updateTitleText(String url) {
		TextView title = (TextView) ll.findViewById(R.id.titleText);
		Locale locale;
		// Plain substring checks decide the language: a URL containing "tc" gets Traditional
		// Chinese, one containing "sc" gets Simplified Chinese, and anything else gets English.
		if (url.contains("tc")) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else if (url.contains("sc")) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else {
			locale = Locale.ENGLISH;
		}
		// The locale is switched only around getString so the title resolves in the page's
		// language, then restored so the rest of the app keeps its own.
		ResourceHelper.setLocale(fa, locale);
		title.setText(getString(mPage.textResourceId));
		ResourceHelper.setLocale(fa, mOriginalLocale);
	}

	/**
	 * Each constant pairs a page file name with the string resource used as its title.
	 */
	public enum Page {
		MANUAL("manual.html", R.string.manual),
		PRIVACY_POLICY("privacy-policy.html", R.string.PrivacyPolicy),
		TERMS_OF_SERVICE("terms-of-service.html", R.string.TermService),
		OPEN_SOURCE_LICENSES("open-source-licenses.html", R.string.OpenSourceLicenses);

		public String path;
		public int textResourceId;

		private Page(String path, int textResourceId) {
			this.path = path;
			this.textResourceId = textResourceId;
		}
	}
}
