/*
 * Static factories for the app's prompts. Each one creates a CustomDialog, shows it, fills the
 * title, message and buttons from string resources, and returns it so the caller can dismiss it
 * later. Optional callbacks are wrapped so that a null listener is skipped while the dialog is
 * still dismissed. showConfirmDialog, showAbortActionDialog and showGhostExplanationDialog call
 * back first and then dismiss; the other wrappers dismiss first, and showModifyWarningDialog adds
 * no wrapper.
 */
package com.melrato.keybutler.util.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.melrato.ble.lime.CustomDialog;
import com.melrato.ble.lime.CustomDialog.onPositiveClickListener;
import com.melrato.ble.lime.R;

public class Dialogs {

    /**
     * The positive listener goes straight to CustomDialog with no wrapper added here, and the
     * cancel button is given no callback.
     */
    public static Dialog showModifyWarningDialog(Context context, onPositiveClickListener positive) {
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.remind);
        cd.setMessageText(R.string.current_settings_will_be_lost_after_switching_modes);
        cd.setPositiveButton(R.string.confirm, positive);
        cd.setNegativeButton(R.string.cancel);
        return cd;
    }

    public static Dialog showConfirmDialog(Context context, String title, String message,
            final View.OnClickListener onConfirm) {
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(title);
        cd.setMessageText(message);
        // The confirm label sits on the negative-button slot, so this dialog has one button;
        // onConfirm may be null.
        cd.setNegativeButton(R.string.confirm, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onConfirm != null) {
                    onConfirm.onClick(v);
                }
                cd.dismiss();
            }
        });
        return cd;
    }

    public static Dialog showConnectingDialog(Context context, final View.OnClickListener onCancel) {
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.connecting);
        cd.setMessageText(R.string.please_wait);
        // Shows a progress bar and sets only a cancel button here, so the caller closes it through
        // the returned reference once connecting ends.
        cd.setProgressBar(true);
        cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses first and then reports the cancel, so the callback runs with this
                // dialog already closed.
                cd.dismiss();
                if (onCancel != null) {
                    onCancel.onClick(v);
                }
            }
        });
        return cd;
    }

    public static Dialog showConnectionFailedDialog(Context context,
            final onPositiveClickListener onRetry, final View.OnClickListener onCancel) {
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.connection_failed);
        cd.setMessageText(R.string.check_network_availability);
        // Retry closes the dialog and passes the boolean from CustomDialog through to onRetry
        // unchanged.
        cd.setPositiveButton(R.string.retry, new onPositiveClickListener() {

            @Override
            public void onClick(boolean isChecked) {
                cd.dismiss();
                if (onRetry != null) {
                    onRetry.onClick(isChecked);
                }
            }
        });
        cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cd.dismiss();
                if (onCancel != null) {
                    onCancel.onClick(v);
                }
            }
        });
        return cd;
    }

    /**
     * Same layout as the connection-failed dialog, with server-crash texts; retry and cancel both
     * close the dialog before their callback runs.
     */
    public static Dialog showServerCrashedDialog(Context context,
            final onPositiveClickListener onRetry, final View.OnClickListener onCancel) {
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.server_crashed_title);
        cd.setMessageText(R.string.server_crashed_contents);
        cd.setPositiveButton(R.string.retry, new onPositiveClickListener() {

            @Override
            public void onClick(boolean isChecked) {
                cd.dismiss();
                if (onRetry != null) {
                    onRetry.onClick(isChecked);
                }
            }
        });
        cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cd.dismiss();
                if (onCancel != null) {
                    onCancel.onClick(v);
                }
            }
        });
        return cd;
    }

    /**
     * Same retry and cancel pattern for a failed data write.
     */
    public static Dialog showWritingFailedDialog(Context context,
            final onPositiveClickListener onRetry, final View.OnClickListener onCancel) {
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.data_writing_failed);
        cd.setMessageText(R.string.please_try_again);
        cd.setPositiveButton(R.string.retry, new onPositiveClickListener() {

            @Override
            public void onClick(boolean isChecked) {
                cd.dismiss();
                if (onRetry != null) {
                    onRetry.onClick(isChecked);
                }
            }
        });
        cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cd.dismiss();
                if (onCancel != null) {
                    onCancel.onClick(v);
                }
            }
        });
        return cd;
    }

    public static Dialog showFIDConflictDialog(Context context,
            final onPositiveClickListener onRetry, final View.OnClickListener onCancel) {
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.Tran_IPA_Collision_title);
        cd.setMessageText(R.string.fid_collision_content);
        // Has only a confirm-labelled button, and pressing it reports through onCancel after
        // dismissing.
        cd.setNegativeButton(R.string.confirm, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cd.dismiss();
                if (onCancel != null) {
                    onCancel.onClick(v);
                }
            }
        });
        return cd;
    }

    public static Dialog showAbortActionDialog(Context context, final View.OnClickListener onConfirm) {
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.abort_action);
        cd.setMessageText(R.string.abort_action_content);
        // Single confirm button, like showConfirmDialog, with the callback run before the dismiss.
        cd.setNegativeButton(R.string.confirm, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onConfirm != null) {
                    onConfirm.onClick(v);
                }
                cd.dismiss();
            }
        });
        return cd;
    }

    public static Dialog showBecomingGhostDialog(Context context,
            final onPositiveClickListener onRetry, final View.OnClickListener onCancel) {
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.becoming_ghost_confirm_title);
        cd.setMessageText(R.string.becoming_ghost_confirm_content);
        // The confirm button reports through the listener passed as onRetry, together with the
        // boolean from CustomDialog; cancel reports through onCancel, and both dismiss first.
        cd.setPositiveButton(R.string.confirm, new onPositiveClickListener() {

            @Override
            public void onClick(boolean isChecked) {
                cd.dismiss();
                if (onRetry != null) {
                    onRetry.onClick(isChecked);
                }
            }
        });
        cd.setNegativeButton(R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cd.dismiss();
                if (onCancel != null) {
                    onCancel.onClick(v);
                }
            }
        });
        return cd;
    }

    public static Dialog showGhostExplanationDialog(Context context,
            final View.OnClickListener onConfirm) {
        final CustomDialog cd = new CustomDialog(context);
        cd.show();
        cd.setTitleText(R.string.becoming_ghost_briefing_title);
        cd.setMessageText(R.string.becoming_ghost_briefing_content);
        // Single confirm button; the callback runs before the dismiss, as in showConfirmDialog.
        cd.setNegativeButton(R.string.confirm, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onConfirm != null) {
                    onConfirm.onClick(v);
                }
                cd.dismiss();
            }
        });
        return cd;
    }
}
