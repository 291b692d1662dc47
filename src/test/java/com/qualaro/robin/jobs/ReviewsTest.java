package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.ViewIds;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReviewsTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @After
    public void restore() {
        StoreSettings.restore();
    }

    @Test
    public void reviews() throws Exception {
        Activity page = ProductDetailsTest.open(ProductDetailsTest.home(), "1001", "Classic Tee");
        AppRun.waitFor(() -> page.findViewById(R.id.rating_count).isShown(), 3000);
        System.out.println("A1 " + AppRun.visibleTexts(page.findViewById(R.id.rating_layout)));
        page.findViewById(R.id.rating_count).performClick();
        Intent next = ProductDetailsTest.next();
        System.out.println("A2 " + next);
        Activity list = AppRun.start(next);
        AppRun.waitFor(() -> false, 2000);
        System.out.println("A3 " + AppRun.visibleTexts(list));
        RecyclerView rv = list.findViewById(ViewIds.rvReviewList);
        System.out.println("A4 count=" + rv.getAdapter().getItemCount());
        rv.scrollBy(0, 5000);
        AppRun.waitFor(() -> rv.getAdapter().getItemCount() > 5, 3000);
        System.out.println("A5 count=" + rv.getAdapter().getItemCount() + " toast=" + AppRun.latestToast());
        rv.scrollBy(0, -10000);
        AppRun.settle();
        System.out.println("TAP " + AppRun.tap(list, rv.getAdapter().getItemCount() > 0 ? "4" : "x"));
        System.out.println("A6 toast=" + AppRun.latestToast());
        AppRun.screenshot(list, new java.io.File("/tmp/h-j13-rev.png"));
        page.findViewById(R.id.write_review_button).performClick();
        Intent w = ProductDetailsTest.next();
        System.out.println("B1 " + w + " vis=" + page.findViewById(R.id.write_review_button).isShown());
        if (w != null) {
            Activity form = AppRun.start(w);
            System.out.println("B2 " + AppRun.visibleTexts(form));
            AppRun.screenshot(form, new java.io.File("/tmp/h-j13-form.png"));
        }
    }
}
