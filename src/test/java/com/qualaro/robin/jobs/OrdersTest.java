/*
 * Tests the order history and reordering under Robolectric. The orders helper logs in, opens My
 * Orders from the account page and waits until order #1001 is listed. reOrder opens one order's
 * reorder page and waits for its item rows. Tests then press the add-to-cart button and read the
 * cart back through CartHelper. The @After step logs out after each test.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.MyOrdersActivity;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.ui.myorders.activity.MyOrdersActivityKt;
import com.qualaro.robin.kotlin.ui.reorderproduct.activity.ReOrderActivityKt;
import com.qualaro.robin.storage.CartHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import app.core.model.UserSession;
import app.data.model.Product;

/**
 * The account page's "My Orders" lists the customer's orders with number, status, date and
 * total; an order's items can be put in the cart again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrdersTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @After
    public void logOut() {
        UserSession.logoutUser();
    }

    /**
     * Waits for #1001 because the list fills in after the screen opens. The helper returns once
     * that order's row is visible.
     */
    private static Activity orders() {
        Activity home = Accounts.logIn(Accounts.EMAIL, Accounts.PASSWORD);
        assertTrue(AppRun.tap(home, "My Orders"));
        Activity list = AppRun.follow(home, 1500);
        assertEquals(MyOrdersActivity.class, list.getClass());
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(list).contains("#1001"), 5000));
        return list;
    }

    /**
     * Taps the row with the given order number and checks that the reorder page opened. It then
     * waits up to 5000 ms for the list to have at least one row, so callers can read or tick
     * items.
     */
    private static Activity reOrder(Activity orders, String number) {
        assertTrue(AppRun.tap(orders, number));
        Activity page = AppRun.follow(orders, 1500);
        assertEquals(ReOrderActivityKt.class, page.getClass());
        assertTrue(AppRun.waitFor(() -> ((RecyclerView) page.findViewById(R.id.reorder_list)).getChildCount() > 0, 5000));
        return page;
    }

    @Test
    public void theOrdersAreListedAndOnesItemsGoBackInTheCart() {
        Activity list = orders();
        List<String> texts = AppRun.visibleTexts(list);
        // Each order row shows its number, status, date and total, and both orders must appear.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("#1002", "Shipped", "2024-05-25", "49.00",
                "#1001", "Delivered", "2024-03-10", "56.00")));

        Activity page = reOrder(list, "#1001");
        // These are the two line items of order #1001, each as product name and variant.
        assertTrue(AppRun.visibleTexts(page).containsAll(Arrays.asList("Classic Tee - Black / M", "Wool Beanie - Red")));
        page.findViewById(R.id.addtocart_button).performClick();

        assertEquals(CartActivity.class, AppRun.follow(page, 1500).getClass());
        // Reads the cart with an empty second argument. It should hold two products, one for each
        // line of the order.
        List<Product> cart = CartHelper.getCartProducts(MyApplicationKt.Companion.getInstance().getRobinSettings(), "");
        assertEquals(2, cart.size());
        // The item with option 2002 is the one with quantity 2. The order of the two entries is
        // not fixed, so the index is chosen by checking the first entry: 0 if it matches,
        // otherwise 1.
        assertEquals(Integer.valueOf(2), cart.get(cart.get(0).optionString.equals("2002") ? 0 : 1).quantity);
    }

    @Test
    public void itemsAlreadyInTheCartStayThereWhenOrderedAgain() {
        Activity list = orders();
        // Reorders #1001 twice. Each round waits for the cart page before the next one starts.
        for (int time = 0; time < 2; time++) {
            Activity page = reOrder(list, "#1001");
            page.findViewById(R.id.addtocart_button).performClick();
            assertEquals(CartActivity.class, AppRun.follow(page, 1500).getClass());
        }
        List<Product> cart = CartHelper.getCartProducts(MyApplicationKt.Companion.getInstance().getRobinSettings(), "");
        // There are still only two entries after two reorders, and the 2002 item still has
        // quantity 2, the same as after a single reorder.
        assertEquals(2, cart.size());
        assertEquals(Integer.valueOf(2), cart.get(cart.get(0).optionString.equals("2002") ? 0 : 1).quantity);
    }

    @Test
    public void theDrawersAccountScreenListsThemInItsOwnOrdersScreen() {
        Activity home = Accounts.logIn(Accounts.EMAIL, Accounts.PASSWORD);
        ((DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(home.findViewById(R.id.drawer_linearlayout), false);
        assertTrue(AppRun.waitFor(() -> AppRun.tap(home, "My account"), 5000));
        Activity account = AppRun.follow(home, 1500);
        assertTrue(AppRun.tap(account, "My Orders"));
        Activity list = AppRun.follow(account, 1500);

        // From the drawer's account screen, the orders list is a different activity class than
        // from the account tab.
        assertEquals(MyOrdersActivityKt.class, list.getClass());
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(list).containsAll(Arrays.asList("#1002", "Shipped", "#1001", "Delivered")), 5000));
    }

    @Test
    public void withNothingTickedNothingGoesInTheCart() {
        Activity page = reOrder(orders(), "#1002");
        RecyclerView lines = page.findViewById(R.id.reorder_list);
        // The first row's box starts ticked, and the click below unticks it. After that the test
        // expects nothing to be selected.
        CheckBox tick = lines.getChildAt(0).findViewById(R.id.item_check);
        assertTrue(tick.isChecked());
        tick.performClick();
        page.findViewById(R.id.addtocart_button).performClick();
        AppRun.settle();

        // The toast text is compared exactly as the app produces it.
        assertEquals("Please select atleast one product", AppRun.latestToast());
        assertTrue(CartHelper.getCartProducts(MyApplicationKt.Companion.getInstance().getRobinSettings(), "").isEmpty());
        // The page stays on its list instead of moving to the cart.
        assertEquals(View.VISIBLE, page.findViewById(R.id.reorder_list).getVisibility());
    }
}
