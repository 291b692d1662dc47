/*
 * Exercises the blog from a launched app: the menu opens the blog list, an article opens in
 * HTMLActivity, and ACTION_VIEW links handed to the splash screen lead either to an article or to
 * the blog list. An article's body is checked through the HTML last loaded into its WebView, read
 * by shownHtml through Robolectric's ShadowWebView, since it is not a view text. A link to a
 * missing blog has to end on an error dialog whose positive button closes the list.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.BlogListActivity;
import com.qualaro.robin.activity.HTMLActivity;
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import app.core.model.AppConfig;

/** The store's blog lists its articles, and an article opens in the HTML screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BlogTest {

    @BeforeClass
    public static void backends() throws Exception {
        // Backends start once for the class; the article titles and bodies asserted below come
        // from them.
        AppRun.startBackends();
    }

    /** The article the HTML screen shows: its loaded page. */
    static String shownHtml(Activity article) {
        // If the WebView was never given data through loadDataWithBaseURL, the recorded last load
        // is null and reading its data fails.
        ShadowWebView web = Shadow.extract(article.findViewById(R.id.webview));
        return web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theBlogListsItsArticlesAndOneOpens() {
        // The launch screen is followed to home before the menu entry is found by its text.
        Activity home = AppRun.follow(AppRun.launch(), 4000);
        assertTrue(AppRun.tapInMenu(home, "Blog"));
        Activity blog = AppRun.follow(home, 2000);
        assertEquals(BlogListActivity.class, blog.getClass());
        // Titles arrive after the list opens, so the list is polled until the first one shows.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(blog).contains("Caring for wool"), 5000));
        assertTrue(AppRun.visibleTexts(blog).contains("The summer lookbook"));

        assertTrue(AppRun.tap(blog, "Caring for wool"));
        Activity article = AppRun.follow(blog, 3000);
        assertEquals(HTMLActivity.class, article.getClass());
        List<String> texts = AppRun.visibleTexts(article);
        // The text list is the failure message, so a mismatch shows what the screen did show; the
        // title is a view text, the body only in the HTML.
        assertTrue(texts.toString(), texts.contains("Caring for wool"));
        assertTrue(shownHtml(article).contains("Wash cold, dry flat"));
    }

    @Test
    public void anArticleLinkOpensTheArticleItself() {
        // The app is launched once first; the link then starts the splash screen a second time.
        AppRun.follow(AppRun.launch(), 4000);
        // The link is sent to the splash screen explicitly; the store URL followed by /blogs/news/
        // and a handle leads to that article.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.STORE_URL + "/blogs/news/summer-lookbook"))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivityKt.class);
        Activity article = AppRun.follow(AppRun.start(link), 4000);
        assertEquals(HTMLActivity.class, article.getClass());
        assertTrue(shownHtml(article).contains("Light tees, a canvas tote"));
    }

    @Test
    public void aBlogThatIsGoneSaysSoAndCloses() {
        AppRun.follow(AppRun.launch(), 4000);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.STORE_URL + "/blogs/gone"))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivityKt.class);
        Activity blog = AppRun.follow(AppRun.start(link), 4000);
        assertEquals(BlogListActivity.class, blog.getClass());
        // The error comes after the list opens, so the latest dialog is polled until it is an
        // AlertDialog with a positive button; its message must be blog_error_message and pressing
        // the button finishes the list.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null, 5000));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(blog.getString(R.string.blog_error_message),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(blog.isFinishing());
    }
}
