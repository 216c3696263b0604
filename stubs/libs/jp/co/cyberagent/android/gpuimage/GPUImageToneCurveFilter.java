// Stand-in for GPUImage 1.x's tone curve filter, on the CPU. It reads a Photoshop .acv file
// (16-bit big-endian: version, curve count, then per curve a point count and (output, input)
// pairs; curve 0 is the composite RGB curve, then red, green, blue), turns each curve into a
// 256-entry table through a natural cubic spline, and maps a pixel by the composite table, then
// by its channel's table. Without a curve file every table is the identity.
package jp.co.cyberagent.android.gpuimage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GPUImageToneCurveFilter extends GPUImageFilter {
	private int[][] mTables = identities();

	public void setFromCurveFileInputStream(InputStream input) throws IOException {
		DataInputStream in = new DataInputStream(input);
		in.readShort(); // version
		int count = in.readShort();
		int[][] tables = identities();
		for (int c = 0; c < count; c++) {
			int n = in.readShort();
			int[] x = new int[n], y = new int[n];
			for (int i = 0; i < n; i++) {
				y[i] = in.readShort();
				x[i] = in.readShort();
			}
			if (c < 4) tables[c] = table(x, y);
		}
		mTables = tables;
	}

	@Override
	int apply(int argb) {
		int[] rgb = mTables[0];
		int r = mTables[1][rgb[(argb >> 16) & 0xff]];
		int g = mTables[2][rgb[(argb >> 8) & 0xff]];
		int b = mTables[3][rgb[argb & 0xff]];
		return (argb & 0xff000000) | (r << 16) | (g << 8) | b;
	}

	private static int[][] identities() {
		int[][] tables = new int[4][];
		for (int c = 0; c < 4; c++) tables[c] = table(null, null);
		return tables;
	}

	/** The curve through the points (x rising, 0..255) at each input 0..255; identity if fewer than 2. */
	static int[] table(int[] x, int[] y) {
		int[] t = new int[256];
		int n = x == null ? 0 : x.length;
		if (n < 2) {
			for (int i = 0; i < 256; i++) t[i] = i;
			return t;
		}
		// Second derivatives of the natural spline (zero at both ends), by the tridiagonal sweep.
		double[] m = new double[n], c = new double[n], d = new double[n];
		for (int k = 1; k < n - 1; k++) {
			double h0 = x[k] - x[k - 1], h1 = x[k + 1] - x[k];
			double b = 2 * (h0 + h1) - h0 * c[k - 1];
			c[k] = h1 / b;
			d[k] = (6 * ((y[k + 1] - y[k]) / h1 - (y[k] - y[k - 1]) / h0) - h0 * d[k - 1]) / b;
		}
		for (int k = n - 2; k > 0; k--) m[k] = d[k] - c[k] * m[k + 1];
		int k = 0;
		for (int i = 0; i < 256; i++) {
			double v;
			if (i <= x[0]) {
				v = y[0];
			} else if (i >= x[n - 1]) {
				v = y[n - 1];
			} else {
				while (i > x[k + 1]) k++;
				double h = x[k + 1] - x[k], a = (x[k + 1] - i) / h, b = (i - x[k]) / h;
				v = a * y[k] + b * y[k + 1] + ((a * a * a - a) * m[k] + (b * b * b - b) * m[k + 1]) * h * h / 6;
			}
			t[i] = (int) Math.max(0, Math.min(255, Math.round(v)));
		}
		return t;
	}
}
