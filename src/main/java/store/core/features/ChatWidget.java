package store.core.features;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The store's chat button, set from the store settings: its icon, the kind of chat
 * (CHAT_MESSENGER, CHAT_WHATSAPP, or a web chat) and the page, number or link it opens. A web
 * chat shows over the screen until back closes it.
 */
public class ChatWidget {

    public static final int CHAT_MESSENGER = 5;
    public static final int CHAT_WHATSAPP = 6;

    public static String iconUrl = null;
    public static int chatType = 0;
    public static String chatValue = "";

    private static WebView openChat;

    /** Shows the web chat page over the activity's content. */
    public static void showWebChat(Activity activity, String url) {
        closeWebChat();
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        openChat = webView;
    }

    private static void closeWebChat() {
        if (openChat != null && openChat.getParent() instanceof ViewGroup) {
            ((ViewGroup) openChat.getParent()).removeView(openChat);
            openChat.destroy();
        }
        openChat = null;
    }

    /**
     * Back first goes back in an open web chat, then closes it; true when it did either. A chat
     * left on a screen that is gone is released and takes no back press.
     */
    public static boolean consumeBackPress() {
        if (openChat != null && !openChat.isAttachedToWindow()) closeWebChat();
        if (openChat == null || openChat.getVisibility() != View.VISIBLE) return false;
        if (openChat.canGoBack()) {
            openChat.goBack();
        } else {
            closeWebChat();
        }
        return true;
    }
}
