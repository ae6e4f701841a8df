// Stand-in for the MascotCapsule micro3D v3 API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	private int centerX, centerY, near, far, angle;
	private AffineTrans trans;

	public void setCenter(int x, int y) {
		centerX = x;
		centerY = y;
	}

	public void setPerspective(int near, int far, int angle) {
		this.near = near;
		this.far = far;
		this.angle = angle;
	}

	public void setAffineTrans(AffineTrans trans) {
		this.trans = trans;
	}
}
