// Stand-in for the M3G (JSR-184) API: no renderer is rebuilt; it keeps what it is given, clears the viewport and draws nothing on it.
package javax.microedition.m3g;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private static Graphics3D instance;
	private Object target;
	private Camera camera;
	private Transform cameraTransform;
	private final Vector lights = new Vector();
	private int viewportX, viewportY, viewportWidth, viewportHeight;

	public static Graphics3D getInstance() {
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	public void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	public void setCamera(Camera camera, Transform transform) {
		this.camera = camera;
		cameraTransform = transform;
	}

	public void resetLights() {
		lights.removeAllElements();
	}

	public int addLight(Light light, Transform transform) {
		lights.addElement(light);
		return lights.size() - 1;
	}

	public void bindTarget(Object target) {
		if (this.target != null)
			throw new IllegalStateException("target already bound");
		this.target = target;
	}

	public void releaseTarget() {
		target = null;
	}

	/** Clears the viewport to the background's colour, black: nothing is rendered on it. */
	public void clear(Background background) {
		if (target == null)
			throw new IllegalStateException("no target bound");
		if (background == null || background.isColorClearEnabled()) {
			Graphics graphics = (Graphics) target;
			graphics.setColor(0);
			graphics.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
		}
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
		if (target == null)
			throw new IllegalStateException("no target bound");
	}
}
