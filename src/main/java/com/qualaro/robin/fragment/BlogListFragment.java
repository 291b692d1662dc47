/*
 * Shows a blog's articles in a list and opens one of them as an HTML page. Once the view exists,
 * bindViews reads the blog id and article CSS from the add-on config, wires item clicks and calls
 * loadFromIntent. loadFromIntent picks an endpoint from the host activity's intent extras or from
 * the blogHandle given to newInstance. fetchArticles parses the response into the articles list
 * behind the adapter, while openArticle fetches by handle and starts HTMLActivity with the first
 * result wrapped by buildHtml. A single progressDialog field is shown by showProgress and closed
 * by dismissProgress from each network callback.
 */
package com.qualaro.robin.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.qualaro.robin.R;
import com.qualaro.robin.activity.HTMLActivity;
import com.qualaro.robin.adapters.ArticleAdapter;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.widget.other.MessageDialog;

import app.shared.model.Article;
import app.core.model.AppConfig;
import app.core.model.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogListFragment extends Fragment {

    private ListView listView;
    private List<Article> articles;
    private ArticleAdapter adapter;
    /**
     * Captured once in onCreate and used later by the network callbacks, the click handler and
     * showProgress, together with context below.
     */
    Activity activity;
    Context context;
    /**
     * Only the latest dialog created by showProgress is kept here, and dismissProgress acts on
     * that one alone.
     */
    private AlertDialog progressDialog;
    /**
     * Filled from the add-on config in bindViews; with no blog entry it stays empty and the
     * default endpoint ends in blogId= with no value.
     */
    private String blogId = "";
    /**
     * An empty value makes buildHtml install its default style block on first use.
     */
    private String customCss = "";
    /**
     * Set by newInstance and read back from the arguments in onCreate; it is null when the
     * arguments carry no blog_handle.
     */
    String blogHandle;

    /**
     * Fetches articles from endPoint and opens only the first one in HTMLActivity; isFinish true
     * also finishes the host activity, as loadFromIntent asks for, while list clicks pass false.
     * It never shows the progress dialog itself but dismisses it on every outcome.
     */
    private void openArticle(String endPoint, Boolean isFinish) {
        ApiClient.get(endPoint, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject res) {
                try {
                    List<Article> articleOut = new ArrayList<>();
                    // Every entry needs all six string fields; a missing one throws JSONException,
                    // the catch takes over and nothing opens.
                    JSONArray lst = res.getJSONArray("articles");
                    for (int i = 0; i < lst.length(); i++) {
                        JSONObject elem = lst.getJSONObject(i);
                        String id = elem.getString("id");
                        String title = elem.getString("title");
                        String createdAt = elem.getString("created_at");
                        String bionyHtml = elem.getString("body_html");
                        String author = elem.getString("author");
                        String handle = elem.getString("handle");
                        // Entries with an image use the constructor that also takes the image
                        // source and size, so image must hold src, width and height.
                        if (lst.getJSONObject(i).has("image")) {
                            JSONObject image = lst.getJSONObject(i).getJSONObject("image");
                            String imageLink = image.getString("src");
                            int width = image.getInt("width");
                            int height = image.getInt("height");
                            articleOut.add(new Article(id, title, createdAt, bionyHtml, blogId, author, imageLink, width, height, handle));
                        } else {
                            articleOut.add(new Article(id, title, createdAt, bionyHtml, blogId, author, handle));
                        }
                    }

                    // An empty articles array opens nothing and only closes the progress dialog.
                    if (articleOut.size() > 0) {
                        Intent intent = new Intent(BlogListFragment.this.activity, HTMLActivity.class);
                        intent.putExtra("html", buildHtml(articleOut.get(0).getBody_html()));
                        intent.putExtra("title", articleOut.get(0).getTitle());
                        startActivity(intent);
                        if (isFinish) {
                            activity.finish();
                        }
                    }
                    dismissProgress();
                } catch (Exception ex) {
                    dismissProgress();
                    MyApplicationKt.reportException(ex, false);
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                // A failed request just closes the dialog, with no message shown.
                dismissProgress();
            }
        });
    }


    // Opens the article named in the launching intent, then loads the article list
    // for whichever blog endpoint was resolved.
    private void loadFromIntent() {
        // Stays empty only if getIntent throws before the next assignment, which is the one case
        // where finally fetches nothing.
        String endpoint = "";
        try {
            Intent intent = activity.getIntent();
            endpoint = AppConfig.BASE_API_URL + "/fetch_shopify_article?appid=" + AppConfig.APP_ID + "&blogId=" + blogId;
            if (intent != null) {
                if (intent.getStringExtra("article_handle") != null) {
                    if (intent.getStringExtra("article_handle").length() > 0) {
                        String blogHandle = "";
                        if (intent.hasExtra("blog")) {
                            blogHandle = intent.getStringExtra("blog");
                        }
                        openArticle(AppConfig.BASE_API_URL + "/fetch_shopify_article?appid=" + AppConfig.APP_ID + "&handle=" + intent.getStringExtra("article_handle") + "&blog_handle=" + blogHandle, true);
                    }
                    // This return still runs the finally block, so the blogId list is fetched
                    // behind the opened article; an empty handle skips the article and only that
                    // list is fetched.
                    return;
                } else {
                    if (intent.getStringExtra("blog_handle") != null) {
                        if (intent.getStringExtra("blog_handle").length() > 0) {
                            endpoint = AppConfig.BASE_API_URL + "/fetch_shopify_article?appid=" + AppConfig.APP_ID + "&blog_handle=" + intent.getStringExtra("blog_handle");
                        }
                        // Finally then fetches the blog_handle endpoint, or the blogId one if the
                        // extra was an empty string.
                        return;
                    } else {
                        // A null blogHandle throws here; the catch reports it and finally falls
                        // back to the blogId endpoint.
                        if (!this.blogHandle.isEmpty()) {
                            endpoint = AppConfig.BASE_API_URL + "/fetch_shopify_article?appid=" + AppConfig.APP_ID + "&blog_handle=" + this.blogHandle;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        } finally {
            // Reached after every path above, including both returns and a caught exception.
            if (endpoint.length() > 0) {
                fetchArticles(endpoint);
            }
        }
    }

    /**
     * Appends parsed entries to whatever articles holds and shows them through a new
     * ArticleAdapter; only bindViews starts a fresh list.
     */
    private void fetchArticles(String endpoint) {
        showProgress();
        ApiClient.get(endpoint, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject res) {
                // The dialog closes before parsing, so a parse failure leaves no dialog on screen.
                dismissProgress();
                try {
                    JSONArray lst = res.getJSONArray("articles");
                    // A missing field stops the loop; entries added before it remain in articles,
                    // but the adapter is not set, so none of them show.
                    for (int i = 0; i < lst.length(); i++) {
                        JSONObject elem = lst.getJSONObject(i);
                        String id = elem.getString("id");
                        String title = elem.getString("title");
                        String createdAt = elem.getString("created_at");
                        String bionyHtml = elem.getString("body_html");
                        String author = elem.getString("author");
                        String handle = elem.getString("handle");
                        if (lst.getJSONObject(i).has("image")) {
                            JSONObject image = lst.getJSONObject(i).getJSONObject("image");
                            String imageLink = image.getString("src");
                            int width = image.getInt("width");
                            int height = image.getInt("height");
                            articles.add(new Article(id, title, createdAt, bionyHtml, blogId, author, imageLink, width, height, handle));
                        } else if (!lst.getJSONObject(i).has("image")) {
                            articles.add(new Article(id, title, createdAt, bionyHtml, blogId, author, handle));
                        }
                    }
                    // The adapter is built only after the whole array parsed without an exception.
                    adapter = new ArticleAdapter(activity, articles);
                    listView.setAdapter(adapter);
                    adapter.updateArticles(articles);
                } catch (Exception ex) {
                    MyApplicationKt.reportException(ex, false);
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                dismissProgress();
                // A page already left shows no message.
                if (!isAdded()) return;
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.show(activity, getResources().getString(R.string.title_message_text), getResources().getString(R.string.blog_error_message));
                messageDialog.setCallback(new MessageDialog.AlertDialogCallback() {
                    @Override
                    public void onPositive() {
                        // Confirming the error message closes the host activity; the negative
                        // choice leaves the empty list in place.
                        activity.finish();
                    }

                    @Override
                    public void onNegative() {
                    }
                });
            }
        });
    }

    private String buildHtml(String body) {
        // An empty customCss is replaced once by this default and kept in the field for later
        // calls.
        if (customCss.length() == 0) {
            customCss = "<style>div,img,iframe,ul,li,p,body,table{max-width:100% !important; font-size:15px;} div{margin-bottom: 20px; padding-left: 20px; padding-right: 20px;}p{margin-bottom:20px; padding:0px;}div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}div > div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}</style>";
        }
        return ("<!doctype html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />" + customCss + "</head><body>" + body + "</body></html>")
                .replaceAll("\"//cdn.shopify", "\"https://cdn.shopify")
                .replaceAll("src=\"//", "src=\"https://");
    }

    /**
     * Does nothing when no dialog exists or it is already hidden; an exception from dismiss is
     * reported rather than thrown.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
    }

    /**
     * An article with an empty body is not opened; setClickable(false) is called on the list
     * instead.
     */
    private void onArticleClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (articles.get(position).getBody_html().isEmpty()) {
                listView.setClickable(false);
            } else {
                // The blog handle for the request comes from the newInstance argument first, then
                // the intent extra blog_handle, otherwise it stays empty.
                String blogHandle = "";
                Intent intent = activity.getIntent();

                if (this.blogHandle != null && !this.blogHandle.isEmpty()) {
                    blogHandle = this.blogHandle;
                } else if (intent.hasExtra("blog_handle")) {
                    blogHandle = intent.getStringExtra("blog_handle");
                }
                // isFinish false keeps the host activity open behind HTMLActivity.
                openArticle(AppConfig.BASE_API_URL + "/fetch_shopify_article?appid=" + AppConfig.APP_ID + "&handle=" + articles.get(position).getHandle() + "&blog_handle=" + blogHandle, false);
                // Shown after the request is issued; openArticle's callbacks close it through
                // dismissProgress.
                showProgress();
            }
        } catch (Exception e) {
            // Errors here, such as a position past the end of articles, are only printed and not
            // reported.
            e.printStackTrace();
        }

    }

    public static BlogListFragment newInstance(String blogHandle) {
        BlogListFragment f = new BlogListFragment();
        // Kept in the arguments too, which onCreate reads back when the system recreates it.
        f.blogHandle = blogHandle;
        Bundle arguments = new Bundle();
        arguments.putString("blog_handle", blogHandle);
        f.setArguments(arguments);
        return f;
    }

    /**
     * Builds a non-cancelable dialog from template_progress_popup with the context captured in
     * onCreate and stores it in progressDialog, replacing any earlier reference.
     */
    private void showProgress() {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.template_progress_popup, null, false);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            dialogBuilder.setView(layout);
            dialogBuilder.setCancelable(false);

            progressDialog = dialogBuilder.create();
            progressDialog.show();
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
    }

    /**
     * Must run after onCreate, since loadFromIntent, the click handler and showProgress use
     * activity and context; each call starts a fresh articles list.
     */
    public void bindViews(View v) {
        listView = v.findViewById(R.id.blog_listview);
        articles = new ArrayList<>();

        try {
            JSONObject addOnConfig = FeatureFlags.addonConfigJson;
            // Without a blog entry, blogId and customCss keep their empty defaults. getString
            // throws on an absent key, so a missing custom_article_css leaves customCss empty
            // after blogId was set, and buildHtml then uses its default.
            if (addOnConfig.has("blog")) {
                JSONObject blogConfig = addOnConfig.getJSONObject("blog");
                blogId = blogConfig.getString("blog_id");
                customCss = blogConfig.getString("custom_article_css");
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
        listView.setOnItemClickListener((adapterView, view, i, l) -> onArticleClick(adapterView, view, i, l));
        loadFromIntent();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here and not refreshed, so later callbacks use the activity and context present
        // at creation.
        activity = getActivity();
        context = getContext();
        if (getArguments() != null)
            blogHandle = getArguments().getString("blog_handle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView =
                inflater.inflate(R.layout.fragment_blog_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews needs the inflated list view, so it runs only once the view exists.
        bindViews(view);
    }
}
