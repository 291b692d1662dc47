package com.qualaro.robin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.model.AppConfig;
import standin.rest.RestServer;

/**
 * Runs the app as Android would under Robolectric: the stand-in backends on the port the app's settings name,
 * the launcher activity from the manifest, then each screen it starts, with the main looper and the network
 * threads running until the screen settles.
 */
public final class AppRun {

    private static RestServer server;

    /**
     * Starts the stand-ins once for each Robolectric sandbox, on a free port, and points the app's settings
     * (which name the default port) at it, so that runs side by side don't meet.
     */
    public static synchronized void startBackends() throws Exception {
        if (server == null) {
            server = new RestServer();
            String port = ":" + server.start(0);
            String usual = ":" + RestServer.DEFAULT_PORT;
            AppConfig.BASE_API_URL = AppConfig.BASE_API_URL.replace(usual, port);
            AppConfig.RETROFIT_BASE_API_URL = AppConfig.RETROFIT_BASE_API_URL.replace(usual, port);
            AppConfig.OTP_LOGIN_BASE_API_URL = AppConfig.OTP_LOGIN_BASE_API_URL.replace(usual, port);
            AppConfig.STORE_URL = AppConfig.STORE_URL.replace(usual, port);
            AppConfig.SHOPIFY_DOMAIN = AppConfig.SHOPIFY_DOMAIN.replace(usual, port);
        }
    }

    public static RestServer backend() {
        return server;
    }

    /** The launcher activity of the manifest, started as the home screen starts it, on a working network. */
    public static Activity launch() {
        online(true);
        return start(launchIntent());
    }

    /** The intent the home screen starts the app with. */
    public static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** A working (validated) network, or one that is there but doesn't reach the internet. */
    public static void online(boolean up) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (up) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Creates, starts and shows the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows the screens the app opens, from this one, until one stays for a while; returns it. */
    public static Activity follow(Activity from, long timeoutMs) {
        Activity current = from;
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                idle(200);
                continue;
            }
            current = start(next);
            end = System.currentTimeMillis() + timeoutMs;
        }
        return current;
    }

    /** Runs the main looper, letting network answers arrive, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(100);
        }
        return true;
    }

    /** Draws the window frame by frame for a while, so animations run by drawing (a drawer sliding) go on. */
    public static void frames(Activity activity, long ms) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(bitmap));
        }
    }

    public static void settle() {
        idle(300);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms / 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a person sees on the screen. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts a person sees in this view (a dialog's window, a list row...). */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** The text of the toast shown last, plain or in its own layout; null when none showed. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        if (toast.getView() == null) return ShadowToast.getTextOfLatestToast();
        return toastText(toast.getView());
    }

    private static String toastText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            String text = toastText(((ViewGroup) view).getChildAt(i));
            if (text != null && !text.isEmpty()) return text;
        }
        return null;
    }

    /**
     * Taps the view showing this text as a person would: its nearest clickable parent is clicked, or else the row of
     * a list holding it is clicked as that list's item, or touched in a RecyclerView. False when no view shows the text.
     */
    public static boolean tap(Activity activity, String text) {
        return tap(activity.getWindow().getDecorView(), text);
    }

    /** The same, among the views under root (a drawer, a dialog's window...). */
    public static boolean tap(View root, String text) {
        View view = withText(root, text);
        for (View child = view; child != null && child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof android.widget.AdapterView && !child.isClickable()) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                settle();
                return true;
            }
            if (parent instanceof androidx.recyclerview.widget.RecyclerView && !child.isClickable()) {
                touch((ViewGroup) parent, child);
                return true;
            }
            if (child.isClickable()) {
                child.performClick();
                settle();
                return true;
            }
        }
        return false;
    }

    /** A finger's tap on the middle of this row of a list that watches touches (a RecyclerView's item listeners). */
    public static void touch(ViewGroup list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(down);
        list.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        settle();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(String.valueOf(((TextView) view).getText()).trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Scrolls to the end of the scroll view and tells its window's scroll listeners, as the next drawn frame does on a
     * device (Robolectric draws no frames).
     */
    public static void scrollToEnd(android.widget.ScrollView scroll) {
        scroll.scrollTo(0, scroll.getChildAt(scroll.getChildCount() - 1).getBottom() - scroll.getHeight());
        try {
            java.lang.reflect.Method dispatch = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
            dispatch.setAccessible(true);
            dispatch.invoke(scroll.getViewTreeObserver());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /** Opens the screen's side menu (the start drawer of its DrawerLayout), as its menu button does, and taps the text in it. */
    public static boolean tapInMenu(Activity activity, String text) {
        androidx.drawerlayout.widget.DrawerLayout menu = drawerLayout(activity.getWindow().getDecorView());
        if (menu == null) return false;
        menu.openDrawer(androidx.core.view.GravityCompat.START, false);
        settle();
        return tap(menu, text);
    }

    private static androidx.drawerlayout.widget.DrawerLayout drawerLayout(View view) {
        if (view instanceof androidx.drawerlayout.widget.DrawerLayout) return (androidx.drawerlayout.widget.DrawerLayout) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            androidx.drawerlayout.widget.DrawerLayout found = drawerLayout(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Draws the window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
