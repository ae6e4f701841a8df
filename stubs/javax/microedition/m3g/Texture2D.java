// Stand-in for the M3G (JSR-184) API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Texture2D {
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_LINEAR = 209;
	public static final int FUNC_MODULATE = 227;
	public static final int WRAP_CLAMP = 240;

	private final Image2D image;
	private int wrapS, wrapT, blending, levelFilter, imageFilter;

	public Texture2D(Image2D image) {
		this.image = image;
	}

	public void setWrapping(int wrapS, int wrapT) {
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}

	public void setBlending(int func) {
		blending = func;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}
}
