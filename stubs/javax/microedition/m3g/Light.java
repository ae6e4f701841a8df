// Stand-in for the M3G (JSR-184) API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package javax.microedition.m3g;

public class Light {
	public static final int AMBIENT = 128;
	public static final int DIRECTIONAL = 129;

	private int color, mode;
	private float intensity, constant, linear, quadratic;

	public void setColor(int rgb) {
		color = rgb;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setAttenuation(float constant, float linear, float quadratic) {
		this.constant = constant;
		this.linear = linear;
		this.quadratic = quadratic;
	}
}
