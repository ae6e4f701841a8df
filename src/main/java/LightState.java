/**
 * Holds fixed-point ambient and directional intensities, both starting at the fixed form of 1, and
 * an enabled flag; subclasses apply them.
 */
public class LightState extends Component {
		protected int ambientIntensity = GameCore.intToFixed(1);
		protected int directionalIntensity = GameCore.intToFixed(1);
		protected boolean enabled = true;
		
		public void apply() {
		}
		
		public void setAmbientIntensity(int intensity) {
			ambientIntensity = intensity;
		}
		
		public void setDirectionalIntensity(int intensity) {
			directionalIntensity = intensity;
		}
	}
