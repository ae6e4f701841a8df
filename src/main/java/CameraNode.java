/*
 * Wraps an M3G Camera and its transform. The constructor sets a 60-degree field of view and a
 * width/height aspect. reset hands the camera and its pose to the shared M3G graphics object.
 */
import javax.microedition.m3g.Camera;

public class CameraNode extends ViewBase {
		private M3gTransform cameraTransform;
		private Camera camera;
		
		protected CameraNode() {
			fovValue = GameCore.intToFixed(60);
			aspectValue = GameCore.divideToFixed(GameCore.intToFixed(GameCore.viewWidth), GameCore.intToFixed(GameCore.viewHeight));
			camera = new Camera();
			cameraTransform = new M3gTransform();
			setClipPlanes(GameCore.intToFixed(1), GameCore.intToFixed(32767));
		}
		
		protected void reset() {
			M3gEngine.m3gGraphics.setCamera(camera, cameraTransform.transform);
		}
		
		/**
		 * Rebuilds the perspective from the stored field of view and aspect, converting
		 * fixed-point values to floats. Unlike ViewBase, it does not keep near and far.
		 */
		public void setClipPlanes(int nearClip, int farClip) {
			camera.setPerspective(GameCore.fixedToFloat(fovValue), GameCore.fixedToFloat(aspectValue), GameCore.fixedToFloat(nearClip), GameCore.fixedToFloat(farClip));
		}
		
		public Transformable getTransform() {
			return cameraTransform;
		}
	}
