/*
 * Backs GameCore.createObject for the MascotCapsule engine. getSubmeshCount() selects the pass:
 * while it is 0, appendObject and addBounds only count vertices and write triangles per poly into
 * polyStream, and allocate with n > 0 turns that stream into polyCounts and sizes the per-poly
 * offset tables. In the fill pass appendObject copies positions, normals and texture coordinates
 * from MeshLoader into the poly being built, and addBounds tags it with currentGroup. render
 * places the FigureLayout from camera and viewport and draws commandData; the hide, step and
 * replace methods edit positions in place afterwards.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayOutputStream;

/**
 * A MascotCapsule mesh built in two passes. A counting pass records triangles per poly, then
 * startConstructor lays out one int command list that appendObject fills and complete sorts by
 * group.
 */
public class McModel extends AbstractSubmesh
{
	private TransformNode rootTransform;

	private Texture texture;

	private Effect3D effect;

	private FigureLayout layout;

	private AffineTrans tempTrans;

	/**
	 * Null until startConstructor; reorderByGroup swaps in a new array, so references to the old
	 * one no longer see edits.
	 */
	private int[] commandData;

	/**
	 * Triangles per poly from the counting pass; read as unsigned, so 0 to 255.
	 */
	private byte[] polyCounts;

	/**
	 * Open only between allocate with n <= 0 and allocate with n > 0.
	 */
	private ByteArrayOutputStream polyStream;

	/**
	 * vertexCount is the running total of vertices; its difference from prevVertexCount, which
	 * addBounds resets, is the vertex count of the current poly.
	 */
	protected int prevVertexCount;

	protected int vertexCount;

	private byte[] polyGroup;

	/**
	 * Absolute indices into commandData of each poly's positions, normals, texture coordinates and
	 * closing word; reorderByGroup shifts all four together.
	 */
	private int[] polyStart;

	private int[] normalStart;

	private int[] uvStart;

	private int[] endOffsets;

	private boolean modified;

	private boolean vertexDirty;

	private boolean colorDirty;

	private int groupCount;

	private int currentGroup;

	public McModel(int n)
	{
		super(n);

		setGroupCount(1);
		setCurrentGroup(0);

		tempTrans = new AffineTrans();
		rootTransform = new TransformNode();
		layout = new FigureLayout();
		effect = new Effect3D();
		// The texture slot matches the object id n.
		texture = McEngine.getTexture(n);
		commandData = null;
	}

	public Transformable getTransform()
	{
		return rootTransform;
	}

	public void render()
	{
		McCamera camera = (McCamera) GameCore.getCamera();
		// The projection centre is the viewport middle; near and far go from fixed point to
		// integers, and the angle 53<<12 passes through degreesToAngle.
		layout.setCenter(GameCore.viewX + GameCore.viewWidth / 2,
				GameCore.viewY + GameCore.viewHeight / 2);
		layout.setPerspective(GameCore.fixedToIntRounded(camera.nearPlane),
				GameCore.fixedToIntRounded(camera.farPlane), McEngine
						.degreesToAngle(53 << 12));

		// The layout transform is rebuilt only when the camera or the model moved, since the
		// render loops clear both dirty flags after drawing.
		if (camera.getTransform().isDirty() || getTransform().isDirty())
		{
			AffineTrans cameraTrans = new AffineTrans(camera.transform.matrix);
			AffineTrans tempRot = new AffineTrans();
			tempRot.setIdentity();
			tempRot.rotationX(256 << 2);

			// tempTrans becomes identity times camera times model, the matrix handed to the
			// layout.
			tempTrans.setIdentity();
			tempTrans.multiply(cameraTrans);
			tempTrans.multiply(rootTransform.matrix);
			cameraTrans.multiply(tempTrans);
			layout.setAffineTrans(tempTrans);
		}

		// The cast holds only with the scene that McEngine.init installs.
		DirectionalLight light = (DirectionalLight) GameCore.getScene();

		effect.setLight(light.light);
		effect.setShadingType(0);
		effect.setTransparency(visible || enabled);
		McEngine.mcGraphics.drawCommandList(texture, 0, 0, layout,
				effect, commandData);
	}

	public void setGroupCount(int groupCount_)
	{
		groupCount = groupCount_;
	}

	public void setCurrentGroup(int group_)
	{
		currentGroup = group_;
	}

	public void reorderByGroup(boolean descending)
	{
		int[] reordered = new int[commandData.length];
		// The first and last words stay in place; everything between them is rebuilt from whole
		// poly blocks.
		reordered[0] = commandData[0];
		reordered[commandData.length - 1] = commandData[commandData.length - 1];
		int outPos = 1;
		int polyCount = getExtraCount();

		int startGroup = descending ? groupCount - 1 : 0;
		int endGroup = descending ? -1 : groupCount;
		int step = descending ? -1 : 1;

		// Polys are copied group by group, in poly order within a group; a poly whose group lies
		// outside 0 to groupCount-1 is never copied, and its words stay 0.
		for (int group = startGroup; group != endGroup; group += step)
		{
			int k = 0;
			for (; k < polyCount; k++)
			{
				if (polyGroup[k] != group)
				{
					continue;
				}

				// the poly's command word sits just before polyStart
				int start = polyStart[k] - 1;
				int len = endOffsets[k] - start + 1;

				System.arraycopy(commandData, start, reordered, outPos, len);
				// A block moved by shift moves all its offsets; for example, a block starting at
				// 30 that is copied to 1 gives shift -29.
				int shift = outPos - start;
				polyStart[k] += shift;
				normalStart[k] += shift;
				uvStart[k] += shift;
				endOffsets[k] += shift;
				outPos += len;
			}
		}

		commandData = reordered;
		reordered = null;
	}

	protected void allocate(int n, int n1)
	{
		super.allocate(n, n1);
		// The n > 0 branch needs polyStream from an earlier call with n <= 0; otherwise
		// toByteArray throws NullPointerException.
		if (n > 0)
		{

			polyCounts = polyStream.toByteArray();
			polyStream = null;
			polyStart = new int[n1];
			normalStart = new int[n1];
			uvStart = new int[n1];
			endOffsets = new int[n1];
			polyGroup = new byte[n1];
		}
		else
		{
			polyCounts = null;
			polyStream = new ByteArrayOutputStream(1000);
			polyStart = null;
			normalStart = null;
			uvStart = null;
			endOffsets = null;
			polyGroup = null;
		}
		modified = false;
		vertexDirty = false;
		colorDirty = false;
	}

	public void startStatistics()
	{
		super.startStatistics();

		// Starts the counting pass with zeroed counters and no command list.
		commandData = null;
		vertexCount = 0;
		prevVertexCount = 0;
	}

	/**
	 * Needs the tables from allocate with n > 0 and the vertexCount of the counting pass. Per
	 * triangle a poly takes 9 position, 9 normal and 6 texture ints, between a command word and a
	 * closing word. One triangle gives 28 ints: positions at 2, normals at 11, coordinates at 20,
	 * closing word at 26, final word at 27.
	 */
	public void startConstructor()
	{
		super.startConstructor();

		// Eight ints per vertex (3 position, 3 normal, 2 texture), plus 2 words per poly and 2 for
		// the list ends. The counters are reset because the fill pass counts again.
		int extra = 8 * vertexCount;
		commandData = new int[2 + getExtraCount() * 2 + extra];
		commandData[0] = -33554431;
		commandData[commandData.length - 2] = -2113929216;
		commandData[commandData.length - 1] = Integer.MIN_VALUE;
		vertexCount = 0;
		prevVertexCount = 0;

		// per poly: command word, positions, normals, texcoords, closing word
		int pos = 1;
		for (int i = 0; i < getExtraCount(); i++)
		{
			int count = polyCounts[i] & 0xFF;

			// An empty poly gets a different command word and a block of only 2 words, with its
			// four offsets all pointing at the closing word.
			commandData[pos] = count == 0 ? -2130706432
					: 0x3003318 | ((0xFF & count) << 16);
			polyStart[i] = pos + 1;
			normalStart[i] = polyStart[i] + count * 3 * 3;
			uvStart[i] = normalStart[i] + count * 3 * 3;
			endOffsets[i] = uvStart[i] + count * 3 * 2;
			pos = endOffsets[i] + 1;
			commandData[pos - 1] = -2113929216;
		}
	}

	public void complete()
	{
		super.complete();
		// Sorted ascending, so polys are laid out in group order.
		reorderByGroup(false);
	}

	protected int addBounds(short[] poly, int i, int normalIdx, int offset, int len)
	{
		int index = super.addBounds(poly, i, normalIdx, offset, len);
		if (getSubmeshCount() > 0)
		{
			// Fill pass: tags the poly with the current group for reorderByGroup.
			polyGroup[index] = (byte) currentGroup;
		}
		else
		{
			int polyVerts = vertexCount - prevVertexCount;

			// errorUnless only prints, and write keeps the low eight bits, so 256 triangles would
			// be stored as 0.
			GameCore.errorUnless(polyVerts / 3 <= 255, "to many polygons per sub");
			polyStream.write(polyVerts / 3);
		}
		prevVertexCount = vertexCount;
		return index;
	}

	public void computeBounds()
	{
		GameCore.copyIntArray(bounds, BoundsDefaults.intBoundsTriple);

		// Walks each poly's position triples, folding component 0 into bounds 0-1, component 1
		// into 2-3 and component 2 into 4-5; the two inner increments plus the loop's make a step
		// of 3. Hidden polys contribute their zeroed positions.
		for (int i = 0; i < getExtraCount(); i++)
		{
			int start = polyStart[i];
			int end = normalStart[i];

			for (int idx = start; idx < end; idx++)
			{
				if (bounds[0] > commandData[idx])
				{
					bounds[0] = commandData[idx];
				}
				if (bounds[1] < commandData[idx])
				{
					bounds[1] = commandData[idx];
				}
				idx++;

				if (bounds[2] > commandData[idx])
				{
					bounds[2] = commandData[idx];
				}
				if (bounds[3] < commandData[idx])
				{
					bounds[3] = commandData[idx];
				}
				idx++;

				if (bounds[4] > commandData[idx])
				{
					bounds[4] = commandData[idx];
				}
				if (bounds[5] < commandData[idx])
				{
					bounds[5] = commandData[idx];
				}
			}
		}
	}

	public void clearChangeFlags()
	{
		modified = false;
		vertexDirty = false;
		colorDirty = false;
	}

	public void hideObject(int i)
	{
		if (getSubmeshCount() == 0)
		{
			return;
		}

		// getOffset gives the range of polys that belong to object i.
		int first = getOffset(i);
		int last = getOffset(i + 1);

		for (int idx = first; idx < last; idx++)
		{
			hideSubObjectAt(idx);
		}
	}

	public void hideSubObjectAt(int index)
	{
		if (getSubmeshCount() == 0)
		{
			return;
		}

		modified = true;
		int start = polyStart[index];
		int end = normalStart[index];

		for (int idx = start; idx < end; idx++)
		{
			// Only positions are zeroed, collapsing every vertex to the origin; normals and
			// texture coordinates are kept, and bounds are not recomputed.
			commandData[idx] = 0;
		}
	}

	/**
	 * Selects vertices whose second component is below groupY[poly], or not below when negate
	 * is set. For each one, the delta is added to the first or third component when it is above
	 * its target and subtracted when below. Nothing stops a step from passing the target.
	 */
	private void stepVertices(int poly, int start, int end, boolean negate, int deltaA, int deltaB)
	{
		short threshold = groupY[poly];
		if (deltaA != 0)
		{
			short targetA = groupX[poly];
			for (int k = start; k < end; k += 3)
			{
				if ((commandData[k + 1] < threshold) ^ negate)
				{
					int diff = targetA - commandData[k];
					if (diff < 0)
					{
						commandData[k] += deltaA;
					}
					else if (diff > 0)
					{
						commandData[k] -= deltaA;
					}
				}
			}
		}
		if (deltaB != 0)
		{
			short targetB = groupZ[poly];
			for (int k = start + 2; k < end; k += 3)
			{
				if ((commandData[k - 1] < threshold) ^ negate)
				{
					int diff = targetB - commandData[k];
					if (diff < 0)
					{
						commandData[k] += deltaB;
					}
					else if (diff > 0)
					{
						commandData[k] -= deltaB;
					}
				}
			}
		}
	}

	public void stepObject(int i, boolean negate, int deltaA, int deltaB)
	{
		if (getSubmeshCount() == 0)
		{
			return;
		}
		modified = true;
		int first = getOffset(i);
		int last = getOffset(i + 1);

		for (int idx = first; idx < last; idx++)
		{
			// Every poly of object i uses object i's groupX, groupY and groupZ entries as
			// threshold and targets.
			stepVertices(i, polyStart[idx], normalStart[idx], negate, deltaA, deltaB);
		}
	}

	public void stepSubObject(int poly, int sub, boolean negate, int deltaA, int deltaB)
	{
		if (getSubmeshCount() == 0)
		{
			return;
		}
		modified = true;
		int index = getOffsetWithBase(poly, sub);
		stepVertices(poly, polyStart[index], normalStart[index], negate, deltaA, deltaB);
	}

	public void replaceSubObject(int poly, int sub, int segment, int unused1, int unused2, int point, int x, int y)
	{
		if (getSubmeshCount() == 0)
		{
			return;
		}

		try
		{
			// Copies the segment's positions over the poly's and adds point, x and y to the three
			// components of each vertex; normals and texture coordinates are left as they were.
			int vertStart = MeshLoader.stripStarts[segment];
			int count = MeshLoader.stripStarts[segment + 1] - vertStart;

			int index = getOffsetWithBase(poly, sub);
			int dst = polyStart[index];
			System.arraycopy(MeshLoader.positions, vertStart * 3, commandData, dst, count * 3);
			if (point != 0 || x != 0 || y != 0)
			{
				for (int v = 0; v < count; v++)
				{
					commandData[dst++] += point;
					commandData[dst++] += x;
					commandData[dst++] += y;
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public void appendObject(int segment_id, int deltaU, int deltaV, int deltaX, int deltaY, int deltaZ)
	{
		int start = MeshLoader.stripStarts[segment_id];
		int len = MeshLoader.stripStarts[segment_id + 1] - start;

		if (getSubmeshCount() > 0)
		{
			// Counts vertices written since the last addBounds. Positions and normals take 3 ints
			// each, texture coordinates 2.
			int vertOffset = vertexCount - prevVertexCount;
			int pos;

			// Example: a second 3-vertex segment after a first of 3 in the same poly has
			// vertOffset 3, so its positions start at polyStart+9 and its texture coordinates at
			// uvStart+6.
			pos = polyStart[indexCount] + vertOffset * 3;
			System.arraycopy(MeshLoader.positions, start * 3, commandData, pos, len * 3);
			if (deltaX != 0 || deltaY != 0 || deltaZ != 0)
			{
				for (int v = 0; v < len; v++)
				{
					commandData[pos++] += deltaX;
					commandData[pos++] += deltaY;
					commandData[pos++] += deltaZ;
				}
			}

			pos = uvStart[indexCount] + vertOffset * 2;
			System.arraycopy(MeshLoader.texCoords, start * 2, commandData, pos, len * 2);
			if (deltaU != 0 || deltaV != 0)
			{
				for (int v = 0; v < len; v++)
				{
					commandData[pos++] += deltaU;
					commandData[pos++] += deltaV;
				}
			}

			pos = normalStart[indexCount] + vertOffset * 3;
			System.arraycopy(MeshLoader.normals, start * 3, commandData, pos, len * 3);
		}

		// Runs in both passes and must precede addBounds, which reads the difference from
		// prevVertexCount.
		vertexCount += len;
		addBounds(MeshLoader.boundsShorts, segment_id * 6, deltaX, deltaY, deltaZ);
	}
}
