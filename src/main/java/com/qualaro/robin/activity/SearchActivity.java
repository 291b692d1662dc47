/*
 * Runs a search screen that fetches suggestions as the user types and shows products, keywords,
 * collections, articles and pages from a single search response, falling back to a locally stored
 * search history when there is nothing to show. Each text change cancels the running
 * SearchSuggestionsTask and starts a new one. That task copies the current result lists in
 * onPreExecute, replaces them from the response in doInBackground and assigns them back to the
 * fields in onPostExecute, which then picks a layout from feature flags and the optional
 * "search_bar" config array. The display methods share the result lists, the adapters and many
 * views, and set item click listeners that read the shared lists by row position. Submitting the
 * query, tapping a history row or a keyword, and the show-more buttons lead to other activities
 * through intents. Keyword alert subscriptions are posted to the API and reloaded through
 * SubscribedKeywordsTask, which fills a separate alerts panel.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.KeywordListAdapter;
import com.qualaro.robin.adapters.KeywordSuggestionAdapter;
import com.qualaro.robin.adapters.SearchHistoryAdapter;
import com.qualaro.robin.adapters.ArticleSearchAdapter;
import com.qualaro.robin.adapters.CollectionSearchAdapter;
import com.qualaro.robin.adapters.PageSearchAdapter;
import com.qualaro.robin.adapters.ProductSearchAdapter;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ProductParser;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.robin.http.HttpJsonClient;
import com.qualaro.robin.kotlin.customWidget.ProgressDialogManager;
import com.qualaro.robin.kotlin.labels.SearchLabels;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;

import app.data.model.PageResult;
import app.data.model.Product;
import app.data.model.CollectionItem;
import app.data.model.ArticleItem;
import app.data.model.KeywordItem;
import app.core.model.AppConfig;
import app.core.model.UserSession;
import app.core.model.FeatureFlags;
import model.ActionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result lists are read and written on the main thread; SearchSuggestionsTask does its network
 * work on its own copies and only assigns the fields in onPostExecute.
 */
public class SearchActivity extends LocalizationActivity {
    /**
     * Latest product suggestions, at most three after the suggestion task trims them; product
     * click handlers index this list by row position, so it has to match the rows the bound
     * adapter shows.
     */
    List<Product> products = new ArrayList<>();
    /**
     * Alerts the signed-in user subscribed to; replaced by a new list on each
     * SubscribedKeywordsTask result and reversed in place before display.
     */
    List<KeywordItem> subscribedKeywords = new ArrayList<>();

    /**
     * Keyword, collection, article and page results from the latest response; the suggestion task
     * reassigns these fields rather than clearing them, so the display methods hand the current
     * list to each adapter's setter before showing it.
     */
    ArrayList<String> keywords = new ArrayList<>();
    ArrayList<CollectionItem> collections = new ArrayList<>();
    ArrayList<ArticleItem> articles = new ArrayList<>();
    ArrayList<PageResult> pageResults = new ArrayList<>();

    /**
     * History rows shown in lstSearches, newest first; set by getRecentSearches, which leaves it
     * non-null, and read by the history click handler and the text watcher.
     */
    List<String> recentSearches;
    SearchHistoryAdapter searchHistoryAdapter;
    ProductSearchAdapter productSearchAdapter;
    KeywordSuggestionAdapter keywordSuggestionAdapter;
    KeywordListAdapter keywordListAdapter;
    CollectionSearchAdapter collectionSearchAdapter;
    ArticleSearchAdapter articleSearchAdapter;
    PageSearchAdapter pageSearchAdapter;
    /**
     * Query text captured in afterTextChanged just before a suggestion task starts; the task
     * copies it in onPreExecute, so later typing cannot change the query that request sends.
     */
    String searchText;
    /**
     * When false, the show-more buttons open the full results screen for the current text; when
     * true, toggleSuggestions swaps the product and keyword lists instead.
     */
    boolean showingSuggestions = false;


    FontEditText input_search_query;
    ImageView mic;
    ListView lstSearches, lstSuggestions, lstKeywords, lstSubscribed, lstCollections, lstArticles, lstPages;
    DatabaseHelper db;
    LinearLayout llCollections, llArticles, llPages, llRecentHeader;
    /**
     * Running suggestion request, kept so each text change can cancel it before starting the next;
     * a cancelled AsyncTask skips onPostExecute, so only the newest request updates the screen.
     */
    private SearchSuggestionsTask mSuggestionsTask;
    LinearLayout llKeywordsHeader, llSuggestedHeader;
    FontTextView tvKeywordText;
    FontTextView tvSuggestedText;
    FontTextView llShowMoreSuggestions, tvShowMoreProduct;
    FontTextView tvShowMoreCollections;
    FontTextView tvCollectionText;
    FontTextView tvSubscribedTitle, tvNoProductFound, tvNoProductFoundDesc;
    CardView cvSuggestions, cvSearchLists, cvKeywords;
    LinearLayoutCompat llNoProductFound;
    ScrollView srollSearchedData;
    LinearLayout llSubscribeView;
    FrameLayout ripple_action_back;
    FontTextView tvRecentSearch;

    /**
     * Starts the system speech recognizer with the free-form language model; request code 1234 has
     * to match the check in onActivityResult. When no activity can handle the intent,
     * startActivityForResult throws and the catch shows a translated voice-not-supported toast
     * instead.
     */
    private void onVoiceSearchClick(View v) {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak the search term(s)...");
            startActivityForResult(intent, 1234);
        } catch (Exception e) {
            StoreUiHelper.showToast(this,StringUtils.fetchTranslation(SearchLabels.INSTANCE.getVoiceUnsupportedKey(),getResources().getString(R.string.device_donot_support_voice_text)));
            e.printStackTrace();
        }
    }

    /**
     * Handles the keyboard's search key by submitting the trimmed box text and returning true to
     * consume the event; any other editor action returns false so default handling still runs.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            performSearch(v.getText().toString().trim());
            return true;
        } else return false;
    }

    /**
     * The toolbar back arrow behaves exactly like the system back key.
     */
    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Opens SearchResultsActivity for the collection at the tapped row of the bottom collections
     * slot; the row index is used directly on collections, so the bound adapter has to hold that
     * same list. Any failure, such as a stale index, is caught and only logged.
     */
    private void onCollectionListClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Intent collectionsListIntent = new Intent(SearchActivity.this, SearchResultsActivity.class);
            collectionsListIntent.putExtra("handle", collections.get(position).getHandle());
            startActivity(collectionsListIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same action as onCollectionListClick, attached when collections fill the keyword card (slot
     * 0 of the search_bar config).
     */
    private void onCollectionKeywordsClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
            intent.putExtra("handle", collections.get(position).getHandle());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same action again, attached when collections fill the suggestion card (slot 1 of the
     * search_bar config).
     */
    private void onCollectionSuggestionsClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
            intent.putExtra("handle", collections.get(position).getHandle());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the tapped article into an ActionItem, with its name, type, the article handle as
     * value and its blog handle, and passes it to NavigationUtils.openDeepLink with an empty final
     * argument; errors are logged.
     */
    private void onArticleClick(AdapterView<?> parent, View v, int position, long id) {
        try {
            ActionItem actionItem = new ActionItem();
            actionItem.setName(articles.get(position).getName());
            actionItem.setType(articles.get(position).getType());
            actionItem.setValue(articles.get(position).getArticle_handle());
            actionItem.setBlog_handle(articles.get(position).getBlog_handle());
            NavigationUtils.openDeepLink(SearchActivity.this, getBaseContext(), actionItem, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same collection action, attached to the standalone collections panel that showCollections
     * draws when there is no search_bar config.
     */
    private void onCollectionPanelClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Intent collectionsListIntent = new Intent(SearchActivity.this, SearchResultsActivity.class);
            collectionsListIntent.putExtra("handle", collections.get(position).getHandle());
            startActivity(collectionsListIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same pattern as onArticleClick for pages: the page URL becomes the ActionItem value and no
     * blog handle is set.
     */
    private void onPageClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            ActionItem actionItem = new ActionItem();
            actionItem.setName(pageResults.get(position).getName());
            actionItem.setType(pageResults.get(position).getType());
            actionItem.setValue(pageResults.get(position).getPage_url());
            NavigationUtils.openDeepLink(SearchActivity.this, getBaseContext(), actionItem, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads history ordered by timestamp, newest first, when the database is available; otherwise
     * the previous list is kept. A null result becomes an empty list, so callers can use size()
     * and get() without checks.
     */
    private List<String> getRecentSearches(){
        if (db.isAvailable()) recentSearches = CartHelper.getRecentSearches(" ORDER BY timestamp DESC", db);
        if (recentSearches == null) recentSearches = new ArrayList<>();
        return recentSearches;
    }
    /**
     * Resizes lstCollections to its rows through the helper and then notifies
     * keywordSuggestionAdapter, whichever adapter is bound; any exception is only logged.
     */
    private void refreshCollectionsList()  {
        try{
            StoreUiHelper.fitListViewToContent(lstCollections);
            keywordSuggestionAdapter.notifyDataSetChanged();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives lstKeywords a one-pixel silver divider, measures its height from its rows and notifies
     * keywordSuggestionAdapter; applySearchBarSection calls it after each adapter swap on
     * lstKeywords so the card's height follows the new rows.
     */
    private void setupKeywordsList() {
        try {
            lstKeywords.setDivider(new ColorDrawable(getResources().getColor(R.color.silver)));
            lstKeywords.setDividerHeight(1);
            StoreUiHelper.measureListViewHeight(lstKeywords);
            keywordSuggestionAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures lstSuggestions to its rows after an adapter swap in applySearchBarSection, then
     * notifies keywordSuggestionAdapter; errors are logged.
     */
    private void fitSuggestionsList() {
        try {
            StoreUiHelper.measureListViewHeight(lstSuggestions);
            keywordSuggestionAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits a query: ignores empty text, saves it to history, opens SearchResultsActivity and
     * logs an analytics event. The title keeps the user's casing while the keyword extra is
     * lower-cased, so "Red Shoes" gives title "Red Shoes" and keyword "red shoes"; the source
     * extra names this activity.
     */
    private void performSearch(String toolbar_title) {
        // Callers trim first, so a box holding only spaces arrives as an empty string and nothing
        // opens or is saved.
        if(toolbar_title.length()>=1){//validating if it contains atleast one character
            //store the query in the local search history
            if (db.isAvailable()) CartHelper.saveSearch(toolbar_title, 1, db);
            Intent resultsActivity = new Intent(SearchActivity.this, SearchResultsActivity.class);
            resultsActivity.putExtra("toolbarTitle", toolbar_title.trim());
            resultsActivity.putExtra("keyword", toolbar_title.trim().toLowerCase());
            resultsActivity.putExtra("source", "SearchActivity");
            startActivity(resultsActivity);

            //Analytics Log
            JSONObject params = new JSONObject();
            try {
                params.put("Name", toolbar_title);
                params.put("App Name", AppConfig.APP_NAME );
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent after the results activity starts, with the title and the app name; if adding a
            // field fails, the event is still sent with whatever fields were added.
            Analytics.trackEvent("Product Search", params, SearchActivity.this);
        }
    }

    /**
     * Fills one display slot of the search_bar config. The index i picks the slot: 0 is the
     * keyword card (lstKeywords), 1 the suggestion card (lstSuggestions), 2 the collections panel
     * (lstCollections), and any higher index draws nothing. The key picks the content (products,
     * keywords or collections), and each branch binds an adapter and a click listener that read
     * the same field. For ["keywords","products","collections"], keywords go in the top card,
     * products in the suggestion card and collections at the bottom.
     */
    private void applySearchBarSection(int i, String key, List<Product> productList) {
        try {
            // Every call hides the history card first, because any drawn slot replaces history on
            // screen.
            cvSearchLists.setVisibility(View.GONE);
            llRecentHeader.setVisibility(View.GONE);
            tvRecentSearch.setVisibility(View.GONE);
            // An unknown key falls through to default and changes nothing beyond the history
            // hiding above.
            switch (key) {
                case "products":
                    //Suggestion list
                    productSearchAdapter.setProducts(products);
                    if (i == 0) {
                        setKeywordsVisible(true);
                        tvKeywordText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getSuggestedTitleKey(), getResources().getString(R.string.suggested_title_text)));
                        // The suggestion task caps products at three, so the button shows only
                        // when at least three came back: 8 server results trimmed to 3 show it, 2
                        // results hide it.
                        if (products.size() >= 3) {
                            llShowMoreSuggestions.setVisibility(View.VISIBLE);
                        } else {
                            llShowMoreSuggestions.setVisibility(View.GONE);
                        }
                        llShowMoreSuggestions.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toggleSuggestions();
                            }
                        });
                        // The header flag is turned on while the adapter is bound and measured and
                        // turned off again right after.
                        productSearchAdapter.setHeaderVisible(true);
                        lstKeywords.setAdapter(productSearchAdapter);
                        setupKeywordsList();
                        productSearchAdapter.setHeaderVisible(false);
                        lstKeywords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                try {
                                    Intent intent = new Intent(SearchActivity.this, ProductDetailsActivity.class);
                                    intent.putExtra("productID", products.get(position).getProductID());
                                    startActivity(intent);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    //full list
                    else if (i == 1) {
                        tvSuggestedText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getSuggestedTitleKey(), getResources().getString(R.string.suggested_title_text)));
                        if (products.size() >= 3) {
                            tvShowMoreProduct.setVisibility(View.VISIBLE);
                        } else {
                            tvShowMoreProduct.setVisibility(View.GONE);
                        }
                        tvShowMoreProduct.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toggleSuggestions();
                            }
                        });
                        // Slot 1 makes the suggestion card and header visible before binding;
                        // unlike slots 0 and 2 it has no branch that hides its card.
                        showSuggestionsSection();
                        lstSuggestions.setAdapter(productSearchAdapter);
                        fitSuggestionsList();
                        lstSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                try {
                                    Intent intent = new Intent(SearchActivity.this, ProductDetailsActivity.class);
                                    intent.putExtra("productID", products.get(position).getProductID());
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    //bottom display
                    else if (i == 2) {
                        setCollectionsVisible(true);
                        tvCollectionText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getSuggestedTitleKey(), getResources().getString(R.string.suggested_title_text)));
                        if (products.size() >= 3) {
                            tvShowMoreCollections.setVisibility(View.VISIBLE);
                        } else {
                            tvShowMoreCollections.setVisibility(View.GONE);
                        }
                        tvShowMoreCollections.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toggleSuggestions();
                            }
                        });
                        setCollectionsVisible(true);
                        // The collections panel is reused for products in this slot, so its click
                        // listener opens product details rather than a collection.
                        lstCollections.setAdapter(productSearchAdapter);
                        refreshCollectionsList();
                        lstCollections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                try {
                                    Intent intent = new Intent(SearchActivity.this, ProductDetailsActivity.class);
                                    intent.putExtra("productID", products.get(position).getProductID());
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    break;
                case "keywords":
                    // Keywords draw only when the response had at least one; an empty list hides
                    // slot 0 or slot 2 and leaves slot 1 as it was.
                    if (keywords.size() > 0) {
                        keywordSuggestionAdapter.setKeywords(keywords);
                        if (i == 0) {
                            setKeywordsVisible(true);
                            tvKeywordText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getKeywordsTitleKey(), getResources().getString(R.string.keyword_title_text)));
                            lstKeywords.setAdapter(keywordSuggestionAdapter);
                            setupKeywordsList();
                            lstKeywords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                    try {
                                        Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
                                        // Keyword rows open the results screen with the keyword as
                                        // both title and search term, without lower-casing it and
                                        // without saving it to history, unlike performSearch.
                                        intent.putExtra("toolbarTitle", keywords.get(position));
                                        intent.putExtra("keyword", keywords.get(position));
                                        startActivity(intent);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }
                        //full list
                        else if (i == 1) {
                            tvSuggestedText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getKeywordsTitleKey(), getResources().getString(R.string.keyword_title_text)));
                            showSuggestionsSection();
                            lstSuggestions.setAdapter(keywordSuggestionAdapter);
                            fitSuggestionsList();
                            lstSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                    try {
                                        Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
                                        intent.putExtra("toolbarTitle", keywords.get(position));
                                        intent.putExtra("keyword", keywords.get(position));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        //bottom display
                        else if (i == 2) {
                            setCollectionsVisible(true);
                            tvCollectionText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getKeywordsTitleKey(), getResources().getString(R.string.keyword_title_text)));
                            setCollectionsVisible(true);
                            lstCollections.setAdapter(keywordSuggestionAdapter);
                            refreshCollectionsList();
                            lstCollections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                    try {
                                        Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
                                        intent.putExtra("toolbarTitle", keywords.get(position));
                                        intent.putExtra("keyword", keywords.get(position));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        if (i == 0) setKeywordsVisible(false);
                        //bottom display
                        else if (i == 2) {
                            setCollectionsVisible(false);
                        }
                    }
                    break;
                case "collections":
                    // Collections follow the same rules as keywords, with each slot attaching its
                    // own collection click handler.
                    if (collections.size() > 0) {
                        collectionSearchAdapter.setCollections(collections);
                        if (i == 0) {
                            //Show keyword header card and list
                            setKeywordsVisible(true);
                            tvKeywordText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getCollectionsTitleKey(), getResources().getString(R.string.collections)));
                            lstKeywords.setAdapter(collectionSearchAdapter);
                            setupKeywordsList();
                            lstKeywords.setOnItemClickListener(
                                    (parent, view, position, id) -> onCollectionKeywordsClick(parent, view, position, id)
                            );
                        }
                        //full list
                        else if (i == 1) {
                            //set text
                            tvSuggestedText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getCollectionsTitleKey(), getResources().getString(R.string.collections)));
                            showSuggestionsSection();
                            lstSuggestions.setAdapter(collectionSearchAdapter);
                            fitSuggestionsList();
                            lstSuggestions.setOnItemClickListener(
                                    (parent, view, position, id) -> onCollectionSuggestionsClick(parent, view, position, id)
                            );
                        }
                        //bottom display
                        else if (i == 2) {
                            setCollectionsVisible(true);
                            tvCollectionText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getCollectionsTitleKey(), getResources().getString(R.string.collections)));
                            setCollectionsVisible(true);
                            lstCollections.setAdapter(collectionSearchAdapter);
                            refreshCollectionsList();
                            lstCollections.setOnItemClickListener(
                                    (parent, view, position, id) -> onCollectionListClick(parent, view, position, id)
                            );
                        }
                    } else {
                        if (i == 0) {
                            setKeywordsVisible(false);
                        }
                        //bottom display
                        else if (i == 2) {
                            setCollectionsVisible(false);
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Walks the search_bar JSON array in order, passing each entry's string and its index as the
     * slot. The array is looked up again on each pass; a non-array value throws JSONException,
     * which is logged and leaves every slot undrawn. Errors inside one slot are caught by
     * applySearchBarSection, so later slots still draw.
     */
    private void addSearchBarSections(List<Product> productList) {
        try {
            for (int i = 0; i < FeatureFlags.addonConfigJson.getJSONArray("search_bar").length(); i++) {
                applySearchBarSection(i, FeatureFlags.addonConfigJson.getJSONArray("search_bar").get(i).toString(), productList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the articles panel, gives the adapter the current articles list and sizes the list to
     * its rows; the click handler reads the same list by position.
     */
    private void showArticles() {
        try
        {
            llArticles.setVisibility(View.VISIBLE);
            lstArticles.setAdapter(articleSearchAdapter);
            articleSearchAdapter.setArticles(articles);
            StoreUiHelper.fitListViewToContent(lstArticles);
            lstArticles.setOnItemClickListener(
                    (parent, view, position, id) -> onArticleClick(parent, view, position, id)
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Same steps as showArticles for page results: panel visible, current list given to the
     * adapter, height fitted, click handler bound.
     */
    private void showPagesList()
    {
        try
        {
            llPages.setVisibility(View.VISIBLE);
            lstPages.setAdapter(pageSearchAdapter);
            pageSearchAdapter.setPages(pageResults);
            StoreUiHelper.fitListViewToContent(lstPages);
            lstPages.setOnItemClickListener(
                    (parent, view, position, id) -> onPageClick(parent, view, position, id)
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setCollectionsVisible(boolean visible) {
        try
        {
            if (visible) {
                llCollections.setVisibility(View.VISIBLE);
            } else {
                llCollections.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the keyword card, its list, its header row and its title as one unit.
     */
    private void setKeywordsVisible(boolean b) {
        try
        {
            if (!b) {
                cvKeywords.setVisibility(View.GONE);
                lstKeywords.setVisibility(View.GONE);
                llKeywordsHeader.setVisibility(View.GONE);
                tvKeywordText.setVisibility(View.GONE);
            } else {
                cvKeywords.setVisibility(View.VISIBLE);
                lstKeywords.setVisibility(View.VISIBLE);
                llKeywordsHeader.setVisibility(View.VISIBLE);
                tvKeywordText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the suggestion card, its header and its title; there is no matching hide method, so
     * other code hides cvSuggestions directly.
     */
    private void showSuggestionsSection() {
        try
        {
            cvSuggestions.setVisibility(View.VISIBLE);
            llSuggestedHeader.setVisibility(View.VISIBLE);
            tvSuggestedText.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the screen to history mode: reloads the list from the database, hides every result
     * panel and shows the history card. The null check skips all of this until onCreate has
     * created the adapter.
     */
    private void showRecentSearches() {
        if(searchHistoryAdapter!=null) {
            recentSearches = getRecentSearches();
            searchHistoryAdapter.setItems(recentSearches);
            // Tapping a row writes it into the search box, which with suggestions enabled also
            // fires the text watcher and a new suggestion request, then submits it like a typed
            // query.
            lstSearches.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    input_search_query.setText(recentSearches.get(position));
                    performSearch(input_search_query.getText().toString().trim());
                }
            });
            llRecentHeader.setVisibility(View.VISIBLE);
            tvRecentSearch.setVisibility(View.VISIBLE);
            cvSearchLists.setVisibility(View.VISIBLE);
            cvSuggestions.setVisibility(View.GONE);
            cvKeywords.setVisibility(View.GONE);
            llCollections.setVisibility(View.GONE);
            llArticles.setVisibility(View.GONE);
            llPages.setVisibility(View.GONE);
            StoreUiHelper.setListViewHeight(lstSearches);
            lstSearches.setAdapter(searchHistoryAdapter);
            searchHistoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Layout used when switch_search_suggestion_section is off: products go in the suggestion
     * card, keywords in the keyword card, and history is hidden. The keyword card shows only when
     * keywords is non-empty, and show-more only when at least three products came back.
     */
    private void showSuggestionsList(List<Product> productList) {
        List<String> recentSearches = new ArrayList<>();

        if(productList.size() > 10) {
            for (int i = 0; i < 10; i++) {
                String productName = productList.get(i).getName();
                recentSearches.add(productName);
            }
        } else {
            for (int i = 0; i < productList.size(); i++) {
                String productName = productList.get(i).getName();
                recentSearches.add(productName);
            }
        }
        // Listeners are set before the adapters; each reads products or keywords by row at click
        // time, so they follow whatever those fields hold at that moment.
        lstSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    Intent intent = new Intent(SearchActivity.this, ProductDetailsActivity.class);
                    intent.putExtra("productID", products.get(position).getProductID());
                    startActivity(intent);

                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        lstKeywords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
                    intent.putExtra("toolbarTitle", keywords.get(position));
                    intent.putExtra("keyword", keywords.get(position));
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if(keywords.size() == 0) {
            cvKeywords.setVisibility(View.GONE);
            lstKeywords.setVisibility(View.GONE);
            llKeywordsHeader.setVisibility(View.GONE);
            tvKeywordText.setVisibility(View.GONE);
        } else {
            cvKeywords.setVisibility(View.VISIBLE);
            lstKeywords.setVisibility(View.VISIBLE);
            llKeywordsHeader.setVisibility(View.VISIBLE);
            tvKeywordText.setVisibility(View.VISIBLE);
        }
        if(products.size() >= 3) {
            tvShowMoreProduct.setVisibility(View.VISIBLE);
        } else {
            tvShowMoreProduct.setVisibility(View.GONE);
        }
        cvSearchLists.setVisibility(View.GONE);
        llRecentHeader.setVisibility(View.GONE);
        tvRecentSearch.setVisibility(View.GONE);
        cvSuggestions.setVisibility(View.VISIBLE);
        llSuggestedHeader.setVisibility(View.VISIBLE);
        // The products field, not the productList argument, is what gets bound; the suggestion
        // task passes the field itself, so both are the same list here.
        productSearchAdapter.setProducts(products);
        lstSuggestions.setAdapter(productSearchAdapter);
        StoreUiHelper.measureListViewHeight(lstSuggestions);
        productSearchAdapter.notifyDataSetChanged();
        tvSuggestedText.setVisibility(View.VISIBLE);
        keywordSuggestionAdapter.setKeywords(keywords);
        lstKeywords.setAdapter(keywordSuggestionAdapter);
        StoreUiHelper.measureListViewHeight(lstKeywords);
        keywordSuggestionAdapter.notifyDataSetChanged();
        // Show-more goes through toggleSuggestions, which either swaps lists or opens full results
        // depending on showingSuggestions.
        tvShowMoreProduct.setOnClickListener(this::onShowMoreProductsClick);
    }

    private void onShowMoreProductsClick(View v) {
        toggleSuggestions();
    }

    /**
     * Layout used when switch_search_suggestion_section is on. With a search_bar config the slots
     * come entirely from addSearchBarSections; without one, products are shown in the keyword card
     * under the suggested title while the suggestion card stays hidden.
     */
    private void showDefaultSuggestions(List<Product> productList) {
        List<String> recentSearches = new ArrayList<>();
        if(productList.size() > 10) {
            for (int i = 0; i < 10; i++) {
                String productName = productList.get(i).getName();
                recentSearches.add(productName);
            }
        } else {
            for (int i = 0; i < productList.size(); i++) {
                String productName = productList.get(i).getName();
                recentSearches.add(productName);
            }
        }
        if (FeatureFlags.addonConfigJson.has("search_bar")) {
            addSearchBarSections(productList);
        } else {
            // Titles are crossed over in this path: the keyword card's header gets the
            // suggested-products title because that card holds products, and the suggestion title
            // gets the keyword text although its card is hidden.
            tvKeywordText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getSuggestedTitleKey(), getResources().getString(R.string.suggested_title_text)));
            tvSuggestedText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getKeywordsTitleKey(), getResources().getString(R.string.keyword_title_text)));
            lstSuggestions.setVisibility(View.GONE);
            lstKeywords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Intent intent = new Intent(SearchActivity.this, ProductDetailsActivity.class);
                    intent.putExtra("productID", products.get(position).getProductID());
                    startActivity(intent);
                }
            });
            // The keyword card holds products here, so its visibility follows products rather than
            // keywords.
            if(products.size() == 0) {
                cvKeywords.setVisibility(View.GONE);
                lstKeywords.setVisibility(View.GONE);
                llKeywordsHeader.setVisibility(View.GONE);
                tvKeywordText.setVisibility(View.GONE);
            } else {
                cvKeywords.setVisibility(View.VISIBLE);
                lstKeywords.setVisibility(View.VISIBLE);
                llKeywordsHeader.setVisibility(View.VISIBLE);
                tvKeywordText.setVisibility(View.VISIBLE);
            }
            cvSearchLists.setVisibility(View.GONE);
            llRecentHeader.setVisibility(View.GONE);
            tvRecentSearch.setVisibility(View.GONE);
            cvSuggestions.setVisibility(View.GONE);
            // Same three-product threshold as the other layouts: 3 results show show-more, 2 hide
            // it.
            if(products.size() >= 3) {
                llShowMoreSuggestions.setVisibility(View.VISIBLE);
            } else {
                llShowMoreSuggestions.setVisibility(View.GONE);
            }
            llSuggestedHeader.setVisibility(View.GONE);
            productSearchAdapter.setProducts(products);
            productSearchAdapter.setHeaderVisible(true);
            lstKeywords.setAdapter(productSearchAdapter);
            lstKeywords.setDivider(new ColorDrawable(getResources().getColor(R.color.silver)));
            lstKeywords.setDividerHeight(1);
            StoreUiHelper.fitListViewToContent(lstSuggestions);
            productSearchAdapter.notifyDataSetChanged();
            productSearchAdapter.setHeaderVisible(false);
            tvSuggestedText.setVisibility(View.GONE);
            keywordSuggestionAdapter.setKeywords(keywords);
            StoreUiHelper.fitListViewToContent(lstKeywords);
            keywordSuggestionAdapter.notifyDataSetChanged();
            llShowMoreSuggestions.setOnClickListener(this::onShowMoreSuggestionsClick);
        }

    }
    private void onShowMoreSuggestionsClick(View v) {
        toggleSuggestions();
    }

    /**
     * Hides the soft keyboard using the window token of the activity's content root; a null
     * activity or a missing input service does nothing.
     */
    public void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View view = activity.findViewById(android.R.id.content);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Shows the alerts panel only when at least one subscription exists, building a new adapter
     * over the list each time. The list is reversed in place; SubscribedKeywordsTask calls this
     * right after building a fresh list, so each fetch is reversed once, and a response [a, b, c]
     * displays as c, b, a.
     */
    public void showSubscribedKeywords() {
        try {

            if (subscribedKeywords.size() > 0) {
                llSubscribeView.setVisibility(View.VISIBLE);
                Collections.reverse(subscribedKeywords);
                keywordListAdapter = new KeywordListAdapter(SearchActivity.this, subscribedKeywords, false, null);
                lstSubscribed.setAdapter(keywordListAdapter);
                StoreUiHelper.setListViewHeight(lstSubscribed);
            } else {
                llSubscribeView.setVisibility(View.GONE);

            }
        }catch (Exception e){
            e.printStackTrace();

        }

    }

    /**
     * Shared by all show-more buttons. It first hides the keyboard; then, if showingSuggestions is
     * set, it hides the show-more buttons and swaps lists so products fill lstKeywords and
     * keywords fill lstSuggestions. Otherwise it submits the current box text as the search key
     * would.
     */
    public void toggleSuggestions() {
        hideKeyboard(this);

        if (showingSuggestions) {
            llShowMoreSuggestions.setVisibility(View.GONE);
            tvShowMoreProduct.setVisibility(View.GONE);
            productSearchAdapter.setProducts(products);
            productSearchAdapter.setHeaderVisible(true);
            lstKeywords.setAdapter(productSearchAdapter);
            lstKeywords.setDivider(new ColorDrawable(getResources().getColor(R.color.silver)));
            lstKeywords.setDividerHeight(1);
            StoreUiHelper.fitListViewToContent(lstSuggestions);
            productSearchAdapter.notifyDataSetChanged();
            keywordSuggestionAdapter.setKeywords(keywords);
            lstSuggestions.setAdapter(keywordSuggestionAdapter);
            lstSuggestions.setDividerHeight(0);
            StoreUiHelper.fitListViewToContent(lstKeywords);
            keywordSuggestionAdapter.notifyDataSetChanged();

        } else {
            performSearch(input_search_query.getText().toString().trim());
        }
    }

    /**
     * Standalone collections panel used when there is no search_bar config; onPostExecute calls it
     * only for a non-empty collections list.
     */
    public void showCollections() {
        try{
            llCollections.setVisibility(View.VISIBLE);
            lstCollections.setAdapter(collectionSearchAdapter);
            collectionSearchAdapter.setCollections(collections);
            StoreUiHelper.fitListViewToContent(lstCollections);
            lstCollections.setOnItemClickListener(
                    (parent, view, position, id) -> onCollectionPanelClick(parent, view, position, id)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Subscribes the signed-in user to alerts for the keyword; a signed-out user gets a translated
     * login prompt instead. The progress dialog shown first is dismissed in the callbacks.
     */
    public void subscribeKeyword(String keyword) {
        try{
            if(UserSession.getCurrentUser() != null) {
                ProgressDialogManager.Companion.show(this);
                // The Authorization header below is the hex SHA-256 of this exact string, so the
                // URL is built first and the request goes to the same string that was hashed.
                String hmacUrl = AppConfig.BASE_API_URL + "/v4/addkeywords?appid=" + AppConfig.APP_ID + "&type=subscribe";
                JSONObject postData = new JSONObject();
                JSONObject headers = new JSONObject();
                headers.put("Authorization", StoreUiHelper.toHex(StoreUiHelper.sha256Bytes(hmacUrl)));
                postData.put("keyword", keyword);
                postData.put("email", UserSession.getCurrentUser().email);
                // Both outcomes show the server's message as a toast and reload the subscription
                // list, so the panel follows the server's state even after a failure.
                ApiClient.post(hmacUrl, postData, headers, new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String message) {
                        StoreUiHelper.showToast(SearchActivity.this, message);
                        if(UserSession.getCurrentUser() != null) {
                            // The user is checked again because the session can end while the
                            // request is in flight, and SubscribedKeywordsTask reads the current
                            // user's email.
                            new SubscribedKeywordsTask().execute();
                        }
                        ProgressDialogManager.Companion.dismiss();
                    }

                    @Override
                    public void onError(String error) {
                        StoreUiHelper.showToast(SearchActivity.this, error);
                        if(UserSession.getCurrentUser() != null) {
                            new SubscribedKeywordsTask().execute();
                            ProgressDialogManager.Companion.dismiss();
                        }
                    }
                });

            } else {
                StoreUiHelper.showToast(this, StringUtils.fetchTranslation(SearchLabels.INSTANCE.getLoginRequiredKey(), getString(R.string.pls_register_or_login)));
            }
        }catch (Exception e){
            e.printStackTrace();

        }

    }

    /**
     * Same request as subscribeKeyword with type=unsubscribe; when nobody is signed in it does
     * nothing and shows no prompt.
     */
    public void unsubscribeKeyword(String keyword) {
        try {
            if(UserSession.getCurrentUser() != null) {
                ProgressDialogManager.Companion.show(this);
                String hmacUrl = AppConfig.BASE_API_URL + "/v4/addkeywords?appid=" + AppConfig.APP_ID + "&type=unsubscribe";
                JSONObject postData = new JSONObject();
                JSONObject headers = new JSONObject();
                headers.put("Authorization", StoreUiHelper.toHex(StoreUiHelper.sha256Bytes(hmacUrl)));
                postData.put("keyword", keyword);
                postData.put("email", UserSession.getCurrentUser().email);
                ApiClient.post(hmacUrl, postData, headers, new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String message) {
                        StoreUiHelper.showToast(SearchActivity.this, message);
                        if(UserSession.getCurrentUser() != null) {
                            new SubscribedKeywordsTask().execute();
                        }
                        ProgressDialogManager.Companion.dismiss();
                    }

                    @Override
                    public void onError(String error) {
                        StoreUiHelper.showToast(SearchActivity.this, error);
                        if(UserSession.getCurrentUser() != null) {
                            new SubscribedKeywordsTask().execute();
                            ProgressDialogManager.Companion.dismiss();
                        }
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Puts the recognizer's first candidate into the search box. This does not submit; with
     * suggestions enabled the text change starts a suggestion request. A cancelled recognition or
     * another request code skips this, and an empty result list is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            try {
                ArrayList<String> input_search_querys = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                input_search_query.setText(input_search_querys.get(0));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Builds the screen in a fixed order: language, layout, view lookups, adapters, input setup,
     * listeners, history, then colors and labels. showRecentSearches runs after the adapters
     * exist, because it does nothing while searchHistoryAdapter is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Language is set before super.onCreate and setContentView, ahead of every resource lookup
        // in this method.
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mic = findViewById(R.id.mic);

        input_search_query = findViewById(R.id.suggestion_product_textview);
        ripple_action_back = findViewById(R.id.ripple_action_back);


        // Database handle for history reads and writes; each use checks isAvailable first.
        db = new DatabaseHelper(this);

        tvKeywordText = findViewById(R.id.keywrd_text);
        lstSearches = findViewById(R.id.search_lists);
        lstSuggestions = findViewById(R.id.search_listview);
        lstKeywords = findViewById(R.id.keyword_listview);
        tvSuggestedText = findViewById(R.id.suggested_text);
        llNoProductFound = findViewById(R.id.no_products_layout);
        RelativeLayout rlSearchData = findViewById(R.id.rlSearchData);
        srollSearchedData = findViewById(R.id.srollSearchedData);
        llShowMoreSuggestions = findViewById(R.id.tvShowMore);
        tvShowMoreProduct = findViewById(R.id.tvShowMoreProduct);
        tvShowMoreCollections = findViewById(R.id.tvShowMoreCollections);

        lstCollections = findViewById(R.id.lvCollections);
        lstArticles = findViewById(R.id.lvArticle);
        lstPages = findViewById(R.id.lvPages);
        llCollections = findViewById(R.id.llCollectionView);
        llArticles = findViewById(R.id.llArticlesView);
        llPages = findViewById(R.id.llPagesView);
        lstSubscribed = findViewById(R.id.listSubscribed);
        llSubscribeView = findViewById(R.id.llSubscribeView);
        cvSuggestions = findViewById(R.id.search_listview_cardview);
        cvSearchLists = findViewById(R.id.search_lists_cardview);
        cvKeywords = findViewById(R.id.keyword_listview_cardview);
        llKeywordsHeader= findViewById(R.id.keyword_textt);
        llSuggestedHeader= findViewById(R.id.sugg_text);
        tvCollectionText = findViewById(R.id.tvCollectionText);
        tvSubscribedTitle = findViewById(R.id.tvSubscribedTitle);
        tvNoProductFound = findViewById(R.id.tvNoProductFound);
        tvNoProductFoundDesc = findViewById(R.id.tvNoProductFoundDesc);
        llRecentHeader = findViewById(R.id.recent_search_text_layout);
        tvRecentSearch = findViewById(R.id.recent_search_text);
        // Each adapter is created over the current field list; since the suggestion task later
        // reassigns those fields, the display methods also pass the fresh list to each adapter's
        // setter.
        searchHistoryAdapter = new SearchHistoryAdapter(this);
        productSearchAdapter = new ProductSearchAdapter(this,products, this);
        collectionSearchAdapter = new CollectionSearchAdapter(this, collections);
        articleSearchAdapter = new ArticleSearchAdapter(this, articles);
        pageSearchAdapter = new PageSearchAdapter(this, pageResults);
        keywordSuggestionAdapter = new KeywordSuggestionAdapter(this, keywords, null);
        keywordListAdapter = new KeywordListAdapter(SearchActivity.this, subscribedKeywords, false, null);
        lstSubscribed.setAdapter(keywordListAdapter);
        // The hint uses translation key def_key_searchbox_hint, passing the layout's own hint as
        // the second argument, the same way the other labels pass their string resource.
        input_search_query.setHint(StringUtils.fetchTranslation("def_key_searchbox_hint", input_search_query.getHint().toString()));
        //Search focus setup
        input_search_query.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input_search_query, InputMethodManager.SHOW_IMPLICIT);
        // apply system bar color
        StoreUiHelper.setStatusBarColor(SearchActivity.this, Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
        // apply app typeface
        input_search_query.setTypeface(AppConfig.TYPEFACE_DEFAULT);

        mic.setOnClickListener(this::onVoiceSearchClick);
        input_search_query.setOnEditorActionListener(this::onSearchEditorAction);
        // The watcher is added only when suggestions are enabled; otherwise typing changes nothing
        // on this screen until the search key or another action is used.
        if(FeatureFlags.suggestionsEnabled) {
            input_search_query.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    //cancel previous suggestion request
                    if (mSuggestionsTask != null) mSuggestionsTask.cancel(true);
                    // Captured before the task starts so its onPreExecute reads this text; every
                    // edit, including clearing the box, starts a request.
                    searchText = Objects.requireNonNull(input_search_query.getText()).toString();
                    mSuggestionsTask = new SearchSuggestionsTask();
                    mSuggestionsTask.execute();

                    // Clearing the box brings back the history card, and the header shows only
                    // when history has entries; recentSearches is filled by showRecentSearches
                    // later in onCreate.
                    if(input_search_query.getText().toString().equals("")) {
                        if(recentSearches.size() > 0) {
                            llRecentHeader.setVisibility(View.VISIBLE);
                            tvRecentSearch.setVisibility(View.VISIBLE);
                        }
                        cvSearchLists.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // The back arrow is wired after the search box listeners and before history is drawn.
        ripple_action_back.setOnClickListener(this::onBackClick);

        // The screen starts in history mode until the first suggestion result arrives.
        showRecentSearches();

        // Color strings have to be in a form Color.parseColor accepts, such as #RRGGBB, or parsing
        // throws IllegalArgumentException here.
        if (AppConfig.BUY_BUTTON_COLOR != null) {
            llShowMoreSuggestions.setBackgroundColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
            tvShowMoreProduct.setBackgroundColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
            tvShowMoreCollections.setBackgroundColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
        }
        if (!AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isEmpty()) {
            llShowMoreSuggestions.setTextColor(Color.parseColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR));
            tvShowMoreProduct.setTextColor(Color.parseColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR));
            tvShowMoreCollections.setTextColor(Color.parseColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR));
        }

        // Labels come from translations with string resources as fallback; the display methods may
        // overwrite these titles later for each slot.
        tvKeywordText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getKeywordsTitleKey(), getResources().getString(R.string.keyword_title_text)));
        tvSuggestedText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getSuggestedTitleKey(), getResources().getString(R.string.suggested_title_text)));
        tvCollectionText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getCollectionsTitleKey(), getResources().getString(R.string.collections)));
        tvSubscribedTitle.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getSubscribedAlertsTitleKey(), getResources().getString(R.string.currently_searched_alerts)));
        tvNoProductFound.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getNoProductsTitleKey(), getResources().getString(R.string.empty_products_found_title)));
        tvNoProductFoundDesc.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getNoProductsDescriptionKey(), getResources().getString(R.string.empty_products_found_description)));
        tvRecentSearch.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getRecentSearchTitleKey(), getResources().getString(R.string.recent_search_title_text)));
        llShowMoreSuggestions.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getShowMoreKey(), getResources().getString(R.string.show_more)));
    }


    /**
     * Fetches one search response for the captured query and splits it into products, keywords,
     * collections and pages, plus articles. The lists are copied in onPreExecute, replaced in
     * doInBackground only when the response and each parse succeed, and assigned back on the main
     * thread in onPostExecute, so a failed request or parse keeps the previous results.
     */
    public class SearchSuggestionsTask extends AsyncTask<String, Integer, Void> {
        private List<Product> newProducts;
        private ArrayList<String> newKeywords;
        private ArrayList<CollectionItem> newCollections;
        private ArrayList<ArticleItem> newArticles;
        private ArrayList<PageResult> newPageResults;
        private String query;

        @Override
        protected void onPreExecute() {
            // Starting from the current lists means any type not replaced below keeps its old
            // value.
            newProducts = products;
            newKeywords = keywords;
            newCollections = collections;
            newArticles = articles;
            newPageResults = pageResults;
            query = searchText;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Runs off the main thread with the query copied in onPreExecute; one response carries
            // the data for every result type parsed below, and a null response leaves every copy
            // untouched.
            JSONObject productsJson = ApiClient.searchProducts(query, 1, "", "relevance", "", true);
            if (productsJson != null) {
                newProducts = ProductParser.parseProducts(productsJson);
                try {
                    // Only the first three products are kept, so 8 results become 3 and 2 stay 2;
                    // subList returns a view over the parsed list.
                    if (newProducts.size() > 3) {
                        newProducts = newProducts.subList(0, 3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each parser has its own try, so one failing section does not stop the others
                // from loading.
                try{
                    newKeywords = (ArrayList<String>) ProductParser2.parseKeywords(productsJson);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                try{
                    newCollections = (ArrayList<CollectionItem>) ProductParser2.parseCollections(productsJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try{
                    newArticles = (ArrayList<ArticleItem>) ProductParser2.parseArticles(productsJson);
                }catch (Exception e){
                    e.printStackTrace();
                }
                try{
                    newPageResults = (ArrayList<PageResult>) ProductParser2.parsePages(productsJson);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * AsyncTask skips this when a newer text change cancelled the task. Publishes the copies
         * to the fields, hides both show-more buttons, then picks a layout: results when products
         * is non-empty, the no-products message when it is empty, and history when the box is
         * empty or products is null.
         */
        @Override
        protected void onPostExecute(Void result) {
            products = newProducts;
            keywords = newKeywords;
            collections = newCollections;
            articles = newArticles;
            pageResults = newPageResults;
            // Reset before a layout is chosen; the chosen display method turns the relevant button
            // back on when at least three products arrived.
            llShowMoreSuggestions.setVisibility(View.GONE);
            tvShowMoreProduct.setVisibility(View.GONE);
            if(products != null) {
                if (products.size() > 0) {
                    srollSearchedData.setVisibility(View.VISIBLE);
                    llNoProductFound.setVisibility(View.GONE);
                    // The feature flag chooses between the config-driven or keyword-card layout
                    // and the plain suggestion-card layout.
                    if (FeatureFlags.switch_search_suggestion_section) {
                        showDefaultSuggestions(products);
                    } else {
                        showSuggestionsList(products);
                    }
                    // With a search_bar config, collections are drawn by their slot instead, so
                    // the standalone panel is not touched here.
                    if (!FeatureFlags.addonConfigJson.has("search_bar")) {
                        if (collections.size() > 0) {
                            showCollections();
                        } else {
                            llCollections.setVisibility(View.GONE);
                        }
                    }
                    // Articles and pages always use their own panels, whatever the search_bar
                    // config says.
                    if(articles.size()>0){
                        showArticles();
                    }else{
                        llArticles.setVisibility(View.GONE);
                    }
                    if(pageResults.size()>0){
                        showPagesList();
                    }
                    else{
                        llPages.setVisibility(View.GONE);
                    }
                }
                else{
                    srollSearchedData.setVisibility(View.GONE);
                    llNoProductFound.setVisibility(View.VISIBLE);
                    // An empty result for an empty box, such as after clearing it, means no search
                    // was intended, so history replaces the no-products message.
                    if (input_search_query.getText().toString().isEmpty()){
                        showRecentSearches();
                        llNoProductFound.setVisibility(View.GONE);
                        llKeywordsHeader.setVisibility(View.GONE);
                        tvSuggestedText.setVisibility(View.GONE);
                        srollSearchedData.setVisibility(View.VISIBLE);
                    }
                }
            }
            else showRecentSearches();
        }
    }

    /**
     * On return to the screen, keeps existing product suggestions when there are any and otherwise
     * shows history; with suggestions disabled, products is cleared and history is shown. The
     * alerts panel is refreshed when saved-search notifications are on and a user is signed in,
     * and any exception falls back to an empty product list and history.
     */
    @Override
    public void onResume() {
        try{
            if(FeatureFlags.suggestionsEnabled) {
                // A non-empty products list means results from an earlier query, for example after
                // coming back from a detail screen, so the suggestion card is kept instead of
                // history.
                if (products.size()>0){
                    llRecentHeader.setVisibility(View.GONE);
                    tvRecentSearch.setVisibility(View.GONE);
                    cvSearchLists.setVisibility(View.GONE);
                    llSubscribeView.setVisibility(View.GONE);
                    cvSuggestions.setVisibility(View.VISIBLE);
                }else{
                    showRecentSearches();
                }
            }
            else {
                products = new ArrayList<>();
                showRecentSearches();
            }
            if(FeatureFlags.savedSearchNotifEnabled) {
                if (UserSession.getCurrentUser() != null) {
                    new SubscribedKeywordsTask().execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            products = new ArrayList<>();
            showRecentSearches();
        }
        // super.onResume runs after this work, and the screen view is logged last.
        super.onResume();
        Analytics.trackScreen("Search Bar page", SearchActivity.this);
    }

    /**
     * Loads the signed-in user's subscribed keywords and fills the alerts panel. It should only be
     * started while a user is signed in, because doInBackground reads the current user's email
     * without a check; each caller here checks first.
     */
    public class SubscribedKeywordsTask extends AsyncTask<String, Integer, Void> {

        JSONObject response;


        @Override
        protected Void doInBackground(String... params) {

            // The email is URL-encoded into the query string; the Authorization header is the hex
            // SHA-256 of this full URL, the same scheme the subscribe calls use.
            String hmacUrl = AppConfig.BASE_API_URL + "/v4/listofcurrentlysubscribedkeywords?appid=" + AppConfig.APP_ID + "&email=" + Uri.encode(UserSession.getCurrentUser().email);
            JSONObject headers = new JSONObject();
            try {
                headers.put("Authorization", StoreUiHelper.toHex(StoreUiHelper.sha256Bytes(hmacUrl)));

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null response is handled in onPostExecute.
            response = HttpJsonClient.postJson(hmacUrl, headers);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list is replaced before parsing, so a null response or one without the expected
            // key leaves it empty and the panel is not redrawn.
            subscribedKeywords = new ArrayList<KeywordItem>();

            // The key is matched exactly as spelled here; any other spelling would leave the panel
            // empty.
            if (response != null && response.has("currently_susbscribed")) {
                try {

                    JSONArray keywordsArray = null;
                    keywordsArray = response.getJSONArray("currently_susbscribed");
                    for (int i = 0; i < keywordsArray.length(); i++) {
                        JSONObject jObj = keywordsArray.getJSONObject(i);
                        KeywordItem keyword = new KeywordItem();
                        keyword.setKeyword(jObj.optString("keyword"));
                        // Product ids are optional for each keyword; each array element is stored
                        // through toString, so 123 becomes "123".
                        if (jObj.has("recently_added_product_ids")) {
                            JSONArray productIdsArray = jObj.getJSONArray("recently_added_product_ids");
                            ArrayList<String> productIds = new ArrayList<String>();
                            for (int j = 0; j < productIdsArray.length(); j++) {
                                productIds.add(productIdsArray.get(j).toString());
                            }
                            keyword.setRecentProductId(productIds);
                        }
                        subscribedKeywords.add(keyword);
                    }
                    // Redrawn only after all entries parse; a JSON error midway is logged and
                    // keeps the partial list without showing it.
                    showSubscribedKeywords();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }
}
