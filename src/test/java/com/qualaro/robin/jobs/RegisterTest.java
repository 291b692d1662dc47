/*
 * Drives the app's register page under Robolectric, against backends started once for the class,
 * and reaches it each time through the account tab's Register link in registerPage. Each test
 * fills the four text fields with fill, sometimes turns on the phone requirement through a store
 * flag, and presses the register button. It then polls the user session, whether the page is
 * finishing, and the latest toast. Tests leave a signed-in user or a changed flag behind, so
 * logOut clears both after every test. E-mails built from System.nanoTime give each run a new
 * address, so no run meets an account made by an earlier one.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.ui.register.activity.RegisterActivityKt;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.core.model.UserSession;

/**
 * Registering from the login page's link, with names, e-mail, password and a phone with its
 * country's dial code; the new customer is logged in. A taken e-mail and a missing field are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RegisterTest {

    @BeforeClass
    public static void backends() throws Exception {
        // Static because JUnit runs @BeforeClass methods without an instance, once before the
        // first test.
        AppRun.startBackends();
    }

    @After
    public void logOut() {
        // Logging out here means the next test's checks on the current user start with nobody
        // signed in.
        UserSession.logoutUser();
        // Undoes the needPhoneNumberForRegistration flag that several tests set, so a test that
        // sets nothing sees the stored setting.
        StoreSettings.restore();
    }

    /** The register page, as the account tab's login page opens it. */
    private static Activity registerPage() {
        Activity home = Accounts.accountTab();
        // tap returns false when no view shows that text, so a renamed link fails here rather than
        // later.
        assertTrue(AppRun.tap(home, "Register"));
        Activity page = AppRun.follow(home, 1500);
        // Comparing the exact class catches the link opening some other page.
        assertEquals(RegisterActivityKt.class, page.getClass());
        return page;
    }

    /**
     * Only the name, e-mail and password fields are filled; the phone and dial code are left to
     * the test that needs them, and an empty argument leaves its field empty.
     */
    private static void fill(Activity page, String first, String last, String email, String password) {
        Accounts.type(page, R.id.etRegisterFirstName, first);
        Accounts.type(page, R.id.etRegisterLastName, last);
        Accounts.type(page, R.id.etRegisterEmail, email);
        Accounts.type(page, R.id.etRegisterPassword, password);
    }

    @Test
    public void aNewCustomerWithAPhoneAndItsDialCodeIsLoggedIn() {
        // Makes the phone field required, so this test covers the full form including the
        // dial-code picker.
        StoreSettings.flag("needPhoneNumberForRegistration", "true");
        Activity page = registerPage();
        // A reused address would be refused as taken, so the nanosecond clock makes each run's
        // address new.
        String email = "bo.day." + System.nanoTime() + "@example.com";
        fill(page, "Bo", "Day", email, "secret-77");
        page.findViewById(R.id.ivCountryDownArrow).performClick();
        AppRun.settle();
        DialogFragment picker = null;
        // The last DialogFragment that has a view wins; if none is found, picker stays null and
        // the assertion below fails.
        for (Fragment f : ((FragmentActivity) page).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null) picker = (DialogFragment) f;
        }
        assertNotNull(picker);
        assertTrue(AppRun.visibleTexts(picker.getView()).contains("Done"));
        // Done is pressed without choosing a row, so the picker's preselected country is what
        // fills the code field.
        picker.getView().findViewById(R.id.cTxtRegisterCountryDone).performClick();
        AppRun.settle();
        assertEquals("+1", Accounts.text(page, R.id.etRegisterPhoneCountryCode));
        Accounts.type(page, R.id.etRegisterPhone, "4155550177");
        page.findViewById(R.id.registerationBtn).performClick();

        assertTrue(AppRun.waitFor(() -> UserSession.getCurrentUser() != null, 8000));
        UserSession user = UserSession.getCurrentUser();
        assertEquals(email, user.email);
        assertEquals("Bo Day", user.name);
        // The stored phone is the dial code joined to the typed digits with no separator: "+1" and
        // "4155550177" give "+14155550177".
        assertEquals("+14155550177", user.phoneNumber);
        // Success closes the register page, which shows as isFinishing turning true within 4 s.
        assertTrue(AppRun.waitFor(page::isFinishing, 4000));
        assertEquals("Registration successful", AppRun.latestToast());
    }

    @Test
    public void thePageWithItsDialCodePickerOpenSurvivesBeingRecreated() {
        StoreSettings.flag("needPhoneNumberForRegistration", "true");
        // recreate is only available on an ActivityController, so a controlled copy is built from
        // the intent the real link produced.
        ActivityController<RegisterActivityKt> page =
                Robolectric.buildActivity(RegisterActivityKt.class, registerPage().getIntent()).setup().visible();
        AppRun.settle();
        page.get().findViewById(R.id.ivCountryDownArrow).performClick();
        AppRun.settle();
        // Recreating with the picker open passes if the new instance still inflates its register
        // button.
        page.recreate();
        AppRun.settle();
        assertNotNull(page.get().findViewById(R.id.registerationBtn));
    }

    @Test
    public void anEmailWithALongTopLevelDomainIsAccepted() {
        Activity page = registerPage();
        // A top-level domain longer than the usual two or three letters must still pass the page's
        // e-mail check and reach the server.
        String email = "cy.ray." + System.nanoTime() + "@example.online";
        fill(page, "Cy", "Ray", email, "secret-66");
        page.findViewById(R.id.registerationBtn).performClick();

        assertTrue(AppRun.waitFor(() -> UserSession.getCurrentUser() != null, 8000));
        assertEquals(email, UserSession.getCurrentUser().email);
        assertTrue(AppRun.waitFor(page::isFinishing, 4000));
    }

    @Test
    public void aTakenEmailIsRefused() {
        Activity page = registerPage();
        // Accounts.EMAIL already has an account on the backends, so the server answers with the
        // taken-e-mail message.
        fill(page, "Ann", "Lee", Accounts.EMAIL, "another-pass");
        page.findViewById(R.id.registerationBtn).performClick();
        assertTrue(AppRun.waitFor(() -> "Email has already been taken".equals(AppRun.latestToast()), 5000));
        assertNull(UserSession.getCurrentUser());
        assertTrue(!page.isFinishing());
    }

    @Test
    public void aMissingFieldIsRefusedBeforeAnyRequest() {
        StoreSettings.flag("needPhoneNumberForRegistration", "true");
        Activity page = registerPage();
        String email = "no.last." + System.nanoTime() + "@example.com";
        // The last name is empty while the phone is also required; the toast below shows that the
        // last name is reported first.
        fill(page, "Di", "", email, "secret-88");
        page.findViewById(R.id.registerationBtn).performClick();
        AppRun.settle();
        assertEquals("Please enter your last name", AppRun.latestToast());

        Accounts.type(page, R.id.etRegisterLastName, "Fox");
        page.findViewById(R.id.registerationBtn).performClick();
        AppRun.settle();
        // With the last name filled in, the next missing field is reported, so the checks stop at
        // the first failure in field order.
        assertEquals("Please enter your phone number", AppRun.latestToast());
        // The condition is never true, so this waits the whole second, giving any request that
        // slipped through time to sign a user in before the null check.
        AppRun.waitFor(() -> false, 1000);
        assertNull(UserSession.getCurrentUser());
    }
}
