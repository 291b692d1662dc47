// Stand-in for atv (AndroidTreeView): AndroidTreeView, shows a TreeNode tree whose nodes open and close on click
package com.unnamed.b.atv.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.unnamed.b.atv.model.TreeNode;

public class AndroidTreeView {
    private final Context mContext;
    private final TreeNode mRoot;
    private boolean mUseDefaultAnimation;
    private int containerStyle;
    private View mView;

    public AndroidTreeView(Context context, TreeNode root) {
        mContext = context;
        mRoot = root;
    }

    public void setDefaultAnimation(boolean defaultAnimation) {
        mUseDefaultAnimation = defaultAnimation;
    }

    /** Style of the containers holding the children of each node (e.g. their indent). */
    public void setDefaultContainerStyle(int style) {
        containerStyle = style;
    }

    /** The rows of the root's children, each opening to its own children; the same view on every call. */
    public View getView() {
        // The view is built once and cached as a plain LinearLayout. The library instead builds a
        // new ScrollView on each call and gives the root a view holder of its own.
        if (mView == null) {
            LinearLayout view = new LinearLayout(mContext);
            view.setOrientation(LinearLayout.VERTICAL);
            for (TreeNode node : mRoot.getChildren()) addNode(view, node);
            mRoot.setExpanded(true);
            mView = view;
        }
        return mView;
    }

    public void collapseAll() {
        for (TreeNode node : mRoot.getChildren()) collapseNode(node, true);
    }

    public void collapseNode(TreeNode node) {
        collapseNode(node, false);
    }

    private void expandNode(TreeNode node) {
        TreeNode.BaseNodeViewHolder<?> holder = node.getViewHolder();
        ViewGroup items = holder.getNodeItemsView();
        // Child rows are built only on the first expand and reused after that, whereas the library
        // removes and re-adds them on every expand.
        if (items.getChildCount() == 0) {
            for (TreeNode child : node.getChildren()) addNode(items, child);
        }
        node.setExpanded(true);
        items.setVisibility(View.VISIBLE);
        holder.toggle(true);
    }

    private void collapseNode(TreeNode node, boolean includeSubnodes) {
        node.setExpanded(false);
        TreeNode.BaseNodeViewHolder<?> holder = node.getViewHolder();
        if (holder != null && holder.isInitialized()) {
            holder.getNodeItemsView().setVisibility(View.GONE);
            holder.toggle(false);
        }
        if (includeSubnodes) {
            for (TreeNode child : node.getChildren()) collapseNode(child, true);
        }
    }

    private void toggleNode(TreeNode node) {
        if (node.isExpanded()) {
            collapseNode(node, false);
        } else {
            expandNode(node);
        }
    }

    // The listener sees the node as it was before the click opens or closes it
    private void addNode(ViewGroup container, final TreeNode node) {
        TreeNode.BaseNodeViewHolder<?> holder = node.getViewHolder();
        holder.setTreeViev(this);
        if (containerStyle != 0) holder.setContainerStyle(containerStyle);
        View view = holder.getView();
        if (mUseDefaultAnimation && view instanceof ViewGroup) ((ViewGroup) view).setLayoutTransition(new LayoutTransition());
        container.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.getNodeView().setOnClickListener(v -> {
            if (node.getClickListener() != null) node.getClickListener().onClick(node, node.getValue());
            toggleNode(node);
        });
        if (node.isExpanded()) expandNode(node);
    }
}
