package com.qualaro.widget.tree;

import android.content.Context;
import android.view.View;

import com.unnamed.b.atv.model.TreeNode;

/**
 * A category without sub-categories in the category tree: its row shows the name and the image
 * when there is one.
 */
public class LeafNode extends TreeNode.BaseNodeViewHolder<LeafNode.LeafNodeInfo> {

    /** What a leaf row shows; fontSize (sp) and itemHeight (dp) apply when positive. */
    public static class LeafNodeInfo {
        public String name;
        public String imageUrl;
        public int fontSize = -1;
        public int itemHeight = -1;
        public int leftPadding = 0;

        public LeafNodeInfo(String name, String imageUrl) {
            this.name = name;
            this.imageUrl = imageUrl;
        }
    }

    public LeafNode(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, LeafNodeInfo value) {
        return ParentNode.createRow(context, value.name, value.imageUrl, value.fontSize, value.itemHeight,
                value.leftPadding, node.getLevel(), false);
    }
}
