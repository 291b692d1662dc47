package com.qualaro.widget.tree;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualaro.robin.R;
import com.qualaro.utils.StoreUiHelper;
import com.unnamed.b.atv.model.TreeNode;

/**
 * A category with sub-categories in the category tree: its row shows the name, the image when
 * there is one, and an arrow that turns while the node is open.
 */
public class ParentNode extends TreeNode.BaseNodeViewHolder<ParentNode.ParentNodeInfo> {

    /** What a parent row shows; fontSize (sp) and itemHeight (dp) apply when positive. */
    public static class ParentNodeInfo {
        public String name;
        public String imageUrl;
        public int fontSize = -1;
        public int itemHeight = -1;
        public int leftPadding = 0;

        public ParentNodeInfo(String name, String imageUrl) {
            this.name = name;
            this.imageUrl = imageUrl;
        }
    }

    private ImageView arrow;

    public ParentNode(Context context) {
        super(context);
    }

    /**
     * A tree row (item_tree_node): name, optional image, the arrow for parents, indented by
     * leftPadding dp plus 16dp for each level below the first.
     */
    public static View createRow(Context context, String name, String imageUrl, int fontSize, int itemHeight,
                                 int leftPadding, int level, boolean parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.item_tree_node, null, false);
        TextView text = row.findViewById(R.id.node_text);
        text.setText(name);
        if (fontSize > 0) text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        if (itemHeight > 0) row.setMinimumHeight(StoreUiHelper.dpToPx(itemHeight));
        ImageView image = row.findViewById(R.id.node_image);
        if (imageUrl != null && !imageUrl.isEmpty()) {
            image.setVisibility(View.VISIBLE);
            Glide.with(context).load(imageUrl).into(image);
        }
        row.findViewById(R.id.node_arrow).setVisibility(parent ? View.VISIBLE : View.GONE);
        row.setPadding(StoreUiHelper.dpToPx(leftPadding + 16 * Math.max(0, level - 1)), row.getPaddingTop(),
                row.getPaddingRight(), row.getPaddingBottom());
        return row;
    }

    @Override
    public View createNodeView(TreeNode node, ParentNodeInfo value) {
        View row = createRow(context, value.name, value.imageUrl, value.fontSize, value.itemHeight,
                value.leftPadding, node.getLevel(), true);
        arrow = row.findViewById(R.id.node_arrow);
        return row;
    }

    @Override
    public void toggle(boolean active) {
        if (arrow != null) arrow.setRotation(active ? 180f : 0f);
    }
}
