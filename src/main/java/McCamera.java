/**
 * MascotCapsule camera with its own TransformNode and fixed-point clip planes 1 to 32767.
 */
public class McCamera extends ViewBase
{
	protected TransformNode transform;

	public McCamera()
	{
		transform = new TransformNode();

		setClipPlanes(GameCore.intToFixed(1), GameCore.intToFixed(32767));
	}

	public Transformable getTransform()
	{
		return transform;
	}
}
