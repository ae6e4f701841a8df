// Stand-in for the M3G (JSR-184) API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Appearance {
	private Material material;
	private CompositingMode compositingMode;
	private PolygonMode polygonMode;
	private final Texture2D[] textures = new Texture2D[2];

	public void setMaterial(Material material) {
		this.material = material;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}
}
