/*
 * Runs each login path from the account tab or from LoginActivityKt started with a "source" extra,
 * then checks the static UserSession and the toasts shown. Accounts supplies the known customer,
 * typing helpers and the opened account tab; StoreSettings switches on code login and social
 * sign-in per test. Codes sent by the backend are read back from it and typed digit by digit
 * through enterCode(). logOut() clears the session, settings and order state after every test so
 * each one starts signed out.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.NewAddressActivity;
import com.qualaro.robin.activity.OrderSummaryActivity;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.qualaro.robin.kotlin.ui.register.activity.RegisterActivityKt;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import app.core.model.UserSession;
import model.AppState;

/**
 * Logging in on the account tab with e-mail and password (a Storefront token, then the
 * customer), or with a one-time code sent to the phone or, for a number not on record, to the
 * e-mail; guest checkout from the cart; Google and Facebook sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginTest {

    /**
     * Six single-character fields in order; enterCode writes character i of the code into field i.
     */
    private static final int[] CODE_FIELDS = {R.id.otpTextView1, R.id.otpTextView2, R.id.otpTextView3,
            R.id.otpTextView4, R.id.otpTextView5, R.id.otpTextView6};

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @After
    public void logOut() {
        UserSession.logoutUser();
        StoreSettings.restore();
        AppState.clear();
    }

    @Test
    public void emailAndPasswordLogTheCustomerIn() {
        Activity home = Accounts.logIn(Accounts.EMAIL, Accounts.PASSWORD);

        UserSession user = UserSession.getCurrentUser();
        assertNotNull(user);
        assertEquals(Accounts.EMAIL, user.email);
        // An empty token would mean the customer was loaded without the Storefront token step.
        assertFalse(user.accessToken.isEmpty());
        assertEquals("12 Market Street", user.defaultAddress.getAddress1());
        assertTrue(AppRun.visibleTexts(home).contains("Ann Lee"));
    }

    @Test
    public void aWrongPasswordOrABadEmailIsRefused() {
        Activity home = Accounts.accountTab();
        Accounts.type(home, R.id.edtEmail, Accounts.EMAIL);
        Accounts.type(home, R.id.edtPassword, "not-her-password");
        home.findViewById(R.id.buttonLoading).performClick();
        // The wrong password is refused by the server, so the toast is waited for instead of read
        // at once.
        assertTrue(AppRun.waitFor(() -> "Invalid email or password".equals(AppRun.latestToast()), 5000));
        assertNull(UserSession.getCurrentUser());

        Accounts.type(home, R.id.edtEmail, "ann.lee.example.com");
        Accounts.type(home, R.id.edtPassword, Accounts.PASSWORD);
        home.findViewById(R.id.buttonLoading).performClick();
        AppRun.settle();
        // A malformed address is refused after a plain settle, with no login request awaited.
        assertEquals("Please enter a valid email", AppRun.latestToast());
        assertNull(UserSession.getCurrentUser());
        assertTrue(Accounts.shown(home, R.id.edtEmail));
    }

    @Test
    public void aCodeSentToThePhoneLogsInOnlyWhenRight() {
        StoreSettings.flag("otpLoginEnabled", "true");
        Activity home = Accounts.accountTab();
        // The phone field opens prefilled with the country code, and a too-short number is refused
        // with the prompt below.
        assertEquals("+1", Accounts.text(home, R.id.edtPhoneNumber));
        Accounts.type(home, R.id.edtPhoneNumber, "+1555010");
        home.findViewById(R.id.buttonLoadingPhone).performClick();
        AppRun.settle();
        assertEquals("Please enter your phone number", AppRun.latestToast());

        String phone = "+14155550101";
        Accounts.type(home, R.id.edtPhoneNumber, phone);
        home.findViewById(R.id.buttonLoadingPhone).performClick();
        assertTrue(AppRun.waitFor(() -> Accounts.shown(home, R.id.otpPanel), 5000));
        // The backend records the code it sent per phone or e-mail, which is how the test learns
        // the right one.
        String code = AppRun.backend().lastCode(phone);
        assertNotNull(code);

        // Picks a code sure to differ from the sent one: if the sent code is 123456 it types
        // 654321, otherwise 123456.
        enterCode(home, code.equals("123456") ? "654321" : "123456");
        assertTrue(AppRun.waitFor(() -> "The code is incorrect".equals(AppRun.latestToast()), 5000));
        assertNull(UserSession.getCurrentUser());

        enterCode(home, code);
        // The user name appearing marks a finished login, and the session then holds the known
        // customer.
        assertTrue(AppRun.waitFor(() -> Accounts.shown(home, R.id.user_name), 8000));
        assertEquals(Accounts.EMAIL, UserSession.getCurrentUser().email);
    }

    @Test
    public void anotherTabHidesTheCodeScreen() {
        StoreSettings.flag("otpLoginEnabled", "true");
        Activity home = Accounts.accountTab();
        Accounts.type(home, R.id.edtPhoneNumber, "+14155550101");
        home.findViewById(R.id.buttonLoadingPhone).performClick();
        assertTrue(AppRun.waitFor(() -> Accounts.shown(home, R.id.otpPanel), 5000));
        BottomNavigationView bar = home.findViewById(R.id.navigation);
        // Selecting the first item moves off the account tab, which must hide the code panel.
        bar.setSelectedItemId(bar.getMenu().getItem(0).getItemId());
        AppRun.settle();
        assertFalse(Accounts.shown(home, R.id.otpPanel));
    }

    @Test
    public void aNumberNotOnRecordGoesOnWithACodeSentToTheEmail() {
        // A fresh account gives a known e-mail; logging out leaves it on record but with no
        // session, while the phone number stays unknown.
        String email = Accounts.register("Cy", "Moss");
        UserSession.logoutUser();
        StoreSettings.flag("otpLoginEnabled", "true");
        Activity home = Accounts.accountTab();
        Accounts.type(home, R.id.edtPhoneNumber, "+14155550199");
        home.findViewById(R.id.buttonLoadingPhone).performClick();
        assertTrue(AppRun.waitFor(() -> Accounts.shown(home, R.id.verificationEmailInput), 5000));

        Accounts.type(home, R.id.verificationEmailInput, email);
        home.findViewById(R.id.okButton).performClick();
        assertTrue(AppRun.waitFor(() -> Accounts.shown(home, R.id.otpPanel), 5000));
        assertTrue(AppRun.visibleTexts(home).contains(email));

        // The code goes to the e-mail typed above, so the backend is asked by that address.
        enterCode(home, AppRun.backend().lastCode(email));
        assertTrue(AppRun.waitFor(() -> Accounts.shown(home, R.id.user_name), 8000));
        assertEquals(email, UserSession.getCurrentUser().email);
        assertEquals("Cy Moss", UserSession.getCurrentUser().name);
    }

    @Test
    public void theLoginScreenGoesOnToWhereItWasOpenedFrom() {
        AppRun.follow(AppRun.launch(), 3000);
        // what the cart's checkout button starts while nobody is logged in
        Activity login = loginScreen("cart");
        Accounts.type(login, R.id.edtEmail, Accounts.EMAIL);
        Accounts.type(login, R.id.edtPassword, Accounts.PASSWORD);
        login.findViewById(R.id.buttonLoading).performClick();
        assertTrue(AppRun.waitFor(() -> UserSession.getCurrentUser() != null, 5000));
        // From the cart, a login continues to the order summary, with the customer's default
        // address set as the order's shipping address.
        assertEquals(OrderSummaryActivity.class, AppRun.follow(login, 2000).getClass());
        assertEquals("12 Market Street", AppState.getCurrentOrder().getShippingAddress().getAddress1());

        UserSession.logoutUser();
        // The same login with source "preLanding" continues to the home page instead.
        login = loginScreen("preLanding");
        Accounts.type(login, R.id.edtEmail, Accounts.EMAIL);
        Accounts.type(login, R.id.edtPassword, Accounts.PASSWORD);
        login.findViewById(R.id.buttonLoading).performClick();
        assertTrue(AppRun.waitFor(() -> UserSession.getCurrentUser() != null, 5000));
        assertEquals(HomeActivity.class, AppRun.follow(login, 2000).getClass());
    }

    private static Activity loginScreen(String source) {
        return AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivityKt.class).putExtra("source", source));
    }

    @Test
    public void guestCheckoutFromTheCartGoesOnToTheAddressForm() {
        AppRun.follow(AppRun.launch(), 3000);
        // what the cart's checkout button starts while nobody is logged in
        Activity login = loginScreen("cart");
        List<String> texts = AppRun.visibleTexts(login);
        assertTrue(texts.toString(), texts.contains("Checkout as guest") && texts.contains("Register"));

        assertTrue(AppRun.tap(login, "Checkout as guest"));
        Activity guest = AppRun.follow(login, 1500);
        assertEquals(RegisterActivityKt.class, guest.getClass());
        // The guest form hides the first-name field and asks only for an e-mail.
        assertFalse(Accounts.shown(guest, R.id.etRegisterFirstName));
        // nanoTime makes a new address each run, so earlier guests never collide with this one.
        Accounts.type(guest, R.id.etRegisterEmail, "guest." + System.nanoTime() + "@example.com");
        guest.findViewById(R.id.registerationBtn).performClick();

        assertTrue(AppRun.waitFor(() -> UserSession.getCurrentUser() != null, 8000));
        Activity form = AppRun.follow(guest, 2000);
        assertEquals(NewAddressActivity.class, form.getClass());
        // The address form is told by this extra that the checkout is a guest's.
        assertTrue(form.getIntent().getBooleanExtra("guestcheckout", false));
    }

    @Test
    public void googleSignInOpensItsSdkAndFacebookWithoutItsAppIsRefused() {
        StoreSettings.flag("fbLoginEnabled", "true");
        StoreSettings.flag("googleLoginEnabled", "true");
        StoreSettings.flag("google_client_id", "\"robin-demo.apps.example\"");
        StoreSettings.config("FACEBOOK_SDK_APPID", "\"1234567890\"");
        Activity home = Accounts.accountTab();
        ShadowActivity shadow = shadowOf(home);
        // Each read removes an entry, so looping until null empties the list and the next read is
        // the Google start.
        while (shadow.getNextStartedActivityForResult() != null) {
            // earlier screens
        }

        home.findViewById(R.id.llGoogleLoginBtn).performClick();
        AppRun.settle();
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertNotNull(signIn);
        // Google sign-in starts its Play services hub activity for a result.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        // A cancelled result is fed back, and no user may be set.
        shadow.receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        AppRun.settle();
        assertNull(UserSession.getCurrentUser());

        home.findViewById(R.id.llFbLoginBtn).performClick();
        AppRun.settle();
        // Facebook sign-in is refused with a toast when its app is absent.
        assertEquals("Facebook login is not available", AppRun.latestToast());
        assertNull(UserSession.getCurrentUser());
    }

    private static void enterCode(Activity screen, String code) {
        // substring throws if the code has fewer than six characters, so a missing code fails
        // here.
        for (int i = 0; i < CODE_FIELDS.length; i++) Accounts.type(screen, CODE_FIELDS[i], code.substring(i, i + 1));
        // The code is checked only after all six fields are filled and the check button is
        // pressed.
        screen.findViewById(R.id.checkButton).performClick();
    }
}
