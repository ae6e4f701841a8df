// Stand-in for the M3G (JSR-184) API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class VertexBuffer {
	private VertexArray positions, normals;
	private final VertexArray[] texCoords = new VertexArray[2];

	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
	}

	public void setNormals(VertexArray normals) {
		this.normals = normals;
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords[index] = texCoords;
	}
}
