/*
 * Keeps three pieces of state across onScroll calls: the page last asked for, the row count seen
 * last, and whether a page is pending. Subclasses only implement onLoadMore.
 */
package it.dratalio.ticketapp.utility;

import android.widget.AbsListView;

/**
 * Scroll listener for lists that grow page by page: when the last rows come into view it asks for
 * the next page once, and asks again only after that page has made the list longer. The owner loads
 * the first page itself; an empty page ends the asking.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    // rows left below the visible ones when the next page is asked for
    private int visibleThreshold = 5;
    /**
     * Page last requested; the owner's own first page counts as 0, so the first request is for
     * page 1.
     */
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true so that the first rows the owner adds are taken as its first page, not as the
     * answer to a request.
     */
    private boolean loading = true;

    public EndlessScrollListener() {
    }

    /**
     * Called when the next page must be loaded.
     *
     * @param page            the page to load, the first one the owner loads being 0
     * @param totalItemsCount the rows the list holds now
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < previousTotalItemCount) {
            // the list was emptied: start again from the owner's first page
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = true;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // E.g. with 20 rows, 10 visible and a threshold of 5, scrolling to first row 5 gives 5 +
        // 10 + 5 = 20 >= 20, so page 1 is asked for. Until the count grows past 20, loading stays
        // true and nothing more is asked.
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
