/**
 * Holds fixed-point view settings. setClipPlanes only stores near and far, and subclasses may
 * override it.
 */
public class ViewBase extends Component {
		protected int fovValue;
		protected int nearPlane;
		protected int farPlane;
		protected int aspectValue;
		
		protected void reset() {
		}
		
		public void setClipPlanes(int nearZ, int farZ) {
			nearPlane = nearZ;
			farPlane = farZ;
		}
	}
