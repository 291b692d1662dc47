/*
 * Drives a configured page through Robolectric in two ways: from a drawer link on the launched
 * home page, and by starting DynamicActivity directly with a handle. Taps are checked through
 * next(), which reads the intent a tap queued on the shadow application; the captured intent is
 * then started by hand to get the page itself. page() builds the same intent the drawer link is
 * checked to carry, so the empty-page test skips the drawer. Backends start once for the whole
 * class.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.DynamicActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * A configured page opened by its handle (here from the drawer's links): its title, toolbar
 * buttons and widgets with the stand-in's data; a handle the store lacks opens an empty page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DynamicPageTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    /**
     * Removes and returns the oldest intent queued on the shadow application, so successive calls
     * see successive starts; null when none is left.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The handle travels as the "page" string extra, the same extra the drawer link's intent is
     * asserted to hold below.
     */
    static Activity page(String handle) {
        return AppRun.start(new Intent(RuntimeEnvironment.getApplication(), DynamicActivity.class).putExtra("page", handle));
    }

    @Test
    public void aPageOpenedByItsHandleShowsItsWidgets() {
        // Waits up to 3000 ms for whatever follows the launch screen; the next assertion fails the
        // test unless that is the home page.
        Activity home = AppRun.follow(AppRun.launch(), 3000);
        assertEquals(HomeActivity.class, home.getClass());
        View drawer = home.findViewById(R.id.drawer_linearlayout);
        ((DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(drawer, false);
        // Opening without animation lets the tap be retried at once; waitFor keeps retrying for up
        // to 3000 ms, and on failure the message lists the drawer's visible texts.
        assertTrue(AppRun.visibleTexts(drawer).toString(), AppRun.waitFor(() -> AppRun.tap(drawer, "New arrivals"), 3000));
        Intent opened = next();
        assertEquals("new-arrivals", opened.getStringExtra("page"));
        // next() only reads the intent from the queue and nothing launches it, so the page is
        // started here.
        Activity page = AppRun.start(opened);
        assertEquals(DynamicActivity.class, page.getClass());

        // The result is ignored on purpose, because the loop below names whichever text is still
        // missing.
        AppRun.waitFor(() -> AppRun.visibleTexts(page).contains("Pocket Tee"), 3000);
        List<String> texts = AppRun.visibleTexts(page);
        for (String text : new String[]{"New arrivals", "Just in", "Pocket Tee", "Baseball Cap", "More to see", "All hoodies"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        assertTrue(page.findViewById(R.id.cartButtonLayout).isShown());
        assertTrue(page.findViewById(R.id.searchButton).isShown());

        // The tap must land on a product row, which queues a details intent carrying the product
        // id as a string.
        assertTrue(AppRun.tap(page, "Pocket Tee"));
        Intent product = next();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("1003", product.getStringExtra("productID"));
    }

    @Test
    public void aHandleTheStoreLacksOpensAnEmptyPage() {
        AppRun.follow(AppRun.launch(), 3000);
        // An unknown handle must still leave a running activity rather than one that finishes at
        // once.
        Activity page = page("no-such-page");
        assertFalse(page.isFinishing());
        View widgets = page.findViewById(R.id.dynamic_fragment);
        assertTrue(AppRun.visibleTexts(widgets).isEmpty());
    }
}
