package com.qualaro.robin.kotlin.customWidget

import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * Rows of a TreeNode tree, each node's children in a box under its row. With collapsible set,
 * tapping a node that has children opens or closes that box; every tap also reaches the node's
 * click listener.
 */
class TreeView(private val context: Context, private val root: TreeNode) {

    private var collapsible = false
    private var style = 0

    val view: View by lazy {
        val container = LinearLayout(context)
        container.orientation = LinearLayout.VERTICAL
        root.getChildren().forEach { container.addView(nodeView(it)) }
        container
    }

    fun setCollapsible(collapsible: Boolean) {
        this.collapsible = collapsible
    }

    /** The style of the boxes holding a node's children. */
    fun setStyle(style: Int) {
        this.style = style
    }

    @Suppress("UNCHECKED_CAST")
    private fun nodeView(node: TreeNode): View {
        val wrapper = LinearLayout(context)
        wrapper.orientation = LinearLayout.VERTICAL
        val binder = node.nodeBinder as TreeNode.NodeBinder<Any?>?
        val row = binder?.createNodeView(node, node.value) ?: View(context)
        wrapper.addView(row)
        val childBox = LinearLayout(context, null, 0, style)
        childBox.orientation = LinearLayout.VERTICAL
        node.getChildren().forEach { childBox.addView(nodeView(it)) }
        childBox.visibility = if (node.isExpanded) View.VISIBLE else View.GONE
        wrapper.addView(childBox)
        row.setOnClickListener {
            if (collapsible && node.getChildren().isNotEmpty()) {
                node.isExpanded = !node.isExpanded
                childBox.visibility = if (node.isExpanded) View.VISIBLE else View.GONE
                binder?.toggleSelection(node.isExpanded)
            }
            node.nodeClickListener?.onClick(node, node.value)
        }
        return wrapper
    }
}
