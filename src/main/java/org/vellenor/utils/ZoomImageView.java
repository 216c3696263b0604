/*
 * An ImageView that adds only the constructor layout inflation calls, so XML can name it.
 */
package org.vellenor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the captured-picture zoom dialog.
 */
public class ZoomImageView extends ImageView {
	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
