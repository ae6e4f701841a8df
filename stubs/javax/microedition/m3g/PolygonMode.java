// Stand-in for the M3G (JSR-184) API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class PolygonMode {
	public static final int SHADE_SMOOTH = 165;

	private boolean perspectiveCorrection, localCameraLighting;
	private int shading;

	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrection = enable;
	}

	public void setShading(int mode) {
		shading = mode;
	}

	public void setLocalCameraLightingEnable(boolean enable) {
		localCameraLighting = enable;
	}
}
