/*
 * Feeds a list widget one row per Category, each row showing that category's name in a custom-font
 * text view. Row views are inflated once and then recycled, with a small holder kept in each
 * view's tag so that reused rows skip the view lookup.
 */
package com.qualaro.robin.fragment;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualaro.robin.R;
import com.qualaro.widget.other.FontTextView;

import app.data.model.Category;

import java.util.ArrayList;
import java.util.List;

public class ItemNameAdapter extends BaseAdapter
{
    private Context context;
    private List<Category> items = new ArrayList<>();

    public ItemNameAdapter( Context context, List<Category> items)
    {
        this.context = context;
        // Keeps a reference to the caller's list rather than a copy, so later changes to that list
        // appear once the adapter is told its data changed.
        this.items =  items;
    }

    public int getCount() {

        Log.e("sizes","is"+ items.size());
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the row ID, so IDs shift when items are inserted or removed.
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("Inside","GetView");


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Category catalogEntry = items.get(position);

        ItemViewHolder holder;
        if (convertView == null)
        {

                convertView = inflater.inflate(R.layout.repeat_list, null);

                holder = new ItemViewHolder();

                holder.nameText = (FontTextView) convertView.findViewById(R.id.text_name);

                convertView.setTag(holder);
        }
        else
        {
            // A recycled row carries the holder that was set when it was inflated above, so its
            // tag can be cast directly.
            holder = (ItemViewHolder) convertView.getTag();

        }

        holder.nameText.setText(catalogEntry.getName());

        return convertView;
    }


    static class ItemViewHolder
    {
        FontTextView nameText;
    }

}
