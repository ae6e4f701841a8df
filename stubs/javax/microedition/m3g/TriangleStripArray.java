// Stand-in for the M3G (JSR-184) API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	private final int[] indices;
	private final int[] stripLengths;

	public TriangleStripArray(int firstIndex, int[] stripLengths) {
		int count = 0;
		for (int i = 0; i < stripLengths.length; i++)
			count += stripLengths[i];
		indices = new int[count];
		for (int i = 0; i < count; i++)
			indices[i] = firstIndex + i;
		this.stripLengths = stripLengths;
	}

	public TriangleStripArray(int[] indices, int[] stripLengths) {
		this.indices = indices;
		this.stripLengths = stripLengths;
	}
}
