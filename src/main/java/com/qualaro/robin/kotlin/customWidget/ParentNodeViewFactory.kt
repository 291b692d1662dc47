package com.qualaro.robin.kotlin.customWidget

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.qualaro.robin.R
import com.qualaro.widget.tree.ParentNode

/**
 * Draws a parent category's row in a TreeView: name, image and the arrow that turns while open.
 */
class ParentNodeViewFactory(context: Context) : TreeNode.NodeBinder<ParentNode.ParentNodeInfo>(context) {

    private var arrow: ImageView? = null

    override fun createNodeView(treeNode: TreeNode?, value: ParentNode.ParentNodeInfo): View {
        val row = ParentNode.createRow(
            context, value.name, value.imageUrl, value.fontSize, value.itemHeight,
            value.leftPadding, treeNode?.level ?: 1, true
        )
        arrow = row.findViewById(R.id.node_arrow)
        return row
    }

    override fun toggleSelection(selected: Boolean) {
        arrow?.rotation = if (selected) 180f else 0f
    }
}
