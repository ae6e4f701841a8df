/**
 * Root of scene components; getTransform returns null unless a subclass overrides it.
 */
public class Component {
		public Transformable getTransform() {
			return null;
		}
	}
