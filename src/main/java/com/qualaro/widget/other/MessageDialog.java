package com.qualaro.widget.other;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.labels.AlertKeys;
import com.qualaro.utils.StringUtils;

/**
 * A titled message over an activity, with an OK button (and a Cancel button for a confirmation).
 * The callbacks are read when a button is pressed, so callers may set them after showing.
 */
public class MessageDialog {

    private AlertDialogCallback callback;
    private DismissCallback dismissCallback;

    /** A message with an OK button, closed also by back or an outside touch. */
    public void show(Activity activity, String title, String message) {
        show(activity, title, message, true);
    }

    /** A message with an OK button; cancelable says whether back or an outside touch closes it. */
    public void show(Activity activity, String title, String message, boolean cancelable) {
        open(builder(activity, title, message).setCancelable(cancelable), activity);
    }

    /** A question with OK and Cancel buttons. */
    public void showConfirmation(Activity activity, String title, String message) {
        String cancel = StringUtils.fetchTranslation(AlertKeys.INSTANCE.cancelButtonKey(),
                activity.getString(R.string.cancel_button_title));
        open(builder(activity, title, message).setNegativeButton(cancel, (dialog, which) -> {
            if (callback != null) {
                callback.onNegative();
            }
        }), activity);
    }

    public void setCallback(AlertDialogCallback callback) {
        this.callback = callback;
    }

    public void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    private AlertDialog.Builder builder(Activity activity, String title, String message) {
        String ok = StringUtils.fetchTranslation(AlertKeys.INSTANCE.okButtonKey(),
                activity.getString(R.string.ok_button_title));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.customAlert)
                .setMessage(message)
                .setPositiveButton(ok, (dialog, which) -> {
                    if (callback != null) {
                        callback.onPositive();
                    }
                });
        // An empty title leaves the dialog without a title bar.
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        return builder;
    }

    private void open(AlertDialog.Builder builder, Activity activity) {
        // A finishing activity can no longer show a window.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        builder.setOnDismissListener(dialog -> {
            if (dismissCallback != null) {
                dismissCallback.onDismiss();
            }
        });
        builder.show();
    }

    public interface AlertDialogCallback {
        void onPositive();

        void onNegative();
    }

    /** Runs whenever the dialog closes, by a button or otherwise. */
    public interface DismissCallback {
        default void onDismiss() {
        }
    }
}
