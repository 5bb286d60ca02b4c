/*
 * Builds a single-choice dialog entirely in code: a white vertical list holding a padded black
 * title and one inflated radio row per string resource. Every row shares one click listener, so
 * the listener has to tell rows apart from the View it receives. The caller also shows and
 * dismisses the returned dialog.
 */
package com.melrato.keybutler.util.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melrato.ble.lime.R;

/**
 * Builds, without showing, a dialog with a title and one row per text; the row at checkedIndex
 * is marked. Each row holds its text in R.id.text and gets the given click listener.
 */
public class SingleOptionDialogMaker {

	private Context mContext;
	private String mTitle;
	private Integer[] mTextIds;
	private int mCheckedIndex;
	private View.OnClickListener mOnItemClick;

	/**
	 * The array elements are string resource ids, passed to TextView.setText(int) after unboxing,
	 * so a null element throws when make runs.
	 */
	public SingleOptionDialogMaker(Context context, String title, Integer[] textIds, int checkedIndex, View.OnClickListener onItemClick) {
		mContext = context;
		mTitle = title;
		mTextIds = textIds;
		mCheckedIndex = checkedIndex;
		mOnItemClick = onItemClick;
	}

	public Dialog make() {
		LinearLayout list = new LinearLayout(mContext);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.WHITE);

		// 16 dp of padding on each side of the title; the cast drops the fraction, so at density
		// 1.5 this is 24 px and at 1.33 it is 21 px.
		int padding = (int) Dimension.convertDpToPx(mContext, 16);
		TextView title = new TextView(mContext);
		title.setText(mTitle);
		title.setTextColor(Color.BLACK);
		title.setTextSize(18);
		title.setPadding(padding, padding, padding, padding);
		list.addView(title);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (int i = 0; i < mTextIds.length; i++) {
			// Inflated against list without attaching, so the row gets LinearLayout layout
			// parameters; addView below is what actually adds it.
			View row = inflater.inflate(R.layout.access_right_option, list, false);
			((TextView) row.findViewById(R.id.text)).setText(mTextIds[i]);
			// An index past the end marks no row.
			((RadioButton) row.findViewById(R.id.check)).setChecked(i == mCheckedIndex);
			row.setOnClickListener(mOnItemClick);
			list.addView(row);
		}

		Dialog d = new Dialog(mContext, R.style.custom_dialog);
		d.setContentView(list);
		// With the window's own background made transparent, the white list is the only background
		// that shows.
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return d;
	}
}
