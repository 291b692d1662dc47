package com.qualaro.widget.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDialogTest {

    public static class Screen extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    private Screen activity;
    private final StringBuilder events = new StringBuilder();

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(Screen.class).setup().get();
    }

    /** Set after showing, as the callers do: the buttons read the callbacks when pressed. */
    private void listen(MessageDialog dialog) {
        dialog.setCallback(new MessageDialog.AlertDialogCallback() {
            @Override
            public void onPositive() {
                events.append("positive;");
            }

            @Override
            public void onNegative() {
                events.append("negative;");
            }
        });
        dialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDismiss() {
                events.append("dismiss;");
            }
        });
    }

    private void press(int button) {
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        shown.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
    }

    @Test
    public void okRunsThePositiveCallbackThenTheDismissOne() {
        MessageDialog dialog = new MessageDialog();
        dialog.show(activity, "Message", "Saved");
        listen(dialog);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("positive;dismiss;", events.toString());
    }

    @Test
    public void cancelOfAConfirmationRunsTheNegativeCallback() {
        MessageDialog dialog = new MessageDialog();
        dialog.showConfirmation(activity, "Warning", "Remove this address?");
        listen(dialog);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("negative;dismiss;", events.toString());
    }
}
