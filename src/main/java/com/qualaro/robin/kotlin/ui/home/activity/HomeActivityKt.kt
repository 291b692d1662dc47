/*
 * Builds the home screen: onCreate sets up the toolbar, a drawer toggle and navigation bound to
 * navView, then loadCategories turns the list from FeatureFlags.getCategories into a TreeView and
 * adds its view to nodeContainer. createTreeView creates a root, fills it through
 * addCategoryNodes, and stores the configured tree in the treeView field before returning that
 * field. addCategoryNodes walks the categories recursively and picks the node kind and binder from
 * whether a category has children.
 */
package com.qualaro.robin.kotlin.ui.home.activity

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import com.google.android.material.navigation.NavigationView
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.customWidget.ParentNodeViewFactory
import com.qualaro.robin.kotlin.customWidget.TreeChildNodeBinder
import com.qualaro.robin.kotlin.customWidget.TreeNode
import com.qualaro.robin.kotlin.customWidget.TreeView
import com.qualaro.widget.tree.LeafNode
import com.qualaro.widget.tree.ParentNode
import app.data.model.Category
import app.core.model.FeatureFlags

class HomeActivityKt : AppCompatActivity() {
    /**
     * Assigned only in createTreeView; it stays null if the first build throws before the
     * assignment, and keeps an earlier tree if a later build throws first.
     */
    private var treeView: TreeView? = null

    private fun loadCategories() {
        // The !! throws if getCategories returns null, and that throw happens outside
        // createTreeView's catch.
        val categoryArray = FeatureFlags.getCategories()!!
        val treeView = createTreeView(categoryArray)
        val nodeContainer = findViewById<LinearLayoutCompat>(R.id.nodeContainer)
        // createTreeView returns the field, so a null tree makes this !! throw before anything is
        // added.
        nodeContainer.addView(treeView!!.view)
    }

    private fun createTreeView(
        categoriesArray: List<Category>?,
    ): TreeView? {
        // Any exception while building, such as a null categoriesArray, is reported through
        // MyApplicationKt.reportException and printed, not rethrown.
        try {
            val root = TreeNode.root()
            addCategoryNodes(root, categoriesArray!!, this@HomeActivityKt)

            treeView = TreeView(this@HomeActivityKt, root)
            treeView!!.setCollapsible(true)
            treeView!!.setStyle(R.style.TreeNodeStyleCustom)
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }

        return treeView
    }

    private fun addCategoryNodes(
        root: TreeNode,
        categoriesArray: List<Category>,
        context: Context,
    ) {
        val categoriesCount = categoriesArray.size
        // Categories are added in list order, so siblings keep the order given; an empty list adds
        // nothing.
        for (i in 0 until categoriesCount) {
            val categoryItem: Category = categoriesArray[i]
            // Only the children decide the kind: a category with two children gets ParentNodeInfo
            // and is recursed into, while one with none gets LeafNodeInfo.
            if (categoryItem.childArray.isNotEmpty()) {
                val category: TreeNode = TreeNode(
                    ParentNode.ParentNodeInfo(
                        categoryItem.name, categoryItem.imageUrl
                    )
                )
                category.setBinder(ParentNodeViewFactory(context))

                // The subtree is filled before this node joins root, so the node is complete when
                // added.
                addCategoryNodes(category, categoryItem.childArray, context)
                category.setClickListener(object : TreeNode.ClickListener {
                    override fun onClick(node: TreeNode?, value: Any?) {
                        // Clicks on parent nodes are not handled
                    }
                })
                root.addChild(category)
            } else {
                val category = TreeNode(
                    LeafNode.LeafNodeInfo(
                        categoryItem.name, categoryItem.imageUrl
                    )
                )

                category.setBinder(
                    TreeChildNodeBinder(
                        context
                    )
                )

                // childArray is empty in this branch, so this call adds no children and returns at
                // once.
                addCategoryNodes(category, categoryItem.childArray, context)
                category.setClickListener(object : TreeNode.ClickListener {
                    override fun onClick(node: TreeNode?, value: Any?) {
                        // Clicks on leaf nodes are not handled
                    }
                })
                root.addChild(category)
            }
        }
    }

    private fun setupDrawerToggle() {
        // Links the nav_drawer layout to the toolbar's navigation icon; the two strings describe
        // the open and close actions.
        val mDrawerToggle = ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.nav_drawer),
            findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.nav_drawer).addDrawerListener(mDrawerToggle)
        // Matches the icon to the drawer's current open or closed state.
        mDrawerToggle.syncState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_kt)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        setupDrawerToggle()
        val navController = findNavController(R.id.navHost)
        NavigationUI.setupWithNavController(findViewById<NavigationView>(R.id.navView), navController)
        // onCreate already runs on the UI thread, so this block runs immediately rather than
        // later.
        runOnUiThread {
            loadCategories()
        }
    }
}
