package com.qualaro.robin.adapters;

import android.content.Context;

import app.data.model.ArticleItem;

import java.util.List;

/**
 * Blog articles found by a search; a row shows the article name.
 */
public class ArticleSearchAdapter extends SearchTextAdapter<ArticleItem> {

    public ArticleSearchAdapter(Context context, List<ArticleItem> items) {
        super(context, items);
    }

    /** The search screen's name for setItems. */
    public void setArticles(List<ArticleItem> items) {
        setItems(items);
    }

    @Override
    String textOf(ArticleItem item) {
        return item.getName();
    }
}
