// Stand-in for atv (AndroidTreeView): TreeNode, a node of the tree with its value, view holder and click listener
package com.unnamed.b.atv.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeNode {
    private final Object mValue;
    private final List<TreeNode> children = new ArrayList<>();
    private TreeNode mParent;
    private BaseNodeViewHolder mViewHolder;
    private TreeNodeClickListener mClickListener;
    private boolean mExpanded;

    /**
     * The library's root is also made unselectable, and this stub has no selection at all.
     */
    public static TreeNode root() {
        return new TreeNode(null);
    }

    public TreeNode(Object value) {
        mValue = value;
    }

    public TreeNode addChild(TreeNode childNode) {
        childNode.mParent = this;
        children.add(childNode);
        return this;
    }

    public List<TreeNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public Object getValue() {
        return mValue;
    }

    public TreeNode getParent() {
        return mParent;
    }

    /** 0 for the root, 1 for its children, and so on. */
    public int getLevel() {
        int level = 0;
        for (TreeNode node = mParent; node != null; node = node.mParent) level++;
        return level;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public TreeNode setExpanded(boolean expanded) {
        mExpanded = expanded;
        return this;
    }

    public TreeNode setViewHolder(BaseNodeViewHolder viewHolder) {
        mViewHolder = viewHolder;
        if (viewHolder != null) viewHolder.mNode = this;
        return this;
    }

    public BaseNodeViewHolder getViewHolder() {
        return mViewHolder;
    }

    public TreeNode setClickListener(TreeNodeClickListener listener) {
        mClickListener = listener;
        return this;
    }

    public TreeNodeClickListener getClickListener() {
        return mClickListener;
    }

    public interface TreeNodeClickListener {
        void onClick(TreeNode node, Object value);
    }

    /** Makes the row of a node; the tree puts the rows of its children below it. */
    public static abstract class BaseNodeViewHolder<E> {
        protected AndroidTreeView tView;
        protected TreeNode mNode;
        protected int containerStyle;
        protected Context context;
        private View mView;
        private View mNodeView;
        private LinearLayout mNodeItems;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(TreeNode node, E value);

        /** Called when the node opens (true) or closes (false). */
        public void toggle(boolean active) {
        }

        @SuppressWarnings("unchecked")
        public View getView() {
            if (mView == null) {
                LinearLayout wrapper = new LinearLayout(context);
                wrapper.setOrientation(LinearLayout.VERTICAL);
                mNodeView = createNodeView(mNode, (E) mNode.getValue());
                wrapper.addView(mNodeView);
                mNodeItems = new LinearLayout(context, null, 0, containerStyle);
                mNodeItems.setOrientation(LinearLayout.VERTICAL);
                mNodeItems.setVisibility(View.GONE);
                wrapper.addView(mNodeItems, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mView = wrapper;
            }
            return mView;
        }

        /** The row made by createNodeView. */
        public View getNodeView() {
            // The row is made once and kept, unlike the library, whose getNodeView calls
            // createNodeView again on every call.
            getView();
            return mNodeView;
        }

        /** Holds the rows of the children. */
        public ViewGroup getNodeItemsView() {
            getView();
            return mNodeItems;
        }

        public void setTreeViev(AndroidTreeView treeView) {
            tView = treeView;
        }

        public void setContainerStyle(int style) {
            containerStyle = style;
        }

        public boolean isInitialized() {
            return mView != null;
        }
    }
}
