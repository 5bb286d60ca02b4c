/*
 * Shows a centred dialog that the back key and outside taps cannot close, offering two actions,
 * restore and suspend. Tapping either one, or the negative button, closes the dialog and sends the
 * caller's Handler a Message with what set to 1, 2 or 4. The positive button closes it and calls
 * the onPositiveClickListener. Unlike ChooseUserDialog, there are no support checks, so both
 * action rows always stay visible. The setters restyle the bottom buttons the same way.
 */
package com.melrato.quaretor.showMsg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.ble.lime.R;

import nfc.api.general_fun.file_stream;

public class CodeFreeActionDialog extends Dialog {
    private Button positiveBtn, negativeBtn;
    private TextView ActionText;
    private ImageView titleIcon;
    private View verticalSeperator;

    private LinearLayout ll_phone_choose;
    private LinearLayout ll_password_choose;
    private LinearLayout ll_card_choose;
    private CheckBox noAskBtn;
    private onPositiveClickListener mPositiveListener;
    private Context mContext;
    private Handler mMsg;
    private Thread dlg_thread;
    private String GetSyncStr;

    protected CodeFreeActionDialog(Context context, boolean cancelable,
                               DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected CodeFreeActionDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Only this constructor sets mMsg, which every action and negative click needs in order to
     * send its code.
     */
    public CodeFreeActionDialog(Handler input_Msg, Context context) {
        super(context, R.style.MyDialog);

        mContext = context;
        mMsg = input_Msg;
        GetSyncStr = context.getString(R.string.Tran_log_GetTID_OK);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_dialog_code_free_action);

        // The title view is held as ActionText, so setTitleText writes the action prompt into the
        // titleText view of this layout.
        ActionText = (TextView) this.findViewById(R.id.titleText);
        verticalSeperator = this.findViewById(R.id.verticalSeperator);
        titleIcon = (ImageView) this.findViewById(R.id.img_logo);
        positiveBtn = (Button) this.findViewById(R.id.positiveBtn);
        negativeBtn = (Button) this.findViewById(R.id.negativeBtn);
        // Restore sends 1 and suspend sends 2. The handler tells them apart only by these numbers.
        this.findViewById(R.id.ll_restore).setOnClickListener(onRestoreClick);
        this.findViewById(R.id.ll_suspend).setOnClickListener(onSuspendClick);
        negativeBtn.setOnClickListener(onNegativeClick);
        positiveBtn.setOnClickListener(onPositiveClick);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        // Leaves the rows, the two buttons and dismiss() from code as the only ways to close the
        // dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
        /**
         * The parameter type does not match DialogInterface.OnDismissListener, so this runs only
         * when something calls it directly.
         */
        public void onDismiss(CodeFreeActionDialog dialog) {
        if(dlg_thread!=null)
        {
            dlg_thread.interrupt();
            file_stream.writeText_continue("Info", "log.txt",
                    "onDismiss: dlg_thread.interrupt()\n", true);
        }
    }
    View.OnClickListener onNegativeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Code 4 means the user cancelled without choosing an action.
            GetMsgCode(4);
        }
    };
    View.OnClickListener onPositiveClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The dialog closes before the listener runs. Unlike ChooseUserDialog, no log counter
            // is reset here.
            CodeFreeActionDialog.this.dismiss();
            if(dlg_thread!=null)
            {
                dlg_thread.interrupt();
                file_stream.writeText_continue("Info", "log.txt",
                        "onPositive: dlg_thread.interrupt()\n", true);
            }


            // The listener gets true only when noAskBtn exists, is visible and is checked.
            if (mPositiveListener != null)
                mPositiveListener.onClick(noAskBtn != null
                        && noAskBtn.getVisibility() == View.VISIBLE
                        && noAskBtn.isChecked() ? true : false);
        }
    };

    View.OnClickListener onRestoreClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(1);
        }
    };

    View.OnClickListener onSuspendClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(2);
        }
    };

    // Closes the dialog and reports the chosen action to the handler
    private void GetMsgCode(int Code) {
        // Dismisses first, then queues the Message. The Handler processes it later on its own
        // thread, after this click has returned.
        dismiss();
        Message m = new Message();
        m.what = Code;
        mMsg.sendMessage(m);
    }

    /**
     * 設置標題欄的文字
     */
    public void setTitleText(String text) {

        ActionText.setText(text);
    }

    /**
     * 設置標題欄的文字
     */
    public void setTitleText(int textResID) {
        ActionText.setText(textResID);
    }

    /**
     * 設置 確定按鈕Button 的文字
     */
    public void setPositiveButton(String text, onPositiveClickListener listener) {
        this.mPositiveListener = listener;
        positiveBtn.setText(text);
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }

    /**
     * 設置 確定按鈕Button 的文字
     */
    public void setPositiveButton(int textResID,
                                  onPositiveClickListener listener) {
        this.mPositiveListener = listener;
        positiveBtn.setText(textResID);
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }
    /**
     * 設置 確定按鈕Button 的文字
     */
    public void setPositiveButton(int textResID,
                                  onPositiveClickListener listener,boolean ShowBtn,int ChangeNO_ID) {
        // ShowBtn sets the negative button's visibility. A ChangeNO_ID other than 0 replaces the
        // negative button's text.
        this.mPositiveListener = listener;
        positiveBtn.setText(textResID);
        if(!ShowBtn)
            negativeBtn.setVisibility(View.GONE);
        else
            negativeBtn.setVisibility(View.VISIBLE);
        if(ChangeNO_ID!=0)
            negativeBtn.setText(ChangeNO_ID);
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }

    /**
     * 設置按鈕的文字
     */
    public void setNegativeButton(String text) {
        // Before onCreate negativeBtn is null and this call does nothing.
        if (negativeBtn != null) {
            negativeBtn.setText(text);
            refreshButtonsLayout();
        }
    }

    /**
     * 設置按鈕的文字
     */
    public void setNegativeButton(int textResID) {
        if (negativeBtn != null) {
            negativeBtn.setText(textResID);
            refreshButtonsLayout();
        }
    }

    /**
     * 設置按鈕的文字
     */
    public void setNegativeButton(int textResID,
                                  View.OnClickListener onNegativeClick) {
        if (negativeBtn != null) {
            negativeBtn.setText(textResID);
            // After this, the negative button runs the given listener and no longer sends code 4.
            this.onNegativeClick = onNegativeClick;
            negativeBtn.setOnClickListener(this.onNegativeClick);
            refreshButtonsLayout();
        }
    }

    /**
     * 設置按鈕的文字
     */
    public void setNegativeButton(int textResID,
                                  boolean ShowIcon) {
        if (negativeBtn != null) {
            negativeBtn.setText(textResID);
            // Only hides the button. Passing true does not make a hidden button visible again.
            if (!ShowIcon) {
                negativeBtn.setVisibility(View.GONE);
            }
            refreshButtonsLayout();
        }
    }

    /**
     * 標題欄的返回IC設置為不顯示
     */
    public void DisableLeftICon() {
        // The view is looked up on each call, so the dialog must already be created.
        this.findViewById(R.id.img_title_left)
                .setVisibility(View.GONE);
    }

    /**
     * 設置中間LOGO的ICON
     */
    public void setICon(int drawableResID) {
        this.titleIcon.setImageResource(drawableResID);
        titleIcon.setVisibility(View.VISIBLE);
    }

    /**
     * 按照按鈕的可見狀態刷新按鈕的背景
     */
    private void refreshButtonsLayout() {
        // Both buttons visible shows the separator and splits the rounded corners left and right.
        // A single visible button gets both bottom corners rounded.
        boolean hasPositive = positiveBtn.getVisibility() == View.VISIBLE;
        boolean hasNegative = negativeBtn.getVisibility() == View.VISIBLE;
        if (hasPositive && hasNegative) {
            // 有两个按钮的时候
            verticalSeperator.setVisibility(View.VISIBLE);
            positiveBtn
                    .setBackgroundResource(R.drawable.dialog_button_with_bottom_right_rounded_selector);
            negativeBtn
                    .setBackgroundResource(R.drawable.dialog_button_with_bottom_left_rounded_selector);
        } else if (hasPositive) {
            // 有一个按钮的时候
            positiveBtn
                    .setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
        } else if (hasNegative) {
            // 有一个按钮的时候
            negativeBtn
                    .setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
        }
    }

    public interface onPositiveClickListener {
        /**
         * noAsk is the checkbox state worked out in onPositiveClick.
         */
        void onClick(boolean noAsk);
    }
}
