// Stand-in for the M3G (JSR-184) API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class CompositingMode {
	public static final int ALPHA = 64;

	private float alphaThreshold;
	private int blending;

	public void setAlphaThreshold(float threshold) {
		alphaThreshold = threshold;
	}

	public void setBlending(int mode) {
		blending = mode;
	}
}
