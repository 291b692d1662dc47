/*
 * Drives the address screens through Robolectric against backends started once for the class. A
 * user registers or logs in, opens the address form or list, fills and saves it, and the
 * assertions check both the screen and the shared state in UserSession and AppState. The helpers
 * chain together: openForm clicks a button and follows to NewAddressActivity, save fills the typed
 * fields and dismisses the confirmation dialog, and checkoutList and openFormHost open the list
 * from its two entry points. After each test logOut clears the session, the app state and the
 * static NewAddressActivity.editingAddress, so no test starts with another test's user, order or
 * half-edited address.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.MyAddressActivity;
import com.qualaro.robin.activity.NewAddressActivity;
import com.qualaro.robin.activity.OrderSummaryActivity;
import com.qualaro.robin.kotlin.ui.myaddress.activity.MyAddressActivityKt;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.model.UserSession;
import model.AppState;

/**
 * The customer's addresses: added from the account page (the form's required fields are
 * checked), chosen for the order at checkout, edited and deleted there; the default address follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddressesTest {

    /**
     * Full text of one row in the logged-in account's address list; tests tap the row by this
     * text, and the chosen order's address1 then holds only the street part, "80 Queen Street
     * West".
     */
    private static final String QUEEN_STREET = "80 Queen Street West, Toronto, Ontario, M5H 2N2, Canada";

    @BeforeClass
    public static void backends() throws Exception {
        // Runs once before any test in the class, so every test shares the same running backends.
        AppRun.startBackends();
    }

    @After
    public void logOut() {
        // All three resets are needed: editingAddress is a static field, so clearing it keeps the
        // address one test was editing out of the next test's form.
        UserSession.logoutUser();
        AppState.clear();
        NewAddressActivity.editingAddress = null;
    }

    /** The address list as checkout opens it: rows to choose, each with edit and delete. */
    private static Activity checkoutList() {
        // The "source" extra set to "cart" opens the list in its checkout mode, where each row has
        // edit and delete buttons and done_button goes on to the order summary.
        return AppRun.start(new Intent(RuntimeEnvironment.getApplication(), MyAddressActivity.class).putExtra("source", "cart"));
    }

    /**
     * Clicks the given view id on from and returns the activity that follows, failing at once
     * unless it is the address form.
     */
    private static Activity openForm(Activity from, int button) {
        from.findViewById(button).performClick();
        Activity form = AppRun.follow(from, 1500);
        assertEquals(NewAddressActivity.class, form.getClass());
        return form;
    }

    /**
     * Types street, city and postal code plus a fixed phone number, then saves; any other field,
     * such as the first name, keeps what the form was opened with.
     */
    private static void save(Activity form, String street, String city, String zip) {
        Accounts.type(form, R.id.address_edittext, street);
        Accounts.type(form, R.id.city_edittext, city);
        Accounts.type(form, R.id.postal_code_edittext, zip);
        Accounts.type(form, R.id.phone_edittext, "+14155550123");
        form.findViewById(R.id.save_button).performClick();
        // The save is confirmed through a dialog, so the dialog is polled for rather than read
        // right after the click; if it never shows, waitFor returns false and the assertion fails.
        assertTrue(AppRun.waitFor(() -> Accounts.dialogSays("Address updated successfully"), 5000));
        Accounts.pressOk();
    }

    @Test
    public void anAddressAddedFromTheAccountPageIsCheckedThenBecomesTheDefault() {
        // A fresh registration has no address yet, so the first one saved has to become the
        // default.
        Accounts.register("Gus", "Ames");
        Activity form = openForm(Accounts.accountTab(), R.id.addnew_address_layout);
        // The form comes prefilled with the registered first name.
        assertEquals("Gus", Accounts.text(form, R.id.first_name_edittext));
        // Saving with street, city and postal code all empty shows the street prompt first and
        // saves nothing.
        form.findViewById(R.id.save_button).performClick();
        AppRun.settle();
        assertTrue(Accounts.dialogSays("Please enter your address"));
        Accounts.pressOk();

        save(form, "1 First Street", "Austin", "73301");
        // A successful save closes the form and stores the address as the user's default; the
        // account page shows it only once it refreshes, hence the wait.
        assertTrue(form.isFinishing());
        assertEquals("1 First Street", UserSession.getCurrentUser().defaultAddress.getAddress1());
        Activity home = Accounts.accountTab();
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(home).contains("1 First Street"), 3000));
    }

    @Test
    public void oneIsChosenForTheOrder() {
        Accounts.logIn(Accounts.EMAIL, Accounts.PASSWORD);
        Activity list = checkoutList();
        // Done with no row selected shows a prompt and stays on the list.
        list.findViewById(R.id.done_button).performClick();
        AppRun.settle();
        assertTrue(Accounts.dialogSays("Please choose an address"));
        Accounts.pressOk();

        assertTrue(AppRun.tap(list, QUEEN_STREET));
        list.findViewById(R.id.done_button).performClick();
        assertEquals(OrderSummaryActivity.class, AppRun.follow(list, 1500).getClass());
        assertEquals("80 Queen Street West", AppState.getCurrentOrder().getShippingAddress().getAddress1());
    }

    @Test
    public void theOrderSummarysAddressScreenReturnsTheChosenOne() {
        Accounts.logIn(Accounts.EMAIL, Accounts.PASSWORD);
        // The list opened from the order summary uses doneButton and ends with a result instead of
        // starting a screen: RESULT_OK with address_changed true, and the order's shipping address
        // already changed.
        Activity list = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), MyAddressActivityKt.class)
                .putExtra("source", "order_summary"));
        assertTrue(AppRun.tap(list, QUEEN_STREET));
        list.findViewById(R.id.doneButton).performClick();
        AppRun.settle();

        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("address_changed", false));
        assertEquals("80 Queen Street West", AppState.getCurrentOrder().getShippingAddress().getAddress1());
    }

    @Test
    public void editingAndDeletingAtCheckoutKeepTheDefaultRight() {
        // Two addresses: the first, saved from the account page, becomes the default; the second
        // is added from the My Addresses list.
        Accounts.register("Ida", "Cole");
        save(openForm(Accounts.accountTab(), R.id.addnew_address_layout), "1 First Street", "Austin", "73301");
        Activity addresses = openFormHost();
        save(openForm(addresses, R.id.new_address_button), "2 Second Street", "Dallas", "75201");

        Activity list = checkoutList();
        // Rows are address_list's direct children in list order, so child 1 is the second address,
        // the Dallas one.
        ViewGroup rows = list.findViewById(R.id.address_list);
        rows.getChildAt(1).findViewById(R.id.address_edit).performClick();
        Activity form = AppRun.follow(list, 1500);
        assertEquals("Dallas", Accounts.text(form, R.id.city_edittext));
        Accounts.type(form, R.id.city_edittext, "Houston");
        form.findViewById(R.id.save_button).performClick();
        // Editing confirms with a different message from save's, so it is waited for here; the new
        // city must land at index 1 of the session's list.
        assertTrue(AppRun.waitFor(() -> Accounts.dialogSays("Your address has been updated"), 5000));
        assertEquals("Houston", UserSession.getCurrentUser().addressList.get(1).getCity());

        list = checkoutList();
        rows = list.findViewById(R.id.address_list);
        // Deleting row 0, the default, asks for confirmation first; afterwards the one address
        // left, the edited second one, must be the default and keep its Houston city.
        rows.getChildAt(0).findViewById(R.id.address_delete).performClick();
        AppRun.settle();
        assertTrue(Accounts.dialogSays("Do you want to remove this address?"));
        Accounts.pressOk();
        assertTrue(AppRun.waitFor(() -> Accounts.dialogSays("Address deleted"), 5000));
        assertEquals(1, rows.getChildCount());
        assertEquals(1, UserSession.getCurrentUser().addressList.size());
        assertEquals("2 Second Street", UserSession.getCurrentUser().defaultAddress.getAddress1());
        assertEquals("Houston", UserSession.getCurrentUser().defaultAddress.getCity());
    }

    @Test
    public void theChosenAddressStaysChosenWhenARowAboveItIsDeleted() {
        Accounts.register("Jo", "Park");
        save(openForm(Accounts.accountTab(), R.id.addnew_address_layout), "1 First Street", "Austin", "73301");
        save(openForm(openFormHost(), R.id.new_address_button), "2 Second Street", "Dallas", "75201");

        Activity list = checkoutList();
        ViewGroup rows = list.findViewById(R.id.address_list);
        // Row 1 is selected before row 0 above it is deleted; the remaining row then sits at index
        // 0 and must still be checked, so the choice follows the address and not the position.
        rows.getChildAt(1).performClick();
        rows.getChildAt(0).findViewById(R.id.address_delete).performClick();
        AppRun.settle();
        // The first OK confirms the removal; the second dismisses the "Address deleted" dialog
        // before the rows are read.
        Accounts.pressOk();
        assertTrue(AppRun.waitFor(() -> Accounts.dialogSays("Address deleted"), 5000));
        Accounts.pressOk();
        assertEquals(1, rows.getChildCount());
        assertTrue(((RadioButton) rows.getChildAt(0).findViewById(R.id.address_select)).isChecked());

        list.findViewById(R.id.done_button).performClick();
        assertEquals(OrderSummaryActivity.class, AppRun.follow(list, 1500).getClass());
        assertEquals("2 Second Street", AppState.getCurrentOrder().getShippingAddress().getAddress1());
    }

    /** The account page's "My Addresses" list. */
    private static Activity openFormHost() {
        // Opened from the account tab's "My Addresses" entry; this list offers new_address_button
        // rather than the account page's addnew_address_layout.
        Activity home = Accounts.accountTab();
        assertTrue(AppRun.tap(home, "My Addresses"));
        Activity list = AppRun.follow(home, 1500);
        assertEquals(MyAddressActivity.class, list.getClass());
        return list;
    }
}
