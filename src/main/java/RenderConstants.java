/**
 * Holds shared rendering settings as static fields: a one-entry frame table, version and depth
 * numbers, a default scale and mode codes.
 */
public final class RenderConstants {
	public static final int[] pageFrames = new int[]{
		11
	};
	
	public static int majorVersion = 3;
	public static int minorVersion = 1;
	public static int depthBits = 4;
	
	/**
	 * Integer division, 30 / 3, gives 10, which is then widened to 10.0f.
	 */
	public static float defaultScale = 30 / RenderConstants.majorVersion;
	
	public static int modeNone = 0;
	public static int modeFlat = 1;
	
	public static int modeSmooth = 0;
	public static int modeWire = 1;
	public static int modeTextured = 2;
}
