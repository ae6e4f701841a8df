// Stand-in for the M3G (JSR-184) API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Image2D {
	public static final int RGB = 99;
	public static final int RGBA = 100;

	private final int format;
	private final Object image;

	public Image2D(int format, Object image) {
		if (image == null)
			throw new NullPointerException("image");
		this.format = format;
		this.image = image;
	}
}
