/*
 * Displays notifications in a RecyclerView using the shared item_media_row layout, with title,
 * message and received time in its three text views. A tap turns the notification into an
 * ActionItem and passes it to NavigationUtils.openDeepLink with the activity, so notifications
 * route like other in-app actions. setNotifications swaps the list without notifying.
 */
package com.qualaro.robin.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.qualaro.robin.R;
import com.qualaro.utils.NavigationUtils;

import model.ActionItem;
import model.Notification;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification inbox: image, title, message and when it arrived. Tapping one opens what it
 * points at (its type and value), like any other action.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    private final Context context;
    /**
     * Kept alongside the context because openDeepLink takes both.
     */
    private final Activity activity;
    private List<Notification> notifications = new ArrayList<>();

    public NotificationsAdapter(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Null becomes an empty list, so getItemCount returns 0. The caller triggers the refresh.
     */
    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications == null ? new ArrayList<Notification>() : notifications;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_media_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Notification notification = notifications.get(position);
        holder.title.setText(notification.getTitle());
        holder.text.setText(notification.getMessage());
        holder.meta.setText(notification.getReceivedAt());
        // A missing or empty image URL hides the image view. The VISIBLE branch is needed because
        // a recycled holder may have been hidden for an earlier notification.
        if (notification.getImageUrl() == null || notification.getImageUrl().isEmpty()) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(context).load(notification.getImageUrl()).into(holder.image);
        }
        holder.itemView.setOnClickListener(v -> {
            // A new ActionItem is built on each tap from the notification's title, type and value.
            // The title goes in as the name, and "Notification" is passed as the source label.
            ActionItem item = new ActionItem();
            item.setName(notification.getTitle());
            item.setType(notification.getType());
            item.setValue(notification.getValue());
            NavigationUtils.openDeepLink(activity, context, item, "Notification");
        });
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, text, meta;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_image);
            title = itemView.findViewById(R.id.item_title);
            text = itemView.findViewById(R.id.item_text);
            meta = itemView.findViewById(R.id.item_meta);
        }
    }
}
