/*
 * Keeps one white ambient and one white directional M3G Light. Both are static, so each new
 * LightSet replaces the lights that every instance applies. The intensity setters store the
 * fixed-point value in LightState and push its float form to the matching light. apply clears the
 * graphics lights and re-adds only the lights whose intensity is nonzero.
 */
import javax.microedition.m3g.Light;

public class LightSet extends LightState {
		private M3gTransform lightTransform = new M3gTransform();
		public static Light ambientLight;
		public static Light directionalLight;
		
		public LightSet() {
			ambientLight = new Light();
			ambientLight.setColor(0xffffff);
			ambientLight.setIntensity(GameCore.fixedToFloat(super.ambientIntensity));
			ambientLight.setMode(Light.AMBIENT);
			// Attenuation 1, 0, 0 keeps the light's strength the same at any distance.
			ambientLight.setAttenuation(1f, 0f, 0f);
			
			directionalLight = new Light();
			directionalLight.setColor(0xffffff);
			directionalLight.setIntensity(GameCore.fixedToFloat(super.directionalIntensity));
			directionalLight.setMode(Light.DIRECTIONAL);
			directionalLight.setAttenuation(1f, 0f, 0f);
		}
		
		public Transformable getTransform() {
			return lightTransform;
		}
		
		public void setAmbientIntensity(int intensity) {
			super.setAmbientIntensity(intensity);
			ambientLight.setIntensity(GameCore.fixedToFloat(super.ambientIntensity));
		}
		
		public void setDirectionalIntensity(int intensity) {
			super.setDirectionalIntensity(intensity);
			directionalLight.setIntensity(GameCore.fixedToFloat(super.directionalIntensity));
		}
		
		public void apply() {
			M3gEngine.m3gGraphics.resetLights();
			
			if (super.ambientIntensity != 0) {
				M3gEngine.m3gGraphics.addLight(ambientLight, null);
			}
			
			if (super.directionalIntensity != 0) {
				// getTransform returns lightTransform, so both branches pose the directional light
				// with this set's transform.
				if (super.enabled) {
					M3gTransform pose = (M3gTransform) getTransform();
					M3gEngine.m3gGraphics.addLight(directionalLight, pose.transform);
				} else {
					M3gEngine.m3gGraphics.addLight(directionalLight, lightTransform.transform);
				}
			}
		}
	}
