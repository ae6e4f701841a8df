// Stand-in for the MascotCapsule micro3D v3 API: no renderer is rebuilt; it keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private Graphics target;

	public void bind(Graphics graphics) {
		target = graphics;
	}

	public void release(Graphics graphics) {
		target = null;
	}

	public void drawCommandList(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int[] commands) {
		if (target == null)
			throw new IllegalStateException("no target bound");
	}
}
