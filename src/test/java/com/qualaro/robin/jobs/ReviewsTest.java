/*
 * Opens a product page through ProductDetailsTest's helpers, then follows the rating count to the
 * reviews list or the write button to the review form. Each next activity is started from the
 * intent captured with ProductDetailsTest.next. The first test pages through the list, opens a
 * review's picture popup and casts a helpful vote. The second posts an empty form and is refused,
 * then fills it in, adds a camera photo through a faked activity result, posts it and finds it
 * again in the list. The picture flag that the second test turns on is restored after every test.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.ViewIds;
import com.qualaro.robin.kotlin.ui.productreview.activity.ProductReviewActivityKt;
import com.qualaro.robin.kotlin.ui.reviewlist.activity.ReviewActivityKt;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A product's reviews, read page by page with their pictures and voted on, and a new one written. */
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

    /** The reviews of the Classic Tee, opened from the rating on its page. */
    private static Activity openReviews(Activity page) {
        // Waits up to 4 s for the rating count to be shown before clicking it.
        AppRun.waitFor(() -> page.findViewById(R.id.rating_count).isShown(), 4000);
        page.findViewById(R.id.rating_count).performClick();
        // Under Robolectric the click only records the started intent, so the test checks its
        // target and launches it itself.
        Intent next = ProductDetailsTest.next();
        assertEquals(ReviewActivityKt.class.getName(), next.getComponent().getClassName());
        Activity reviews = AppRun.start(next);
        RecyclerView list = reviews.findViewById(ViewIds.rvReviewList);
        // Waits until the adapter holds at least one review, so callers can count and scroll
        // straight away.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() > 0, 4000);
        return reviews;
    }

    /**
     * Depth-first search of the view tree for the first view with the id. With shown true, a
     * matching view that is not shown is skipped and the search carries on into its children.
     * Returns null when nothing matches.
     */
    private static View withId(View view, int id, boolean shown) {
        if (view.getId() == id && (!shown || view.isShown())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withId(((ViewGroup) view).getChildAt(i), id, shown);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void readReviewsPageByPageWithTheirPicturesAndVoteOne() {
        Activity page = ProductDetailsTest.open(ProductDetailsTest.home(), "1001", "Classic Tee");
        Activity reviews = openReviews(page);
        // visibleTexts returns a list, so its toString wraps the single count text "(7)" in square
        // brackets.
        assertEquals("[(7)]", AppRun.visibleTexts(page.findViewById(R.id.rating_count)).toString());
        RecyclerView list = reviews.findViewById(ViewIds.rvReviewList);
        // The first page holds 5 of the 7 reviews, so 7 - 5 = 2 are expected from the second page.
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(AppRun.visibleTexts(reviews).contains("Based on 7 ratings"));

        // the second page comes at the end of the first
        list.scrollBy(0, 10000);
        // Scrolling 10000 px reaches the end of the first page, which loads the rest; the count
        // must reach 7.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 7, 4000);
        assertEquals(7, list.getAdapter().getItemCount());

        // a review's pictures open full screen
        list.scrollBy(0, -20000);
        // Scrolling back 20000 px is more than the list's height, so the first rows are on screen
        // again.
        AppRun.settle();
        // shown true skips picture strips that are bound but not visible.
        View picture = withId(list, R.id.review_media, true);
        assertNotNull(picture);
        ((ViewGroup) picture).getChildAt(0).performClick();
        AppRun.settle();
        // Tapping the first thumbnail opens a dialog whose pager shows the pictures full screen.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertNotNull(popup.findViewById(R.id.viewPager));
        popup.dismiss();

        // a helpful vote counts once
        assertTrue(AppRun.tap(reviews, "▲ 3"));
        // The count goes from 3 to 4 after one tap, so one vote adds exactly one.
        AppRun.waitFor(() -> AppRun.visibleTexts(reviews).contains("▲ 4"), 4000);
        assertEquals("Thanks for your vote", AppRun.latestToast());
        assertTrue(AppRun.visibleTexts(reviews).contains("▲ 4"));
    }

    @Test
    public void writeAReviewWithAPhotoAfterAnEmptyOneIsRefused() {
        // Turns on pictures in reviews, which puts the photo list on the form.
        StoreSettings.flag("writeReviewImageEnabled", "true");
        Activity page = ProductDetailsTest.open(ProductDetailsTest.home(), "1005", "Zip Hoodie");
        page.findViewById(R.id.write_review_button).performClick();
        Intent next = ProductDetailsTest.next();
        assertEquals(ProductReviewActivityKt.class.getName(), next.getComponent().getClassName());
        Activity form = AppRun.start(next);

        // nothing filled in
        form.findViewById(ViewIds.postButton).performClick();
        AppRun.settle();
        // The empty post is refused with a dialog, not a toast, so its text is read from the
        // dialog's window.
        assertTrue(AppRun.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Fields cannot be empty"));
        ShadowDialog.getLatestDialog().dismiss();

        ((RatingBar) form.findViewById(ViewIds.ratingBar)).setRating(4f);
        ((EditText) form.findViewById(ViewIds.nameEditText)).setText("Bea Q.");
        ((EditText) form.findViewById(ViewIds.emailEditText)).setText("bea@example.com");
        ((EditText) form.findViewById(ViewIds.titleEditText)).setText("Cosy zip");
        ((EditText) form.findViewById(ViewIds.descriptionEditText)).setText("Zip runs smoothly, warm lining.");

        // a photo from the camera
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        RecyclerView photos = form.findViewById(ViewIds.imagesRecyclerView);
        // Permissions were granted just above so that the first tile of the photo list opens the
        // chooser dialog.
        photos.getChildAt(0).performClick();
        AppRun.settle();
        assertTrue(AppRun.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Take Photo"));
        // The camera intent is captured rather than run, and its action must be the image-capture
        // one.
        Intent camera = ProductDetailsTest.next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Fakes the camera's reply: a 40 by 30 bitmap under the "data" extra, delivered to the
        // form for the captured intent.
        Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, shot);
        AppRun.settle();
        // Two items: the tile clicked at position 0 plus the new photo.
        assertEquals(2, photos.getAdapter().getItemCount());

        form.findViewById(ViewIds.postButton).performClick();
        // Posting answers after a round trip, so the toast is polled for up to 4 s before being
        // asserted.
        AppRun.waitFor(() -> "Thanks for your review".equals(AppRun.latestToast()), 4000);
        assertEquals("Thanks for your review", AppRun.latestToast());

        // it is among the product's reviews now, with its photo
        Activity reviews = openReviews(ProductDetailsTest.open(ProductDetailsTest.home(), "1005", "Zip Hoodie"));
        // The texts are passed as the failure message so a missing title shows what was on screen.
        List<String> texts = AppRun.visibleTexts(reviews);
        assertTrue(texts.toString(), texts.contains("Cosy zip"));
        // A visible picture strip in the list shows the photo was posted with the review.
        assertNotNull(withId(reviews.findViewById(ViewIds.rvReviewList), R.id.review_media, true));
    }
}
