// Stand-in for the MascotCapsule micro3D v3 API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

// A 3x4 matrix in fixed point, 4096 to one; angles in 4096ths of a turn.
public class AffineTrans {
	public int m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23;

	public AffineTrans() {
	}

	public AffineTrans(AffineTrans other) {
		set(other);
	}

	public void setIdentity() {
		m00 = m11 = m22 = 4096;
		m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
	}

	public void set(AffineTrans o) {
		m00 = o.m00; m01 = o.m01; m02 = o.m02; m03 = o.m03;
		m10 = o.m10; m11 = o.m11; m12 = o.m12; m13 = o.m13;
		m20 = o.m20; m21 = o.m21; m22 = o.m22; m23 = o.m23;
	}

	public void multiply(AffineTrans b) {
		int[][] a = {{m00, m01, m02, m03}, {m10, m11, m12, m13}, {m20, m21, m22, m23}};
		int[][] r = new int[3][4];
		int[][] c = {{b.m00, b.m01, b.m02, b.m03}, {b.m10, b.m11, b.m12, b.m13}, {b.m20, b.m21, b.m22, b.m23}};
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 4; col++)
				r[row][col] = (a[row][0] * c[0][col] + a[row][1] * c[1][col] + a[row][2] * c[2][col] >> 12) + (col == 3 ? a[row][3] : 0);
		m00 = r[0][0]; m01 = r[0][1]; m02 = r[0][2]; m03 = r[0][3];
		m10 = r[1][0]; m11 = r[1][1]; m12 = r[1][2]; m13 = r[1][3];
		m20 = r[2][0]; m21 = r[2][1]; m22 = r[2][2]; m23 = r[2][3];
	}

	public void rotationX(int angle) {
		setIdentity();
		m11 = m22 = cos(angle);
		m21 = sin(angle);
		m12 = -m21;
	}

	public void rotationY(int angle) {
		setIdentity();
		m00 = m22 = cos(angle);
		m02 = sin(angle);
		m20 = -m02;
	}

	public void rotationZ(int angle) {
		setIdentity();
		m00 = m11 = cos(angle);
		m10 = sin(angle);
		m01 = -m10;
	}

	private static int cos(int angle) {
		return (int) Math.round(Math.cos(angle * Math.PI / 2048) * 4096);
	}

	private static int sin(int angle) {
		return (int) Math.round(Math.sin(angle * Math.PI / 2048) * 4096);
	}
}
