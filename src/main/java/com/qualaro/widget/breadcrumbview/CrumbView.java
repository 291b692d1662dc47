/*
 * Shows a row of TextViews, one per back stack entry of a FragmentActivity's support fragment
 * manager, rebuilt whenever that back stack changes. setActivity moves the listener from any
 * earlier manager to the new one and draws the crumbs at once; detaching from the window removes
 * it. The row scrolls horizontally without a scroll bar and is moved to its right end after each
 * rebuild.
 */
package com.qualaro.widget.breadcrumbview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.qualaro.utils.StoreUiHelper;

/**
 * The breadcrumb of the category drawer: the breadcrumb titles of the activity's back stack
 * entries, separated by "›", the last one current. Tapping an earlier crumb goes back to that
 * level.
 */
public class CrumbView extends HorizontalScrollView {

    private final LinearLayout crumbs;
    private FragmentManager fragmentManager;
    /**
     * Kept in a field so the object removed is the same one that was added.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = this::showCrumbs;

    public CrumbView(Context context) {
        this(context, null);
    }

    public CrumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        crumbs = new LinearLayout(context);
        crumbs.setOrientation(LinearLayout.HORIZONTAL);
        addView(crumbs);
    }

    public void setActivity(Activity activity) {
        // Unregistered from the earlier manager first, so repeated calls never leave two managers
        // calling back.
        if (fragmentManager != null) fragmentManager.removeOnBackStackChangedListener(backStackListener);
        if (!(activity instanceof FragmentActivity)) return;
        fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        showCrumbs();
    }

    private void showCrumbs() {
        crumbs.removeAllViews();
        // With an empty back stack the row stays empty.
        int count = fragmentManager.getBackStackEntryCount();
        int padding = StoreUiHelper.dpToPx(6.0);
        for (int i = 0; i < count; i++) {
            final FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            CharSequence title = entry.getBreadCrumbTitle();
            TextView crumb = new TextView(getContext());
            crumb.setPadding(padding, padding, padding, padding);
            // Every crumb after the first starts with the separator.
            crumb.setText(i == 0 ? title : "› " + title);
            if (i < count - 1) {
                // Flags 0 pop the entries above this one and keep it; the last crumb gets no
                // listener since it is the current level.
                crumb.setOnClickListener(v -> fragmentManager.popBackStack(entry.getId(), 0));
            }
            crumbs.addView(crumb);
        }
        // Posted so the scroll runs after the new crumbs are laid out and their width is known.
        post(() -> fullScroll(FOCUS_RIGHT));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the manager from rebuilding a view no longer in the window.
        if (fragmentManager != null) fragmentManager.removeOnBackStackChangedListener(backStackListener);
        super.onDetachedFromWindow();
    }
}
