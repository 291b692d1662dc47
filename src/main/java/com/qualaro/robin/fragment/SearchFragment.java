/*
 * Drives a store search screen: when suggestions are enabled, typing starts a background product
 * search whose answer fills product, keyword, collection, article and page lists, while an empty
 * box shows recent searches from a local database. Submitting text by the keyboard search action,
 * a history tap or a show-more link saves it to history, logs an analytics event and opens the
 * results screen. Voice input fills the box from the speech recognizer and then follows the same
 * typing path. The list fields are shared: the background tasks replace them, and the display
 * methods and tap handlers read them by position. Signed-in users can also see and change keyword
 * subscriptions held on the server.
 */
package com.qualaro.robin.fragment;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.qualaro.robin.R;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.adapters.KeywordListAdapter;
import com.qualaro.robin.adapters.ProductSearchAdapter;
import com.qualaro.robin.adapters.KeywordSuggestionAdapter;
import com.qualaro.robin.adapters.SearchHistoryAdapter;
import com.qualaro.robin.adapters.ArticleSearchAdapter;
import com.qualaro.robin.adapters.CollectionSearchAdapter;
import com.qualaro.robin.adapters.PageSearchAdapter;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.http.HttpJsonClient;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ProductParser;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.robin.kotlin.customWidget.ProgressDialogManager;
import com.qualaro.robin.kotlin.labels.SearchLabels;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StringUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;

import app.data.model.ArticleItem;
import app.data.model.PageResult;
import app.data.model.Product;
import app.data.model.CollectionItem;
import app.data.model.KeywordItem;
import app.core.model.AppConfig;
import app.core.model.UserSession;
import app.core.model.FeatureFlags;
import model.ActionItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are bound in initViews from onViewCreated, after onCreate has stored context and activity,
 * so every display method needs both steps to have run; onResume then relies on those views
 * already being found.
 */
public class SearchFragment extends Fragment {
    DatabaseHelper searchHistoryStore;
    FontEditText searchEditText;
    ProductSearchAdapter productAdapter;
    CollectionSearchAdapter collectionAdapter;
    ArticleSearchAdapter articleAdapter;
    PageSearchAdapter pageAdapter;
    /**
     * Current product suggestions; SearchSuggestionsTask replaces this reference with a parsed
     * list of at most three items, and tap handlers index into it by list position.
     */
    List<Product> products = new ArrayList<Product>();
    ListView searchLists, searchListView, keywordListView, subscribedList, collectionsList, articleList, pageList;
    SearchHistoryAdapter historyAdapter;
    ImageView micButton;
    LinearLayout subscribeLayout,keywordTextLayout,suggTextLayout, collectionLayout, articlesLayout, pagesLayout;
    CardView searchListsCard,keywordListCard,searchListCard;
    LinearLayoutCompat noProductsLayout;
    ScrollView searchScroll;
    ArrayList<CollectionItem> collections = new ArrayList<CollectionItem>();
    ArrayList<ArticleItem> articles =  new ArrayList<ArticleItem>();
    ArrayList<PageResult> pages =  new ArrayList<PageResult>();
    Activity activity;
    KeywordSuggestionAdapter keywordAdapter;
    ArrayList<String> keywordSuggestions = new ArrayList<String>();
    /**
     * Recent searches, newest first; stays null until loadRecentKeywords runs, and is never null
     * after that.
     */
    List<String> suggestions;
    Context context;
    FontTextView keywordTitle, collectionText, showMoreText, showMoreProductText, suggestedTitle, subscribedTitle, noProductFoundText, noProductFoundDescText;
    KeywordListAdapter subscribedAdapter;
    List<KeywordItem> keywords = new ArrayList<KeywordItem>();
    /**
     * Selects what refreshSuggestions does: while false, a show-more tap runs a full search of the
     * box text instead of rearranging the lists.
     */
    boolean suggestionsShown = false;
    /**
     * Latest box text, written by the text watcher and read by SearchSuggestionsTask when its
     * background step runs.
     */
    String query;


    public SearchFragment() {
    }

    /**
     * Shows the history card and hides every suggestion section; does nothing until initViews has
     * created the adapter. A history tap puts the entry in the box and submits it at once.
     */
    private void showHistory() {
        if (historyAdapter != null) {
            // Refreshes the suggestions field, which the adapter and the click listener below both
            // read.
            loadRecentKeywords();

            historyAdapter.setItems(suggestions);
            searchLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    searchEditText.setText(suggestions.get(position));
                    submitSearch(searchEditText.getText().toString().trim());
                }
            });

            searchListsCard.setVisibility(View.VISIBLE);
            searchListCard.setVisibility(View.GONE);
            keywordListCard.setVisibility(View.GONE);
            collectionLayout.setVisibility(View.GONE);
            articlesLayout.setVisibility(View.GONE);
            pagesLayout.setVisibility(View.GONE);

            StoreUiHelper.setListViewHeight(searchLists);
            searchLists.setAdapter(historyAdapter);
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts products in the product card and keyword suggestions in the keyword card. Both click
     * listeners index the fields, not the parameter, so a tapped position matches only because the
     * adapters are given those same field lists below.
     */
    private void showProductLayout(List<Product> products) {
        List<String> suggestions = new ArrayList<String>();
        if (products.size() > 10) {
            for (int i = 0;i < 10;i++) {
                String keyword = products.get(i).getName();
                suggestions.add(keyword);
            }
        } else {
            for (int i = 0;i < products.size();i++) {
                String keyword = products.get(i).getName();
                suggestions.add(keyword);
            }
        }
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("productID", SearchFragment.this.products.get(position).getProductID());
                startActivity(intent);
            }
        });
        keywordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, SearchResultsActivity.class);
                // Toolbar title and search keyword are the same suggestion text, whereas
                // submitSearch lowercases the keyword.
                intent.putExtra("toolbarTitle", SearchFragment.this.keywordSuggestions.get(position));
                intent.putExtra("keyword", SearchFragment.this.keywordSuggestions.get(position));
                startActivity(intent);
            }
        });
        // The keyword card shows only when the last search answer held keyword suggestions.
        if (keywordSuggestions.size() == 0) {
            keywordListCard.setVisibility(View.GONE);
            keywordListView.setVisibility(View.GONE);
            keywordTextLayout.setVisibility(View.GONE);
            keywordTitle.setVisibility(View.GONE);
        } else {
            keywordListCard.setVisibility(View.VISIBLE);
            keywordListView.setVisibility(View.VISIBLE);
            keywordTextLayout.setVisibility(View.VISIBLE);
            keywordTitle.setVisibility(View.VISIBLE);
        }
        // The task caps products at three, so the show-more link appears only when exactly three
        // remain, for example five results trimmed to three.
        if (this.products.size() >= 3) {
            showMoreProductText.setVisibility(View.VISIBLE);
        } else {
            showMoreProductText.setVisibility(View.GONE);
        }
        searchListsCard.setVisibility(View.GONE);
        searchListCard.setVisibility(View.VISIBLE);
        suggTextLayout.setVisibility(View.VISIBLE);
        productAdapter.setItems(this.products);

        searchListView.setAdapter(productAdapter);
        StoreUiHelper.measureListViewHeight(searchListView);
        productAdapter.notifyDataSetChanged();


        suggestedTitle.setVisibility(View.VISIBLE);
        keywordAdapter.setItems(keywordSuggestions);

        keywordListView.setAdapter(keywordAdapter);
        StoreUiHelper.measureListViewHeight(keywordListView);

        keywordAdapter.notifyDataSetChanged();
        // Each label uses a translation looked up by key, with the bundled string resource as
        // fallback text.
        keywordTitle.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getKeywordsTitleKey(), getResources().getString(R.string.keyword_title_text)));
        suggestedTitle.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getSuggestedTitleKey(), getResources().getString(R.string.suggested_title_text)));
        collectionText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getCollectionsTitleKey(), getResources().getString(R.string.collections)));
        subscribedTitle.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getSubscribedAlertsTitleKey(), getResources().getString(R.string.currently_searched_alerts)));
        noProductFoundText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getNoProductsTitleKey(), getResources().getString(R.string.empty_products_found_title)));
        noProductFoundDescText.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getNoProductsDescriptionKey(), getResources().getString(R.string.empty_products_found_description)));

        showMoreProductText.setOnClickListener(v -> onShowMoreProductsClick(v));
    }

    /**
     * Alternate layout chosen by switch_search_suggestion_section: products go into the keyword
     * list view through the product adapter in header mode, and the product card is hidden.
     */
    private void showKeywordLayout(List<Product> products) {
        // Titles are swapped relative to showProductLayout, so the keyword title carries the
        // suggested heading here.
        keywordTitle.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getSuggestedTitleKey(), getResources().getString(R.string.suggested_title_text)));
        suggestedTitle.setText(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getKeywordsTitleKey(), getResources().getString(R.string.keyword_title_text)));

        List<String> suggestions = new ArrayList<String>();
        if (products.size() > 10) {
            for (int i = 0;i < 10;i++) {
                String keyword = products.get(i).getName();
                suggestions.add(keyword);
            }
        } else {
            for (int i = 0;i < products.size();i++) {
                String keyword = products.get(i).getName();
                suggestions.add(keyword);
            }
        }

        searchListView.setVisibility(View.GONE);
        keywordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
                // In this layout the keyword list view holds products, so a tap opens product
                // details for the product at that position.
                intent.putExtra("productID", SearchFragment.this.products.get(position).getProductID());
                startActivity(intent);
            }
        });
        if (this.products.size() == 0) {
            keywordListCard.setVisibility(View.GONE);
            keywordListView.setVisibility(View.GONE);
            keywordTextLayout.setVisibility(View.GONE);
            keywordTitle.setVisibility(View.GONE);
        } else {
            keywordListCard.setVisibility(View.VISIBLE);
            keywordListView.setVisibility(View.VISIBLE);
            keywordTextLayout.setVisibility(View.VISIBLE);
            keywordTitle.setVisibility(View.VISIBLE);
        }

        searchListsCard.setVisibility(View.GONE);
        searchListCard.setVisibility(View.GONE);
        if (this.products.size() >= 3) {
            showMoreText.setVisibility(View.VISIBLE);
        } else {
            showMoreText.setVisibility(View.GONE);
        }
        suggTextLayout.setVisibility(View.GONE);
        productAdapter.setItems(this.products);
        // Header mode is turned on only while the adapter is attached and notified, and is cleared
        // again right after.
        productAdapter.setHeaderMode(true);
        keywordListView.setAdapter(productAdapter);
        keywordListView.setDivider(new ColorDrawable(getResources().getColor(R.color.silver)));
        keywordListView.setDividerHeight(1);
        StoreUiHelper.fitListViewToContent(searchListView);
        productAdapter.notifyDataSetChanged();
        productAdapter.setHeaderMode(false);

        suggestedTitle.setVisibility(View.GONE);
        keywordAdapter.setItems(keywordSuggestions);
        StoreUiHelper.fitListViewToContent(keywordListView);
        keywordAdapter.notifyDataSetChanged();
        showMoreText.setOnClickListener(v -> onShowMoreClick(v));


    }

    /**
     * Reads history newest first when the database is ready; otherwise the previous list is kept.
     * A null result becomes an empty list, so callers never receive null.
     */
    private List<String> loadRecentKeywords() {
        if (searchHistoryStore.isReady()) {
            suggestions = CartHelper.getSearchHistory(" ORDER BY timestamp DESC", searchHistoryStore);
        }
        if (suggestions == null) {
            suggestions = new ArrayList<String>();
        }
        return suggestions;
    }

    /**
     * Both show-more links route to refreshSuggestions; the view argument is not used.
     */
    private void onShowMoreProductsClick(View view) {
        refreshSuggestions();
    }

    private void onShowMoreClick(View view) {
        refreshSuggestions();
    }

    /**
     * Starts the platform speech recognizer for free-form speech; if the device has no recognizer,
     * the exception is caught and a toast is shown instead.
     */
    private void startVoiceSearch(View view) {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    "Speak the search term(s)...");

            // The result arrives in onActivityResult under this request code
            startActivityForResult(intent, 1234);
        } catch (Exception e) {
            StoreUiHelper.showToast(context, getResources().getString(R.string.device_donot_support_voice_text));
            e.printStackTrace();
        }
    }


    /**
     * Only action id 3 submits the trimmed box text and consumes the event; any other id returns
     * false, so the default editor handling runs.
     */
    private boolean onSearchAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id != 3) {
            return false;
        }
        submitSearch(textView.getText().toString().trim());
        return true;
    }

    /**
     * Turns the tapped article into an ActionItem carrying its article and blog handles and opens
     * it as a deep link; any failure, such as a position past the list, is only printed.
     */
    private void onArticleClick(AdapterView<?> adapterView, View view, int position, long j) {
        try {
            ActionItem actionItem = new ActionItem();
            actionItem.setName(articles.get(position).getName());
            actionItem.setType(articles.get(position).getType());
            actionItem.setValue(articles.get(position).getArticle_handle());
            actionItem.setBlog_handle(articles.get(position).getBlog_handle());
            NavigationUtils.openDeepLink(activity, context, actionItem, "");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Collections open the results screen by handle rather than by keyword.
     */
    private void onCollectionClick(AdapterView<?> adapterView, View view, int i, long j) {
        try {
            Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
            intent.putExtra("handle", collections.get(i).getHandle());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages open as deep links, with the page URL as the action value.
     */
    private void onPageClick(AdapterView<?> adapterView, View view, int i, long j){
        try {
            ActionItem actionItem = new ActionItem();
            actionItem.setName(pages.get(i).getName());
            actionItem.setType(pages.get(i).getType());
            actionItem.setValue(pages.get(i).getPage_url());
            NavigationUtils.openDeepLink(activity, context, actionItem, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Empty text is ignored. Otherwise the query is saved to history when the database is ready,
     * and the results screen opens with the trimmed text as title and the lowercased text as
     * keyword, so "Red Shoes" gives the keyword "red shoes". The analytics event is sent after the
     * screen starts.
     */
    private void submitSearch(String query) {
        if (query.length() >= 1) {

            if (searchHistoryStore.isReady()) CartHelper.saveSearchHistory(query, 1, searchHistoryStore);

            Intent intent = new Intent(context, SearchResultsActivity.class);
            intent.putExtra("toolbarTitle", query.trim());
            intent.putExtra("keyword", query.trim().toLowerCase());
            intent.putExtra("source", "SearchActivity");
            startActivity(intent);
            JSONObject eventProperties = new JSONObject();
            try {
                eventProperties.put("Name", query);
                eventProperties.put("App Name", AppConfig.APP_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Analytics.trackEvent("Product Search", eventProperties, context);
        }
    }

    /**
     * The adapter was built over the first articles list, so setItems hands it the list that the
     * task has since stored in the field.
     */
    private void showArticles() {
        try {
            articlesLayout.setVisibility(View.VISIBLE);
            articleList.setAdapter(articleAdapter);
            articleAdapter.setItems(articles);
            // Height is fitted after setItems so that it reflects the new rows.
            StoreUiHelper.fitListViewToContent(articleList);

            articleList.setOnItemClickListener((adapterView, view, i, j) -> onArticleClick(adapterView, view, i, j));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showPages() {
        try {
            pagesLayout.setVisibility(View.VISIBLE);
            pageList.setAdapter(pageAdapter);
            pageAdapter.setItems(pages);
            StoreUiHelper.fitListViewToContent(pageList);

            pageList.setOnItemClickListener((adapterView, view, i, j) -> onPageClick(adapterView, view, i, j));

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard using the window token of the activity's content view; a null
     * activity or a missing input service does nothing.
     */
    public void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService("input_method");
            if (inputMethodManager != null) {
                View contentView = activity.findViewById(android.R.id.content);
                inputMethodManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
            }

        }
    }

    /**
     * Binds every view, builds the adapters over the current list fields, wires the input handlers
     * and finally shows history. The history database helper is created here, so any history call
     * depends on this having run.
     */
    public void initViews(View v) {
        micButton = (ImageView) v.findViewById(R.id.mic);

        searchEditText = (FontEditText) v.findViewById(R.id.suggestion_product_textview);
        FrameLayout backFrameLayout = (FrameLayout) v.findViewById(R.id.ripple_action_back);

        searchHistoryStore = new DatabaseHelper(context);
        keywordTitle = (FontTextView) v.findViewById(R.id.keywrd_text);
        searchLists = (ListView) v.findViewById(R.id.search_lists);
        searchListView = (ListView) v.findViewById(R.id.search_listview);
        keywordListView = (ListView) v.findViewById(R.id.keyword_listview);

        suggestedTitle = (FontTextView) v.findViewById(R.id.suggested_text);
        subscribedList = (ListView) v.findViewById(R.id.listSubscribed);
        subscribeLayout = (LinearLayout) v.findViewById(R.id.llSubscribeView);
        showMoreText = (FontTextView) v.findViewById(R.id.tvShowMore);
        showMoreProductText = (FontTextView) v.findViewById(R.id.tvShowMoreProduct);
        noProductsLayout = (LinearLayoutCompat) v.findViewById(R.id.no_products_layout);
        searchScroll = (ScrollView) v.findViewById(R.id.srollSearchedData);
        collectionLayout = (LinearLayout) v.findViewById(R.id.llCollectionView);
        collectionsList = (ListView) v.findViewById(R.id.lvCollections);
        articleList = (ListView) v.findViewById(R.id.lvArticle);
        pageList = (ListView) v.findViewById(R.id.lvPages);
        articlesLayout = (LinearLayout) v.findViewById(R.id.llArticlesView);
        pagesLayout = (LinearLayout) v.findViewById(R.id.llPagesView);
        searchListCard = (CardView) v.findViewById(R.id.search_listview_cardview);
        searchListsCard = (CardView) v.findViewById(R.id.search_lists_cardview);
        keywordListCard = (CardView) v.findViewById(R.id.keyword_listview_cardview);
        keywordTextLayout = (LinearLayout) v.findViewById(R.id.keyword_textt);
        suggTextLayout = (LinearLayout) v.findViewById(R.id.sugg_text);
        collectionText = (FontTextView) v.findViewById(R.id.tvCollectionText);
        subscribedTitle = (FontTextView) v.findViewById(R.id.tvSubscribedTitle);
        noProductFoundText = (FontTextView) v.findViewById(R.id.tvNoProductFound);
        noProductFoundDescText = (FontTextView) v.findViewById(R.id.tvNoProductFoundDesc);
        historyAdapter = new SearchHistoryAdapter(context);
        collectionAdapter = new CollectionSearchAdapter(getActivity(),collections);
        articleAdapter = new ArticleSearchAdapter(getActivity(),articles);
        pageAdapter = new PageSearchAdapter(getActivity(),pages);
        productAdapter = new ProductSearchAdapter(context, products, activity);
        keywordAdapter = new KeywordSuggestionAdapter(context, keywordSuggestions, this);
        subscribedAdapter = new KeywordListAdapter(context, keywords, true, this);
        subscribedList.setAdapter(subscribedAdapter);

        // The hint falls back to the layout's own hint text when no translation exists for the
        // key.
        searchEditText.setHint(StringUtils.fetchTranslation("def_key_searchbox_hint", searchEditText.getHint().toString()));
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

        StoreUiHelper.setStatusBarColor(activity, Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
        searchEditText.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        micButton.setOnClickListener(view -> startVoiceSearch(view));
        searchEditText.setOnEditorActionListener((editorView, actionId, event) -> onSearchAction(editorView, actionId, event));

        // Live suggestions are wired only when the feature flag is on; otherwise the box submits
        // only through the search action.
        if (FeatureFlags.suggestionsEnabled) {
            searchEditText.addTextChangedListener(new TextWatcher() {


                public void afterTextChanged(Editable editable) {
                    // Clearing the box hides the suggestion cards and returns to the history card.
                    if(searchEditText.getText().toString().equals("")) {
                        keywordListCard.setVisibility(View.GONE);
                        searchListCard.setVisibility(View.GONE);
                        keywordTitle.setVisibility(View.GONE);
                        suggestedTitle.setVisibility(View.GONE);
                        searchListsCard.setVisibility(View.VISIBLE);
                    }

                }

                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                // Every text change starts a new suggestion task and refreshes the
                // subscribed-keywords section; each task reads query when its background step
                // begins.
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    query = charSequence.toString();
                    new SearchSuggestionsTask().execute();
                    updateSubscribedKeywords();
                }
            });

        }

        // A malformed color string makes parseColor throw; it is caught here so the rest of setup,
        // including showHistory, still runs.
        try {
            if (AppConfig.TOOLBAR_COLOR != null) {
                showMoreText.setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_COLOR));
                showMoreProductText.setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_COLOR));
            }
            if (AppConfig.TOOLBAR_CONTENT_COLOR != null) {
                showMoreText.setTextColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
                showMoreProductText.setTextColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        showHistory();
    }

    /**
     * A new adapter is built each time because SubscribedKeywordsTask replaces the keywords field
     * with a new list, which an earlier adapter would not see.
     */
    public void updateSubscribedKeywords() {
        if (keywords.size() > 0) {
            subscribeLayout.setVisibility(View.VISIBLE);
            subscribedAdapter = new KeywordListAdapter(context, keywords, true, SearchFragment.this);
            subscribedList.setAdapter(subscribedAdapter);
            StoreUiHelper.setListViewHeight(subscribedList);

        } else {
            subscribeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard first. While suggestionsShown is false it submits the box text as a full
     * search; otherwise products move into the keyword list view and keyword suggestions into the
     * product list view.
     */
    public void refreshSuggestions() {
        hideKeyboard(getActivity());
        if (suggestionsShown) {

            showMoreText.setVisibility(View.GONE);
            showMoreProductText.setVisibility(View.GONE);
            productAdapter.setItems(products);
            productAdapter.setHeaderMode(true);

            keywordListView.setAdapter(productAdapter);
            keywordListView.setDivider(new ColorDrawable(getResources().getColor(R.color.silver)));
            keywordListView.setDividerHeight(1);
            StoreUiHelper.fitListViewToContent(searchListView);

            productAdapter.notifyDataSetChanged();
            keywordAdapter.setItems(keywordSuggestions);
            searchListView.setAdapter(keywordAdapter);
            searchListView.setDividerHeight(0);
            StoreUiHelper.fitListViewToContent(keywordListView);

            keywordAdapter.notifyDataSetChanged();
        } else {
            submitSearch(searchEditText.getText().toString().trim());
        }
    }

    /**
     * Shows the collections section over the current collections field, and taps open results by
     * handle.
     */
    public void showCollections() {
        try {
            collectionLayout.setVisibility(View.VISIBLE);
            collectionsList.setAdapter(collectionAdapter);
            collectionAdapter.setItems(collections);
            StoreUiHelper.fitListViewToContent(collectionsList);

            collectionsList.setOnItemClickListener((adapterView, view, i, j) -> onCollectionClick(adapterView, view, i, j));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            try {
                List<String> results = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                searchEditText.setText(results.get(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        activity = getActivity();

    }


    @androidx.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onResume() {
        try {
            if (FeatureFlags.suggestionsEnabled) {

                if (products.size() > 0) {
                    searchListsCard.setVisibility(View.GONE);
                    searchListCard.setVisibility(View.VISIBLE);
                } else {
                    showHistory();
                }
            } else {
                products = new ArrayList<>();
                showHistory();
            }
            if (FeatureFlags.savedSearchNotifEnabled) {
                if (UserSession.getCurrentUser() != null) {
                    new SubscribedKeywordsTask().execute();
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
            products=new ArrayList<>();
            showHistory();
        }
        super.onResume();
        Analytics.trackScreen("Search Bar page",activity);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Subscribes the signed-in user's email to a keyword with a POST whose Authorization header is
     * built from the request URL through sha256Bytes and toHex. Both outcomes toast the returned
     * text and refetch the subscribed list, while signed-out users get a sign-in prompt instead.
     */
    public void subscribeKeyword(String keyword) {
        try {
            if (UserSession.getCurrentUser() != null) {
                ProgressDialogManager.Companion.show(context);
                String url = AppConfig.BASE_API_URL + "/v4/addkeywords?appid=" + AppConfig.APP_ID + "&type=subscribe";
                JSONObject body = new JSONObject();
                JSONObject headers = new JSONObject();
                headers.put("Authorization", StoreUiHelper.toHex(StoreUiHelper.sha256Bytes(url)));
                body.put("keyword", keyword);
                body.put("email", UserSession.getCurrentUser().email);
                ApiClient.post(url, body, headers, new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // The server's response text is shown to the user as-is.
                        StoreUiHelper.showToast(context, result);
                        if (UserSession.getCurrentUser() != null) {
                            new SubscribedKeywordsTask().execute();
                        }
                        ProgressDialogManager.Companion.dismiss();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        StoreUiHelper.showToast(context, errorMessage);
                        if (UserSession.getCurrentUser() != null) {
                            new SubscribedKeywordsTask().execute();
                            ProgressDialogManager.Companion.dismiss();
                        }
                    }
                });
            } else {
                StoreUiHelper.showToast(context, getString(R.string.pls_register_or_login));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same request as subscribeKeyword but with type=unsubscribe; here a signed-out user
     * gets no toast.
     */
    public void unsubscribeKeyword(String keyword) {
        try {
            if (UserSession.getCurrentUser() != null) {
                ProgressDialogManager.Companion.show(context);
                String url = AppConfig.BASE_API_URL + "/v4/addkeywords?appid=" + AppConfig.APP_ID + "&type=unsubscribe";
                JSONObject body = new JSONObject();
                JSONObject headers = new JSONObject();
                headers.put("Authorization", StoreUiHelper.toHex(StoreUiHelper.sha256Bytes(url)));
                body.put("keyword", keyword);
                body.put("email", UserSession.getCurrentUser().email);
                ApiClient.post(url, body, headers, new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        StoreUiHelper.showToast(context, result);
                        if (UserSession.getCurrentUser() != null) {
                            new SubscribedKeywordsTask().execute();
                        }
                        ProgressDialogManager.Companion.dismiss();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        StoreUiHelper.showToast(context, errorMessage);
                        if (UserSession.getCurrentUser() != null) {
                            new SubscribedKeywordsTask().execute();
                            ProgressDialogManager.Companion.dismiss();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches suggestions for the current query off the main thread, then fills every result
     * section. One task starts per keystroke, and each one overwrites the shared list fields when
     * it finishes.
     */
    public class SearchSuggestionsTask extends AsyncTask<String, Integer, Void> {


        JSONObject response;

        @Override
        protected Void doInBackground(String... input) {
            // Reads the outer query field at run time rather than a parameter, so it uses whatever
            // the box held when this step starts.
            response = ApiClient.searchProducts(query, 1, "", "relevance", "", true);
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // The answer is read here, on the main thread, as the shown lists and their taps
            // use these fields; a page left before it came shows nothing.
            if (!isAdded()) return;
            if (response != null) {
                // Each parse below is guarded separately, so a section that fails to parse keeps
                // its previous contents.
                products = ProductParser.parseProducts(response);
                try {
                    // Only the first three products are shown as suggestions
                    if (products.size() > 3) {
                        // subList keeps only indexes 0 to 2, so seven parsed items become three.
                        products = products.subList(0, 3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    keywordSuggestions = (ArrayList) ProductParser2.parseKeywords(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    collections = (ArrayList)ProductParser2.parseCollections(response);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    articles = (ArrayList)ProductParser2.parseArticles(response);

                }catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    pages = (ArrayList)ProductParser2.parsePages(response);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Both show-more links are hidden first; the layout methods below turn one back on
            // when three products came back.
            showMoreText.setVisibility(View.GONE);
            showMoreProductText.setVisibility(View.GONE);
            // With a null response the fields still hold their earlier contents, and those are
            // shown again here.
            if (products != null) {
                if (products.size() > 0) {
                    searchScroll.setVisibility(View.VISIBLE);
                    noProductsLayout.setVisibility(View.GONE);
                    if (FeatureFlags.switch_search_suggestion_section) {
                        showKeywordLayout(products);
                    } else {
                        showProductLayout(products);
                    }
                    // Each extra section shows only when its list is non-empty and is hidden
                    // otherwise, so sections from an earlier query do not stay on screen.
                    if (collections.size() > 0) {
                        showCollections();
                    } else {
                        collectionLayout.setVisibility(View.GONE);
                    }
                    if (articles.size() > 0) {
                        showArticles();
                    }else {
                        articlesLayout.setVisibility(View.GONE);
                    }
                    if (pages.size() > 0) {
                        showPages();
                    } else {
                        pagesLayout.setVisibility(View.GONE);
                    }
                } else {

                    // With no products the no-products panel shows, unless the box is empty, in
                    // which case history returns instead.
                    searchScroll.setVisibility(View.GONE);

                    noProductsLayout.setVisibility(View.VISIBLE);

                    if (searchEditText.getText().toString().isEmpty()) {
                        showHistory();
                        noProductsLayout.setVisibility(View.GONE);
                        keywordTextLayout.setVisibility(View.GONE);
                        suggestedTitle.setVisibility(View.GONE);
                        searchScroll.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                showHistory();
            }
        }

    }


    /**
     * Fetches the signed-in user's subscribed keywords; every caller checks first that a user
     * exists, since the URL is built from the current user's email.
     */
    public class SubscribedKeywordsTask extends AsyncTask<String, Integer, Void> {
        JSONObject response;

        @Override
        protected Void doInBackground(String... input) {
            // The email is URL-encoded so that characters such as + or @ pass through the query
            // string intact.
            String url = AppConfig.BASE_API_URL + "/v4/listofcurrentlysubscribedkeywords?appid=" + AppConfig.APP_ID + "&email=" + Uri.encode(UserSession.getCurrentUser().email);
            JSONObject headers = new JSONObject();
            try {
                headers.put("Authorization", StoreUiHelper.toHex(StoreUiHelper.sha256Bytes(url)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            response = HttpJsonClient.get(url, headers);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // keywords is reset before parsing, and the view is refreshed only after the whole
            // array parses, so a missing key or a JSON error leaves the shown list unchanged.
            keywords = new ArrayList<>();
            if (response != null && response.has("currently_susbscribed")) {
                try {
                    JSONArray jsonArray = response.getJSONArray("currently_susbscribed");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        KeywordItem keywordItem = new KeywordItem();
                        keywordItem.setKeyword(obj.optString("keyword"));
                        if (obj.has("recently_added_product_ids")) {
                            JSONArray products = obj.getJSONArray("recently_added_product_ids");
                            ArrayList<String> list = new ArrayList<>();
                            for (int x = 0; x < products.length(); x++) {
                                // Each product id is kept as text, so a numeric 42 becomes "42".
                                list.add(products.get(x).toString());
                            }
                            keywordItem.setRecentProductId(list);
                        }
                        keywords.add(keywordItem);
                    }
                    updateSubscribedKeywords();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
