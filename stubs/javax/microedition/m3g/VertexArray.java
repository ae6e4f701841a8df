// Stand-in for the M3G (JSR-184) API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class VertexArray {
	private final int componentCount;
	private final short[] shorts;
	private final byte[] bytes;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		componentCount = numComponents;
		shorts = componentSize == 2 ? new short[numVertices * numComponents] : null;
		bytes = componentSize == 1 ? new byte[numVertices * numComponents] : null;
	}

	public void set(int firstVertex, int numVertices, short[] values) {
		System.arraycopy(values, 0, shorts, firstVertex * componentCount, numVertices * componentCount);
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
		System.arraycopy(values, 0, bytes, firstVertex * componentCount, numVertices * componentCount);
	}
}
