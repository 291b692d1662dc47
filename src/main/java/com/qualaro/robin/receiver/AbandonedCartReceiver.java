/*
 * When a broadcast arrives, the item count is read through CartHelper.getCartCount from the
 * application's DatabaseHelper. When that count is positive, the receiver makes sure the
 * notification channel exists, builds a pending intent to CartActivity and posts one notification
 * under a fixed id.
 */
package com.qualaro.robin.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.qualaro.robin.R;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.robin.storage.CartHelper;

import app.core.model.AppConfig;

/**
 * Reminds the customer of a cart left with products in it: when its broadcast arrives and the
 * cart is not empty, a notification shows how many items wait there and opens the cart.
 */
public class AbandonedCartReceiver extends BroadcastReceiver {

    static final String CHANNEL_ID = "abandoned_cart";

    @Override
    public void onReceive(Context context, Intent intent) {
        DatabaseHelper cartStore = MyApplicationKt.Companion.getInstance().getRobinSettings();
        // A null DatabaseHelper yields a null count, which the next check treats like an empty
        // cart.
        Integer count = cartStore == null ? null : CartHelper.getCartCount(cartStore);
        if (count == null || count == 0) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0; creating the same id again on each broadcast does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, AppConfig.APP_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent openCart = new Intent(context, CartActivity.class);
        // The receiver's context is not an activity, so starting one from it needs a new task.
        openCart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openCart,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(AppConfig.APP_NAME)
                .setContentText(context.getString(R.string.items_in_cart_label) + ": " + count)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The id is the same for every post, so a newer count replaces the earlier notification
        // instead of adding another.
        manager.notify(CHANNEL_ID.hashCode(), builder.build());
    }
}
