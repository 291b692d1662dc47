package com.qualaro.robin.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;

import org.robolectric.shadows.ShadowDialog;

import app.core.model.UserSession;

/**
 * The shopper's way to the account pages, as the app offers it: the account tab of the home page's
 * bottom bar (the login page while nobody is logged in), its login form and its register link.
 */
final class Accounts {

    /** The stand-in shop's seeded customer. */
    static final String EMAIL = "ann.lee@example.com";
    static final String PASSWORD = "robin-pass-1";

    private Accounts() {
    }

    /** The app started from the launcher, on its home page with the bottom bar's account tab chosen. */
    static Activity accountTab() {
        Activity home = AppRun.follow(AppRun.launch(), 3000);
        BottomNavigationView bar = home.findViewById(R.id.navigation);
        Menu menu = bar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if ("Account".contentEquals(menu.getItem(i).getTitle())) bar.setSelectedItemId(menu.getItem(i).getItemId());
        }
        AppRun.settle();
        return home;
    }

    /** Logs in with the account tab's form; returns the home page once it shows the account page. */
    static Activity logIn(String email, String password) {
        Activity home = accountTab();
        type(home, R.id.edtEmail, email);
        type(home, R.id.edtPassword, password);
        home.findViewById(R.id.buttonLoading).performClick();
        AppRun.waitFor(() -> shown(home, R.id.user_name), 8000);
        return home;
    }

    /** A new customer, registered through the account tab's register link; logged in after it. */
    static String register(String firstName, String lastName) {
        String email = firstName.toLowerCase() + "." + System.nanoTime() + "@example.com";
        Activity home = accountTab();
        if (!AppRun.tap(home, "Register")) throw new AssertionError("no register link on " + AppRun.visibleTexts(home));
        Activity form = AppRun.follow(home, 1500);
        type(form, R.id.etRegisterFirstName, firstName);
        type(form, R.id.etRegisterLastName, lastName);
        type(form, R.id.etRegisterEmail, email);
        type(form, R.id.etRegisterPassword, "secret-" + firstName);
        form.findViewById(R.id.registerationBtn).performClick();
        AppRun.waitFor(() -> UserSession.getCurrentUser() != null && form.isFinishing(), 8000);
        return email;
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    static String text(Activity activity, int field) {
        return ((EditText) activity.findViewById(field)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** True while the dialog shown last is open and shows this text. */
    static boolean dialogSays(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && AppRun.visibleTexts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** Presses the positive button of the dialog shown last. */
    static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
    }
}
