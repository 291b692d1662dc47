/*
 * Builds the row view for a child entry of a tree from a ChildNodeData value. It inflates a
 * template, sets the title and, when an image URL is present, loads a 20dp icon. Text size and row
 * height are then adjusted from the value. Any exception is reported through the application
 * companion and printed, and the inflated view is returned anyway. The height change is posted to
 * the text view, so it runs only after the title has been laid out.
 */
package com.qualaro.robin.kotlin.customWidget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.MyApplicationKt.Companion as companion
import com.qualaro.utils.ImageLoader
import com.qualaro.utils.StoreUiHelper
import com.qualaro.widget.other.FontTextView

/**
 * A null context throws a NullPointerException at construction because of the non-null assertion.
 */
class TreeChildNodeBinder(context: Context?) : TreeNode.NodeBinder<TreeChildNodeBinder.ChildNodeData>(context!!) {

    override fun createNodeView(treeNode: TreeNode?, value: ChildNodeData): View {
        val convertView = LayoutInflater.from(context).inflate(R.layout.template_treeview_child, null, false)
        val mTextView = convertView.findViewById<View>(R.id.text_title) as FontTextView
        val imageView = convertView.findViewById<View>(R.id.cateogry_image) as ImageView
        mTextView.text = value.getTitle()
        try {
            // A failed image load is reported here on its own, so the title and later steps still
            // apply. The error placeholder is a transparent color.
            if (value.getImageUrl().isNotEmpty()) {
                try {
                    ImageLoader.with(context)
                        .load(value.getImageUrl())
                        .resize(StoreUiHelper.dpToPx(20.0), StoreUiHelper.dpToPx(20.0))
                        .noFade()
                        .error(R.color.transparent)
                        .into(imageView)
                } catch (ex: Exception) {
                    companion.reportException(ex, false)
                    ex.printStackTrace()
                }
            } else {
                // With no image, the title's start margin is cleared so it sits at the row's start
                // edge.
                val params = mTextView.layoutParams as LinearLayout.LayoutParams
                params.marginStart = 0
                mTextView.layoutParams = params
            }
            // Zero or a negative value keeps the template's text size. The property setter reads
            // the number as sp.
            if (value.getTextSize() > 0) {
                mTextView.textSize = value.getTextSize().toFloat()
            }
            // The icon is hidden exactly when the URL is empty, matching the branch above.
            if (value.getImageUrl().equals("", true)) {
                imageView.visibility = View.GONE
            } else {
                imageView.visibility = View.VISIBLE
            }

            if (value.getHeight() > 0) {
                // lineCount is reliable only after layout, so the check is queued with post rather
                // than run now.
                mTextView.post {
                    applyTextHeight(mTextView, value)
                }
            }
        } catch (ex: Exception) {
            companion.reportException(ex, false)
            ex.printStackTrace()
        }
        return convertView
    }

    /**
     * Child rows show no change when their selection changes.
     */
    override fun toggleSelection(selected: Boolean) {}
    class ChildNodeData {
        private val imageUrl: String = ""
        private val title: String = ""
        private val textSize: Int = 0
        private val height: Int = 0

        fun getImageUrl(): String {
            return imageUrl
        }

        fun getTitle(): String {
            return title
        }

        fun getTextSize(): Int {
            return textSize
        }

        fun getHeight(): Int {
            return height
        }
    }

    // A single-line title takes the configured row height minus 10dp
    private fun applyTextHeight(
        childText: FontTextView,
        value: ChildNodeData
    ) {
        // A title that wraps keeps its natural height. For example, a height of 50 gives 40dp,
        // converted to pixels.
        if (childText.lineCount == 1) {
            val params = childText.layoutParams as LinearLayout.LayoutParams
            params.height = StoreUiHelper.dpToPx(value.getHeight() - 10.0)
            childText.layoutParams = params
        }
    }
}
