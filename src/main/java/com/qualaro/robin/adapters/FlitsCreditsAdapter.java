/*
 * Lists credit history entries in a plain list view, one item_credit_history row per entry. Each
 * row's description, points and creation time are copied straight into its text views. The list is
 * fixed at construction and there is no setter, so new history needs a new adapter.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.robin.R;

import store.core.model.CreditHistoryEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The Flits store-credit history: what each line was for, when, and the credits it added or took.
 */
public class FlitsCreditsAdapter extends BaseAdapter {

    private final Context context;
    private final List<CreditHistoryEntry> history;

    public FlitsCreditsAdapter(Context context, List<CreditHistoryEntry> history) {
        this.context = context;
        // A null history becomes an empty list, so the view shows no rows instead of failing in
        // getCount.
        this.history = history == null ? new ArrayList<CreditHistoryEntry>() : history;
    }

    @Override
    public int getCount() {
        return history.size();
    }

    @Override
    public Object getItem(int position) {
        return history.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_credit_history, parent, false);
        }
        // Points and date are shown exactly as the entry returns them, with no formatting here.
        CreditHistoryEntry entry = history.get(position);
        ((TextView) convertView.findViewById(R.id.credit_description)).setText(entry.getDescription());
        ((TextView) convertView.findViewById(R.id.credit_points)).setText(entry.getPoints());
        ((TextView) convertView.findViewById(R.id.credit_date)).setText(entry.getCreatedAt());
        return convertView;
    }
}
