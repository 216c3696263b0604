// Stand-in for GPUImage 1.x's grayscale filter, on the CPU: each pixel becomes its luminance.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGrayscaleFilter extends GPUImageFilter {
	@Override
	int apply(int argb) {
		int l = (int) Math.round(0.2125 * ((argb >> 16) & 0xff) + 0.7154 * ((argb >> 8) & 0xff)
				+ 0.0721 * (argb & 0xff));
		return (argb & 0xff000000) | (l << 16) | (l << 8) | l;
	}
}
