/**
 * Base for a mesh whose indices are split into groups, built in passes. A pass starts with
 * startStatistics, which allocates no group arrays, or with startConstructor, which sizes those
 * arrays from the counts the previous pass left. During a pass, addBounds grows a scratch box and
 * counts one index per call. addSubmesh closes the current group by recording its end offset and
 * its box centre. complete registers the mesh and closes a last group if none was closed.
 * Rendering, hiding and stepping hooks are empty here for subclasses to fill.
 */
public abstract class AbstractSubmesh extends Component {
	public int renderMask = 1;
	
	/**
	 * Overall box stored as lower/upper pairs: entries 0–1 for x, 2–3 for y, 4–5 for z. The centre
	 * and size getters read it.
	 */
	protected int[] bounds = null;
	/**
	 * Box of the group now being filled. addBounds grows it, and addSubmesh turns it into that
	 * group's centre before resetting it.
	 */
	private short[] scratchBounds = null;
	private int currentCount = 0;
	/**
	 * Groups closed in the current pass. startConstructor sizes the next pass from it, and
	 * allocate sets it back to zero.
	 */
	private int addedSubmeshes;
	private int submeshCount;
	protected short[] offsets;
	protected short[] groupValues;
	protected short[] groupX;
	protected short[] groupY;
	protected short[] groupZ;
	/**
	 * Indices added so far in this pass. Each addBounds returns the old value, so it is also the
	 * next index slot.
	 */
	protected int indexCount;
	private int extraCount;
	
	protected boolean visible = false;
	
	protected boolean enabled = false;
	
	public AbstractSubmesh(int appearance) {
		resetCounters();
	}
	
	private void resetCounters() {
		currentCount = 0;
		// Puts the overall box back to the defaults from BoundsDefaults.intBoundsTriple, so bounds
		// never carry over from an earlier pass.
		bounds = GameCore.copyIntArray(bounds, BoundsDefaults.intBoundsTriple);
	}
	
	/**
	 * allocate(0, 0) nulls the group arrays, so setGroup, setGroupValue and hideSubObject do
	 * nothing afterwards.
	 */
	public void startStatistics() {
		resetCounters();
		allocate(0, 0);
	}
	
	public void startConstructor() {
		// A pass that never closed a group still counts as one, so the allocation below always
		// gets at least one group.
		if (addedSubmeshes == 0) {
			addSubmesh();
		}
		resetCounters();
		// Passes the group and index counts of the finished pass; allocate then zeroes both
		// counters for the new pass.
		allocate(addedSubmeshes, indexCount);
	}
	
	public void complete() {
		if (addedSubmeshes == 0) {
			addSubmesh();
		}
		
		GameCore.nodes.addElement(this);
		// The count built up through addCount is added to the game's tick total once, when the
		// mesh is completed.
		GameCore.addTicks(getCurrentCount());
		computeBounds();
	}
	
	public void computeBounds() {
	}
	
	public void flush() {
	}
	
	public void render() {
	}
	
	public void setGroupCount(int value) {
	}
	
	public void setCurrentGroup(int level) {
	}
	
	public void setEnabled(boolean state) {
	}
	
	protected void allocate(int submeshCount, int extraCount) {
		addedSubmeshes = 0;
		this.submeshCount = submeshCount;
		scratchBounds = GameCore.copyShortArray(scratchBounds, BoundsDefaults.shortBoundsTriple);
		
		if (submeshCount > 0) {
			// One more entry than groups, so entries i and i + 1 bracket the index range of group
			// i; entry 0 is always 0.
			offsets = new short[submeshCount + 1];
			offsets[0] = 0;
			groupValues = new short[submeshCount];
			groupX = new short[submeshCount];
			groupY = new short[submeshCount];
			groupZ = new short[submeshCount];
		} else {
			offsets = null;
			groupValues = null;
			groupX = null;
			groupY = null;
			groupZ = null;
		}
		
		indexCount = 0;
		this.extraCount = extraCount;
	}
	
	public final int centerX() {
		// Integer division truncates toward zero: a box from -5 to 2 gives centre -1, and 0 to 7
		// gives 3.
		return (bounds[0] + bounds[1]) / 2;
	}
	
	public final int centerY() {
		return (bounds[2] + bounds[3]) / 2;
	}
	
	public final int centerZ() {
		return (bounds[4] + bounds[5]) / 2;
	}
	
	public final int sizeX() {
		// Upper minus lower, so a box still holding its defaults gives whatever those defaults
		// imply.
		return bounds[1] - bounds[0];
	}
	
	public final int sizeY() {
		return bounds[3] - bounds[2];
	}
	
	public final int sizeZ() {
		return bounds[5] - bounds[4];
	}
	
	public final int getCurrentCount() {
		return currentCount;
	}
	
	public final void addCount(int delta) {
		currentCount += delta;
	}
	
	protected int getIndexCount() {
		return indexCount;
	}
	
	public final int addSubmesh() {
		if (getSubmeshCount() > 0) {
			// The end of the group being closed is the start of the next. With groups of 4 and 6
			// indices, offsets becomes 0, 4, 10. Values are stored as shorts, so an index count
			// must fit in 16 signed bits.
			offsets[addedSubmeshes + 1] = (short) indexCount;
			
			if (addedSubmeshes < submeshCount) {
				// Stores the centre of the scratch box per axis; an x range of 0 to 7 stores 3.
				setGroup(addedSubmeshes, (scratchBounds[0] + scratchBounds[1]) / 2, (scratchBounds[2] + scratchBounds[3]) / 2, (scratchBounds[4] + scratchBounds[5]) / 2);
			}
			
			scratchBounds = GameCore.copyShortArray(scratchBounds, BoundsDefaults.shortBoundsTriple);
		}
		
		// Returns the number of the group just closed, then counts it.
		return addedSubmeshes++;
	}
	
	protected int addBounds(short[] coords, int offsetA, int offsetB, int offsetC, int offsetD) {
		// Hands the scratch box, the coords and the four offsets to GameCore.mergeBounds and keeps
		// its result as the new scratch box.
		scratchBounds = GameCore.mergeBounds(scratchBounds, scratchBounds, coords, offsetA, offsetB, offsetC, offsetD);
		return indexCount++;
	}
	
	public final int getSubmeshCount() {
		return submeshCount;
	}
	
	public final int getExtraCount() {
		return extraCount;
	}
	
	public final int getOffset(int index) {
		// Start index of group index; with index equal to the group count, it is the end of the
		// last group.
		return offsets[index];
	}
	
	public final int getOffsetWithBase(int index, int base) {
		return getOffset(index) + base;
	}
	
	public final void setGroup(int index, int x, int y, int z) {
		if (getSubmeshCount() > 0) {
			groupX[index] = (short) x;
			groupY[index] = (short) y;
			groupZ[index] = (short) z;
		}
	}
	
	public final int getGroupValue(int index) {
		return groupValues[index];
	}
	
	public final void setGroupValue(int index, int value) {
		if (getSubmeshCount() > 0) {
			groupValues[index] = (short) value;
		}
	}
	
	public void hideObject(int index) {
	}
	
	public void hideSubObjectAt(int index) {
	}
	
	/**
	 * index selects a group. sub is added to that group's start offset.
	 */
	public final void hideSubObject(int index, int sub) {
		if (getSubmeshCount() > 0) {
			hideSubObjectAt(getOffsetWithBase(index, sub));
		}
	}
	
	public void stepObject(int index, boolean negate, int xStep, int zStep) {
	}
	
	public void stepSubObject(int index, int sub, boolean negate, int xStep, int zStep) {
	}
	
	public void replaceSubObject(int index, int sub, int subObject, int texU, int texV, int x, int y, int z) {
	}
	
	public void appendObject(int subObject, int texU, int texV, int x, int y, int z) {
	}
}
