package com.qualaro.robin.kotlin.session

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Endless scrolling: asks for the next page once the list is scrolled down to within
 * VISIBLE_THRESHOLD items of its end. Page 1 is loaded by the screen itself, so the first request
 * is for page 2; a page is asked for once, and only after the list has grown since the last ask.
 */
class PaginateListener(
    private val layoutManager: LinearLayoutManager,
    private val onLoadMore: (page: Int, totalItemsCount: Int, view: RecyclerView) -> Unit
) : RecyclerView.OnScrollListener() {

    private var currentPage = 1
    private var previousTotal = 0
    private var loading = false

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy <= 0) return
        val total = layoutManager.itemCount
        if (loading && total > previousTotal) {
            loading = false
            previousTotal = total
        }
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        if (!loading && lastVisible + VISIBLE_THRESHOLD >= total) {
            loading = true
            previousTotal = total
            currentPage++
            onLoadMore(currentPage, total, recyclerView)
        }
    }

    private companion object {
        const val VISIBLE_THRESHOLD = 5
    }
}
