// Stand-in for ActionBar-PullToRefresh's listener, which is not served here: called when the user
// pulls the layout set up by ActionBarPullToRefresh, with the pulled view.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	void onRefreshStarted(View view);
}
