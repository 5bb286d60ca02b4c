/*
 * Shows a centred dialog that the back key and outside taps cannot close, and lets the user pick a
 * credential type: phone, card, password, NetCode or VariCode. Rows whose type the Infos support
 * checks reject are hidden in onCreate. A row click or the negative button closes the dialog and
 * sends the caller's Handler a Message whose what is a fixed code. The positive button instead
 * resets BLE_UpdateData.Total_Log_Qty and calls the onPositiveClickListener. The setters restyle
 * the two bottom buttons through refreshButtonsLayout.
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

import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.file_stream;

public class ChooseUserDialog extends Dialog {
    private Button positiveBtn, negativeBtn;
    private TextView titleText;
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

    protected ChooseUserDialog(Context context, boolean cancelable,
                               DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected ChooseUserDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Only this constructor sets mMsg and mContext, which GetMsgCode and the support checks in
     * onCreate depend on.
     */
    public ChooseUserDialog(Handler input_Msg, Context context) {
        super(context, R.style.MyDialog);

        mContext = context;
        mMsg = input_Msg;
        GetSyncStr = context.getString(R.string.Tran_log_GetTID_OK);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_dialog_choose_user);

        // The view fields are first assigned here, when show() creates the dialog. Before that,
        // setters that use titleText, positiveBtn or titleIcon would dereference null, while the
        // setNegativeButton variants skip their work.
        titleText = (TextView) this.findViewById(R.id.titleText);
        verticalSeperator = this.findViewById(R.id.verticalSeperator);
        titleIcon = (ImageView) this.findViewById(R.id.img_logo);
        positiveBtn = (Button) this.findViewById(R.id.positiveBtn);
        negativeBtn = (Button) this.findViewById(R.id.negativeBtn);
        //Lock Use Function Check
        boolean IsBLE=Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsBLE, "");
        boolean IsCode=Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsCode, "");
        Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsGateWay, "");
        boolean IsNetCode=Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsNetCode, "NetCode");
        boolean IsNFC_Card=Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsNFC_Card, "");
        Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsNFC_Phone, "");
        // Copies the NetCode parameter into the shared static IsVariCode field, so the VariCode
        // check below tests the same parameter as NetCode, only with a different tag.
        MyApp.getParam.IsVariCode=MyApp.getParam.IsNetCode;
        boolean IsVariCode=Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsVariCode, "VariCode");
        // NetCode wins. If both checks pass, IsVariCode becomes false and only the NetCode row
        // stays visible.
        if(IsNetCode)
            IsVariCode=false;

        // Each unsupported type hides both its row and its partition view, so no divider is left
        // between hidden rows.
        if (!IsBLE) {
            this.findViewById(R.id.ll_phone_choose).setVisibility(View.GONE);
            this.findViewById(R.id.view_partition_phone).setVisibility(View.GONE);
        }
        if (!IsCode) {
            this.findViewById(R.id.ll_password_choose).setVisibility(View.GONE);
            this.findViewById(R.id.view_partition_code).setVisibility(View.GONE);
        }
        if (!IsNFC_Card) {
            this.findViewById(R.id.ll_card_choose).setVisibility(View.GONE);
            this.findViewById(R.id.view_partition_card).setVisibility(View.GONE);
        }
        if (!IsNetCode) {
            this.findViewById(R.id.ll_netcode_choose).setVisibility(View.GONE);
            this.findViewById(R.id.view_partition_netcode).setVisibility(View.GONE);
        }
        if (!IsVariCode) {
            this.findViewById(R.id.ll_varicode_choose).setVisibility(View.GONE);
            this.findViewById(R.id.view_partition_varicode).setVisibility(View.GONE);
        }

        // Listeners go on every row, but rows set to GONE receive no taps, so only the visible
        // types can send a code.
        this.findViewById(R.id.ll_phone_choose).setOnClickListener(onPhoneClick);
        this.findViewById(R.id.ll_card_choose).setOnClickListener(onCardClick);
        this.findViewById(R.id.ll_password_choose).setOnClickListener(onPasswordClick);
        this.findViewById(R.id.ll_netcode_choose).setOnClickListener(onNetCodeClick);
        this.findViewById(R.id.ll_varicode_choose).setOnClickListener(onVaricodeClick);
        // Uses whatever onNegativeClick holds at this moment, which by default sends code 4.
        negativeBtn.setOnClickListener(onNegativeClick);
        positiveBtn.setOnClickListener(onPositiveClick);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        // With both calls, the dialog closes only through a row, the two buttons, or a dismiss()
        // call from code.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
        /**
         * The parameter type does not match DialogInterface.OnDismissListener, so this method runs
         * only when something calls it directly.
         */
        public void onDismiss(ChooseUserDialog dialog) {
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
            // Code 4 tells the handler the user backed out without choosing.
            GetMsgCode(4);
        }
    };
    View.OnClickListener onPositiveClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The dialog closes first, then the worker thread is interrupted, the log count is
            // zeroed, and only then is the listener called.
            ChooseUserDialog.this.dismiss();
            if(dlg_thread!=null)
            {
                dlg_thread.interrupt();
                file_stream.writeText_continue("Info", "log.txt",
                        "onPositive: dlg_thread.interrupt()\n", true);
            }
            BLE_UpdateData.Total_Log_Qty=0;


            // noAsk is true only when noAskBtn exists, is visible and is checked. Otherwise the
            // listener gets false.
            if (mPositiveListener != null)
                mPositiveListener.onClick(noAskBtn != null
                        && noAskBtn.getVisibility() == View.VISIBLE
                        && noAskBtn.isChecked() ? true : false);
        }
    };

    View.OnClickListener onPhoneClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Codes: phone 1, card 2, password 3, NetCode 5, VariCode 6.
            GetMsgCode(1);
        }
    };

    View.OnClickListener onCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(2);
        }
    };
    View.OnClickListener onPasswordClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(3);
        }
    };
    View.OnClickListener onNetCodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(5);
        }
    };
    View.OnClickListener onVaricodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(6);
        }
    };

    // Closes the dialog and reports the chosen option to the handler
    private void GetMsgCode(int Code) {
        // Dismisses before sending. sendMessage only queues the Message on the Handler's thread,
        // so the caller reacts after this click returns and the dialog is already closing.
        dismiss();
        Message m = new Message();
        m.what = Code;
        mMsg.sendMessage(m);
    }

    /**
     * 設置標題欄的文字
     */
    public void setTitleText(String text) {

        titleText.setText(text);
    }

    /**
     * 設置標題欄的文字
     */
    public void setTitleText(int textResID) {
        titleText.setText(textResID);
    }

    /**
     * 設置 確定按鈕Button 的文字
     */
    public void setPositiveButton(String text, onPositiveClickListener listener) {
        // Showing the positive button changes which buttons are visible, so the backgrounds are
        // recomputed right after.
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
        // ShowBtn controls the negative button, not the positive one. ChangeNO_ID 0 keeps the
        // negative text; any other value is used as a string resource for it. For example (id, l,
        // false, 0) leaves one positive button with fully rounded corners.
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
        // If this is called before onCreate, negativeBtn is null and the call does nothing.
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
            // Replaces the default handler, so after this the negative button no longer sends code
            // 4.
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
            // false hides the button; true leaves its current visibility as it is.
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
        // Picks backgrounds from the current visibility. With both buttons visible, the separator
        // shows, positive gets the right-rounded corner and negative the left. With only one
        // visible, that one gets both bottom corners rounded. With none, nothing changes.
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
         * noAsk carries the checkbox state worked out in onPositiveClick.
         */
        void onClick(boolean noAsk);
    }
}
