// Stand-in for the MascotCapsule micro3D v3 API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	private Light light;
	private int shading;
	private boolean transparency;

	public void setLight(Light light) {
		this.light = light;
	}

	public void setShadingType(int shading) {
		this.shading = shading;
	}

	public void setTransparency(boolean transparency) {
		this.transparency = transparency;
	}
}
