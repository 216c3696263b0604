// Stand-in for ActionBar-PullToRefresh's header, which is not served here: showing and hiding the
// header shows and hides the SwipeRefreshLayout spinner of its layout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.support.v4.widget.SwipeRefreshLayout;

public class HeaderTransformer {
	private final SwipeRefreshLayout mLayout;

	public HeaderTransformer(SwipeRefreshLayout layout) {
		mLayout = layout;
	}

	public void onRefreshStarted() {
	}

	public void showHeaderView() {
		mLayout.setRefreshing(true);
	}

	public void hideHeaderView() {
		mLayout.setRefreshing(false);
	}
}
