// Stand-in for the MascotCapsule micro3D v3 API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Light {
	private int ambientIntensity, dirIntensity;
	private Vector3D direction = new Vector3D();

	public void setAmbientIntensity(int intensity) {
		ambientIntensity = intensity;
	}

	public void setDirIntensity(int intensity) {
		dirIntensity = intensity;
	}

	public void setDirection(Vector3D direction) {
		this.direction = direction;
	}
}
