// Stand-in for the M3G (JSR-184) API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Camera {
	private float fovy, aspectRatio, near, far;

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}
}
