/*
 * Holds a MascotCapsule AffineTrans for McModel and McCamera. Each operation builds tempMatrix,
 * multiplies it into matrix and sets dirty, and the render loops clear dirty after drawing.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class TransformNode extends Transformable
{
	private Vector3D tempVector;

	private AffineTrans tempMatrix;

	protected AffineTrans matrix = new AffineTrans();

	public TransformNode()
	{
		tempMatrix = new AffineTrans();
		tempVector = new Vector3D();

		reset();
	}

	public void reset()
	{
		matrix.setIdentity();
		super.dirty = true;
	}

	public void set(Transformable other)
	{
		// other must be a TransformNode, or the cast throws ClassCastException.
		this.matrix.set(((TransformNode) other).matrix);
		super.dirty = true;
	}

	public void translate(int x, int y, int z)
	{
		tempMatrix.setIdentity();
		// The input is fixed point, so 8192 translates by 2.
		tempMatrix.m03 = GameCore.fixedToInt(x);
		tempMatrix.m13 = GameCore.fixedToInt(y);
		tempMatrix.m23 = GameCore.fixedToInt(z);

		matrix.multiply(tempMatrix);
		super.dirty = true;
	}

	public void rotateX(int rot)
	{
		tempMatrix.setIdentity();
		tempMatrix.rotationX(McEngine.degreesToAngle(rot));
		matrix.multiply(tempMatrix);
		super.dirty = true;
	}

	public void rotateY(int rot)
	{
		tempMatrix.setIdentity();
		tempMatrix.rotationZ(McEngine.degreesToAngle(rot));
		matrix.multiply(tempMatrix);
		super.dirty = true;
	}

	public void rotateZ(int rot)
	{
		tempMatrix.setIdentity();
		tempMatrix.rotationY(McEngine.degreesToAngle(rot));
		matrix.multiply(tempMatrix);
		super.dirty = true;
	}
}
