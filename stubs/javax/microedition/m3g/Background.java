// Stand-in for the M3G (JSR-184) API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Background {
	public static final int REPEAT = 33;

	private boolean depthClear, colorClear;
	private int imageModeX, imageModeY;
	private Image2D image;

	public void setDepthClearEnable(boolean enable) {
		depthClear = enable;
	}

	public void setColorClearEnable(boolean enable) {
		colorClear = enable;
	}

	public boolean isColorClearEnabled() {
		return colorClear;
	}

	public void setImageMode(int modeX, int modeY) {
		imageModeX = modeX;
		imageModeY = modeY;
	}

	public void setImage(Image2D image) {
		this.image = image;
	}
}
