/*
 * Drives a MascotCapsule micro3d Light from the fixed-point intensities kept in LightState. Each
 * setter stores the value in the base class, then pushes it into the Light after converting it and
 * shifting it left 12 bits. apply builds a Vector3D and sets it as the direction only when the
 * directional intensity is nonzero.
 */
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class DirectionalLight extends LightState {
		protected TransformNode direction = new TransformNode();
		protected Light light = new Light();
		
		protected DirectionalLight() {
			light.setAmbientIntensity(GameCore.intToFixed(ambientIntensity) << 12);
			light.setDirIntensity(GameCore.intToFixed(super.directionalIntensity) << 12);
		}
		
		public Transformable getTransform() {
			return direction;
		}
		
		public void setAmbientIntensity(int intensity) {
			super.setAmbientIntensity(intensity);
			light.setAmbientIntensity(GameCore.intToFixed(ambientIntensity) << 12);
		}
		
		public void setDirectionalIntensity(int intensity) {
			super.setDirectionalIntensity(intensity);
			light.setDirIntensity(GameCore.intToFixed(directionalIntensity) << 12);
		}
		
		public void apply() {
			if (super.directionalIntensity != 0) {
				Vector3D vector = new Vector3D();
				
				if (super.enabled) {
				}
				light.setDirection(vector);
			}
		}
	}
