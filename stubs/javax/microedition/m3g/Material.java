// Stand-in for the M3G (JSR-184) API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Material {
	private float shininess;

	public void setShininess(float shininess) {
		this.shininess = shininess;
	}
}
