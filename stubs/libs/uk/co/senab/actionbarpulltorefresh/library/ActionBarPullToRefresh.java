// Stand-in for ActionBar-PullToRefresh's setup builder, which is not served here: it hands the
// pull gesture of a PullToRefreshLayout (a SwipeRefreshLayout) on to the given listener.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {
	/**
	 * Ignores the activity, which the library's builder uses to place its header view in the
	 * activity's window.
	 */
	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private OnRefreshListener mListener;

		/** The layout's content view is pullable already: SwipeRefreshLayout pulls its child. */
		public SetupWizard allChildrenArePullable() {
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		public void setup(final PullToRefreshLayout layout) {
			final OnRefreshListener listener = mListener;
			layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// The pulled view is the content, the last child: SwipeRefreshLayout adds its
					// spinner first.
					if (listener != null) {
						listener.onRefreshStarted(layout.getChildAt(layout.getChildCount() - 1));
					}
				}
			});
		}
	}
}
