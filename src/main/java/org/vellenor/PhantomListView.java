/*
 * A ListView that also listens for clicks on views inside its rows and routes each one through the
 * ordinary item-click path, so a single OnItemClickListener handles both kinds.
 */
package org.vellenor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The upload history list. It listens to the badges inside its rows and passes a badge click on
 * as an item click with the badge view, so the item click listener can tell them apart by id. The
 * row's position travels in the badge's tag.
 */
public class PhantomListView extends ListView implements View.OnClickListener {
	public PhantomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(View v) {
		// The tag must hold a boxed Integer row position; a view without a tag fails here when it
		// is unboxed.
		int position = (Integer) v.getTag();
		performItemClick(v, position, getItemIdAtPosition(position));
	}
}
