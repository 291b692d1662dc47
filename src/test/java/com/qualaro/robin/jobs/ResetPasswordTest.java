/*
 * Opens the reset page through the account tab's reset link, types an e-mail and presses proceed,
 * then checks one of three outcomes. A known address brings a dialog confirming the link was sent,
 * and pressing its OK button closes the page. An unknown address brings a toast and no dialog, and
 * a malformed one is refused before any request. Backends are started once for the class.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.ui.resetpassword.activity.ResetPasswordActivityKt;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The login page's reset link asks the shop to mail a recovery link; the dialog says so. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ResetPasswordTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    private static Activity resetPage() {
        Activity home = Accounts.accountTab();
        // The link is found by its whole visible text, so a change to that wording fails here
        // first.
        assertTrue(AppRun.tap(home, "Having trouble? Reset password"));
        Activity page = AppRun.follow(home, 1500);
        // Checking the exact class catches the link opening the wrong page.
        assertEquals(ResetPasswordActivityKt.class, page.getClass());
        return page;
    }

    @Test
    public void theRecoveryRequestForAKnownEmailIsSentAndTheDialogSaysSo() {
        Activity page = resetPage();
        Accounts.type(page, R.id.resetPasswordEmailET, Accounts.EMAIL);
        page.findViewById(R.id.resetPasswordProceedButton).performClick();

        // getLatestDialog is null until a dialog exists, so both conditions are needed before
        // reading its text.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.visibleTexts(dialog.getWindow().getDecorView()).contains("We have sent a password reset link to your email"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // The positive button closes the dialog and finishes the reset page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void anEmailTheShopDoesNotKnowShowsTheFailure() {
        Activity page = resetPage();
        Accounts.type(page, R.id.resetPasswordEmailET, "nobody.here@example.com");
        page.findViewById(R.id.resetPasswordProceedButton).performClick();

        // Waits up to 5 s because the failure toast comes only after the server's reply.
        assertTrue(AppRun.waitFor(() -> "We could not send a reset link to this email. Please try again.".equals(AppRun.latestToast()), 5000));
        // No dialog at all is made on failure, not even a hidden one.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(page.isFinishing());
    }

    @Test
    public void aMalformedEmailIsRefusedWithoutARequest() {
        Activity page = resetPage();
        Accounts.type(page, R.id.resetPasswordEmailET, "ann.lee@");
        page.findViewById(R.id.resetPasswordProceedButton).performClick();
        // The condition is never true, so this waits the full 1.5 s, giving a request that slipped
        // through time to show its dialog before the checks below.
        AppRun.waitFor(() -> false, 1500);
        assertEquals("Please enter a valid email", AppRun.latestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(page.isFinishing());
    }
}
