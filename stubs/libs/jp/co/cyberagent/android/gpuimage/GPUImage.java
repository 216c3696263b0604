// Stand-in for GPUImage 1.x, which renders with OpenGL that the host lacks: this one runs the
// filter over the pixels on the CPU and returns a new, mutable bitmap.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
	private Bitmap mImage;
	private GPUImageFilter mFilter = new GPUImageFilter();

	/**
	 * Ignores the context, unlike the library's GPUImage, which throws when OpenGL ES 2.0 is
	 * unsupported.
	 */
	public GPUImage(Context context) {
	}

	public void setImage(Bitmap bitmap) {
		mImage = bitmap;
	}

	public void setFilter(GPUImageFilter filter) {
		mFilter = filter;
	}

	public Bitmap getBitmapWithFilterApplied() {
		if (mImage == null) return null;
		int w = mImage.getWidth(), h = mImage.getHeight();
		int[] pixels = new int[w * h];
		mImage.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = mFilter.apply(pixels[i]);
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}
}
