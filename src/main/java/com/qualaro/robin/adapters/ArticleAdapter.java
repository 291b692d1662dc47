/*
 * Feeds a list view one row per Article from item_article. updateArticles swaps the list and
 * notifies the view, so callers need no extra refresh.
 */
package com.qualaro.robin.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualaro.robin.R;

import app.shared.model.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * The blog's articles: cover image (when the article has one), title, and date with author. Taps
 * are handled by the list's item click listener.
 */
public class ArticleAdapter extends BaseAdapter {

    private final Activity activity;
    private List<Article> articles;

    public ArticleAdapter(Activity activity, List<Article> articles) {
        this.activity = activity;
        // Null becomes an empty list here and in updateArticles, so getCount is never asked of a
        // null list.
        this.articles = articles == null ? new ArrayList<Article>() : articles;
    }

    public void updateArticles(List<Article> articles) {
        this.articles = articles == null ? new ArrayList<Article>() : articles;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_article, parent, false);
        }
        Article article = articles.get(position);
        ImageView image = convertView.findViewById(R.id.article_image);
        String imageUrl = article.getImageUrl();
        // Visibility is set in both branches because a recycled row may arrive hidden from an
        // earlier article that had no image.
        if (imageUrl == null || imageUrl.isEmpty()) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            Glide.with(activity).load(imageUrl).into(image);
        }
        ((TextView) convertView.findViewById(R.id.article_title)).setText(article.getTitle());
        // A null createdAt is treated as empty, giving an empty date part.
        String date = article.getCreatedAt() == null ? "" : article.getCreatedAt();
        // created_at is an ISO time; its date part is shown.
        if (date.length() > 10) date = date.substring(0, 10);
        // A non-empty author is added after a space, a middle dot and a space. A null or empty
        // author adds nothing, so the line is just the date, or blank when the date is empty too.
        String author = article.getAuthor() == null || article.getAuthor().isEmpty() ? "" : " · " + article.getAuthor();
        ((TextView) convertView.findViewById(R.id.article_meta)).setText(date + author);
        return convertView;
    }
}
