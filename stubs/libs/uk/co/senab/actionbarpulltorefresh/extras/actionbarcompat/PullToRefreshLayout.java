// Stand-in for ActionBar-PullToRefresh's layout (actionbarcompat flavour), which is not served
// here: it is the support library's SwipeRefreshLayout, around the one pullable content view.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import uk.co.senab.actionbarpulltorefresh.library.HeaderTransformer;

public class PullToRefreshLayout extends SwipeRefreshLayout {
	private final HeaderTransformer mHeaderTransformer = new HeaderTransformer(this);

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderTransformer getHeaderTransformer() {
		return mHeaderTransformer;
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}
}
