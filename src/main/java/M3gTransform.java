/*
 * Backs the Transformable operations with an M3G Transform. Each call converts fixed-point
 * arguments to floats, post-multiplies the matrix and sets dirty. Because of post-multiplication,
 * later calls act in the frame left by earlier ones, so call order changes the result. A zero
 * rotation skips the matrix call but still marks the transform dirty.
 */
import javax.microedition.m3g.Transform;

public class M3gTransform extends Transformable {
		protected Transform transform = new Transform();
		
		public M3gTransform() {
			reset();
		}
		
		public void reset() {
			transform.setIdentity();
			super.dirty = true;
		}
		
		/**
		 * The source must be an M3gTransform, or the cast throws.
		 */
		public void set(Transformable sourceTransform) {
			M3gTransform other = (M3gTransform) sourceTransform;
			transform.set(other.transform);
			super.dirty = true;
		}
		
		public void translate(int dx, int dy, int dz) {
			transform.postTranslate(GameCore.fixedToFloat(dx), GameCore.fixedToFloat(dy), GameCore.fixedToFloat(dz));
			super.dirty = true;
		}
		
		public void rotateX(int angle) {
			if (angle != 0) {
				transform.postRotate(GameCore.fixedToFloat(angle), 1f, 0f, 0f);
			}
			super.dirty = true;
		}
		
		public void rotateY(int angle) {
			if (angle != 0) {
				transform.postRotate(GameCore.fixedToFloat(angle), 0f, 1f, 0f);
			}
			super.dirty = true;
		}
		
		public void rotateZ(int angle) {
			if (angle != 0) {
				transform.postRotate(GameCore.fixedToFloat(angle), 0f, 0f, 1f);
			}
			super.dirty = true;
		}
	}
