// Stand-in for GPUImage 1.x's base filter: on the CPU, one ARGB pixel in, one out; this one
// leaves the pixel as it is.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
	int apply(int argb) {
		return argb;
	}
}
