/**
 * Base pose operations that do nothing here. Subclasses override them and set dirty, which isDirty
 * reports.
 */
public class Transformable {
		protected boolean dirty;
		
		public boolean isDirty() {
			return dirty;
		}
		
		public void reset() {
		}
		
		public void set(Transformable other) {
		}
		
		public void translate(int x, int y, int z) {
		}
		
		public void rotateX(int angle) {
		}
		
		public void rotateY(int angle) {
		}
		
		public void rotateZ(int angle) {
		}
	}
