package com.qualaro.robin.kotlin.customWidget

import android.content.Context
import android.view.View

/**
 * A node of a TreeView: its value, the binder that draws its row, its click listener and its
 * children.
 */
class TreeNode(val value: Any?) {

    private val children = ArrayList<TreeNode>()
    var parent: TreeNode? = null
        private set
    var nodeBinder: NodeBinder<*>? = null
        private set
    var nodeClickListener: ClickListener? = null
        private set
    var isExpanded = false

    /** 0 for the root, 1 for its children, and so on. */
    val level: Int
        get() = (parent?.level ?: -1) + 1

    fun getChildren(): List<TreeNode> = children

    fun addChild(child: TreeNode): TreeNode {
        child.parent = this
        children.add(child)
        return this
    }

    fun setBinder(binder: NodeBinder<*>) {
        nodeBinder = binder
    }

    fun setClickListener(listener: ClickListener) {
        nodeClickListener = listener
    }

    interface ClickListener {
        fun onClick(node: TreeNode?, value: Any?)
    }

    /** Draws a node's row from its value; toggleSelection hears the node open and close. */
    abstract class NodeBinder<T>(val context: Context) {
        abstract fun createNodeView(treeNode: TreeNode?, value: T): View

        open fun toggleSelection(selected: Boolean) {}
    }

    companion object {
        fun root(): TreeNode = TreeNode(null)
    }
}
