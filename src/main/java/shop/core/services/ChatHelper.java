/*
 * Opens chat using ChatWidget's static chatType and chatValue; a null or blank value does nothing.
 */
package shop.core.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import store.core.features.ChatWidget;

/**
 * Opens the store's chat: Messenger with the store's page, WhatsApp with its number, or the web
 * chat page over the current screen.
 */
public class ChatHelper {

    public static void openChat(Context context, Activity activity) {
        String value = ChatWidget.chatValue == null ? "" : ChatWidget.chatValue.trim();
        if (value.isEmpty()) return;
        if (ChatWidget.chatType == ChatWidget.CHAT_WHATSAPP) {
            // Keeps digits only for the wa.me link: "+1 (555) 010" becomes "1555010".
            open(context, "https://wa.me/" + value.replaceAll("[^0-9]", ""));
        } else if (ChatWidget.chatType == ChatWidget.CHAT_MESSENGER) {
            open(context, value.startsWith("http") ? value : "https://m.me/" + value);
        } else if (activity != null) {
            ChatWidget.showWebChat(activity, value);
        } else {
            open(context, value);
        }
    }

    private static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
