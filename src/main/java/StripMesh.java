/*
 * Builds one M3G triangle-strip mesh out of parts copied from MeshData and then lets those parts
 * be hidden, moved or replaced in place. startStatistics zeroes the counters and drops all
 * buffers, so appendObject calls only advance the counters. startConstructor then allocates
 * buffers of the counted sizes and zeroes the counters again, so a second round of appendObject
 * calls fills them. complete wraps the arrays into a VertexBuffer and a TriangleStripArray. Later
 * edits change shortPositions, set dirty flags and rely on flush to upload again, using the part
 * boundaries kept in stripStartVerts.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class StripMesh extends AbstractSubmesh {
/*
 * ======= M3G components ====================================================
 */
    private M3gTransform state;

    /**
     * Static and built by the first constructor only, so every instance shares its material, modes
     * and the texture of the first tex given.
     */
    protected static Appearance appearance;
    private static Material material;
    private static Texture2D texture;
    private static CompositingMode compositing;
    private static PolygonMode polygonMode;
    protected VertexBuffer vertexBuffer;
    protected IndexBuffer indexBuffer;
    private VertexArray vertices, normals, texCoords;

/*
 * ======= private fields ====================================================
 */
    private short[] shortPositions;
    /**
     * Signed byte normals, three per vertex, handed to a byte VertexArray in complete.
     */
    private byte[] byteNormals;
    private byte[] byteTexCoords;
	/**
	 * stripIndices stays null when no explicit indices are collected, and complete then uses
	 * consecutive indices.
	 */
	private int[] stripLengths, stripIndices;

    /**
     * Raised by addStrip and lowered by addStripIndexes, so its value shows which of the two ran
     * last.
     */
    private int stripCount;
    /**
     * Short offset where the most recently added strip's positions begin.
     */
    private int lastVertexStart;
    /**
     * vertexCount, normalCount and texCoordCount count array elements, not vertices: divide by 3,
     * 3 and 2.
     */
    private int vertexCount, normalCount, texCoordCount, stripSizeCount;
    private int stripIndexCount;
    
	/**
	 * Entry k + 1 is the vertex index where part k ends, with entry 0 fixed at 0.
	 */
	private short[] stripStartVerts;
 	private short[] stripStartSizes;
	private short[] stripStartIndexes;

    /**
     * Set by edits and cleared once flush has uploaded the matching array.
     */
    private boolean dirtyVertices, dirtyNormals, dirtyTexCoords, dirtyStrips;

/*
 * ======= static init =======================================================
 */
    private static short[] cubeFlags = {
        1,1,1,0, 1,1,1,0, 1,0,0,1, 0,1,0,1, 1,0,0,0,
        0,1,0,0, 0,1,0,0, 0,0,0,1, 1,0,0,1, 1,0,0,1,
        1,0,1,0, 1,1,1,1, 1,1,0,0, 1,0,1,1, 1,0,1,1,
        0,0,0,1, 0,0,0,0, 1,1,0,1
    };

    private static byte[] normalTable = {
        0,0,1,  0,0,1,  0,0,1,  0,0,1,     0,0,-1, 0,0,-1, 0,0,-1, 0,0,-1, 
	-1,0,0, -1,0,0, -1,0,0, -1,0,0,    1,0,0,  1,0,0,  1,0,0,  1,0,0,
	0,1,0,  0,1,0,  0,1,0,  0,1,0,     0,-1,0, 0,-1,0, 0,-1,0, 0,-1,0
    };

    private static byte[] texCoordTable = {
        0,0, 1,0, 0,1, 1,1,
        0,0, 1,0, 0,1, 1,1,
        0,0, 1,0, 0,1, 1,1, 
 	0,0, 1,0, 0,1, 1,1,
        0,0, 1,0, 0,1, 1,1,
 	0,0, 1,0, 0,1, 1,1
    };

    private static int[] stripSizeLimit = { 4 };

    private static short[] stripWinding = {2, 0, 3, 1};

/*
 * ======= construction ======================================================
 */
    public StripMesh(int tex) {
        super(tex);
        
        if (appearance == null) {
            appearance = new Appearance();

            material = new Material();
            // 128 is the top of the Material shininess range.
            material.setShininess(128.0f);
            appearance.setMaterial(material);

            compositing = new CompositingMode();
            // Fragments with alpha below the threshold are discarded, so with 1.0 only fully
            // opaque texels are drawn.
            compositing.setAlphaThreshold(1.0f);
            compositing.setBlending(CompositingMode.ALPHA);
            appearance.setCompositingMode(compositing);

            polygonMode = new PolygonMode();
            polygonMode.setPerspectiveCorrectionEnable(true);
            polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
            polygonMode.setLocalCameraLightingEnable(false);
            appearance.setPolygonMode(polygonMode);

              	// die Textur aus dem Image Bank holen
            Image2D image = M3gEngine.getImage2D(tex);
            texture = new Texture2D(image);
            // Clamping makes coordinates outside 0..1 reuse the edge texels.
            texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
            // The texture colour is multiplied by the lit material colour.
            texture.setBlending( Texture2D.FUNC_MODULATE );
            texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
            appearance.setTexture(0, texture);
        }

        // Each instance has its own transform but draws with the shared appearance.
        state = new M3gTransform();
    }

/*
 * ======= M3G methods =======================================================
 */
    public static void releaseTexture() {
        // Clears only this class's reference; the Appearance still holds the texture it was given.
        texture = null;
    }

    public Transformable getTransform() {
        return state;
    }

    public void render() {
        // vertexBuffer and indexBuffer are set only in complete and flushStrips, so render needs
        // complete to have run.
        M3gEngine.m3gGraphics.render(vertexBuffer, indexBuffer, appearance, state.transform);
    }

/*
 * ======= AbstractSubmesh methods ===========================================
 */
    protected void allocate(int submeshCount, int range) {
        super.allocate(submeshCount, range);
        if (submeshCount > 0) {
            // range + 1 boundaries let part k span entries k to k + 1.
            stripStartVerts = new short[range + 1];
            stripStartVerts[0] = 0;
            
            stripStartSizes = new short[range + 1];
            stripStartSizes[0] = 0;
            
            stripStartIndexes = new short[range + 1];
            stripStartIndexes[0] = 0;
        }
	else {
		stripStartVerts = null;
		stripStartSizes = null;
		stripStartIndexes = null;
	}

        dirtyVertices = dirtyNormals = dirtyTexCoords = dirtyStrips = false;
    }

    public void startStatistics() {
   	super.startStatistics();
	// Zero sizes leave every buffer null, so appends only count.
	resetBuffers(0, 0, 0);
        GameCore.printLine("==== startStatistics");
    }

    public void startConstructor() {
        super.startConstructor();
        // resetBuffers takes vertices, so the short count is divided by 3. A count of 36 shorts
        // gives 12 vertices, 36 position shorts and 24 texture bytes.
        resetBuffers(vertexCount / 3, stripSizeCount, stripIndexCount);
	GameCore.printLine("==== startConstructor _iVertIndex=" + vertexCount + " _iStripSizesIndex=" + stripSizeCount + " _iStripIndexesIndex=" + stripIndexCount);
    }

    public void complete() {
   	super.complete();
    	GameCore.printLine("==== complete");
    	// 3 components of 2 bytes each, which means short positions.
    	vertices = new VertexArray(vertexCount / 3, 3, 2);
        vertices.set(0, vertexCount / 3, shortPositions);

        normals = new VertexArray(vertexCount / 3, 3, 1);
        normals.set(0, vertexCount / 3, byteNormals);

        // Sized from texCoordCount on its own, not from the vertex count.
        texCoords = new VertexArray(texCoordCount / 2, 2, 1);
        texCoords.set(0, texCoordCount / 2, byteTexCoords);
        GameCore.printLine("sizeX:" + sizeX() + "; sizeY:" + sizeY() + "; sizeZ:" + sizeZ());
        vertexBuffer = new VertexBuffer();

        // Scale 1 with no bias keeps the short values as model coordinates.
        vertexBuffer.setPositions(vertices, 1f, null);
        vertexBuffer.setNormals(normals);
        // A byte b maps to b / 256 + 0.5, so -128 gives 0, 0 gives 0.5 and 127 gives about 0.996.
        vertexBuffer.setTexCoords(0, texCoords, 1.0f / 256, new float[] { 0.5f, 0.5f });

        // Only the filled entries are kept, because TriangleStripArray takes the whole length
        // array.
        int[] newStrips = new int[stripSizeCount];
        System.arraycopy(stripLengths, 0, newStrips, 0, stripSizeCount);

        stripLengths = newStrips;
        if (stripIndices == null) {
            // Implicit indices start at vertex 0 and run consecutively through the strips.
            indexBuffer = new TriangleStripArray(0, stripLengths);
        } else {
            indexBuffer = new TriangleStripArray(stripIndices, stripLengths);
        }
    }

/*
 * ======= local methods =====================================================
 */
    private void resetBuffers(int vertices, int ss, int si) {
	// Counters are zeroed in both passes, before any sizing.
	vertexCount = lastVertexStart = stripCount = normalCount = texCoordCount = stripSizeCount = stripIndexCount = 0;
    	int vertices3 = vertices * 3, vertices2 = vertices * 2;
    	
        if (vertices > 0) {
            shortPositions = new short[vertices3];
            byteNormals = new byte[vertices3];
            byteTexCoords = new byte[vertices2];
        }
        else {
            shortPositions = null;
            byteNormals = null;
            byteTexCoords = null;
        }
        if (ss > 0)
            stripLengths = new int[ss];
        else
            stripLengths = null;
        if (si > 0)
            stripIndices = new int[si];
        else
            stripIndices = null;
    }

    /**
     * vertCount is in shorts. The recorded submesh end is in vertices, hence the division by 3.
     */
    private void addStrip(short[] vertices, int startIndex, int vertCount, int x, int y, int z) {
	// Positions land at the current end, vertexCount, with the x,y,z offset added.
	copyShorts(vertices, startIndex, vertCount, vertexCount, x, y, z);
	if (getSubmeshCount() > 0) {
	    // Records the end in vertices. With vertexCount 30 and vertCount 18 it stores 48 / 3 = 16.
	    stripStartVerts[getIndexCount() + 1] = (short)((vertexCount + vertCount) / 3);
	}
        stripCount++;
        // Kept so that addStripIndexes can find this strip's base after addStrip has run.
        lastVertexStart = vertexCount;
        vertexCount += vertCount;
    }

    /**
     * The offset loop advances three shorts per pass and expects vertCount to be a multiple of 3.
     * Sums beyond the short range wrap.
     */
    private void copyShorts(short[] vertices, int startIndex, int vertCount, int destIndex, int x, int y, int z) {
        if (getSubmeshCount() > 0) {
            System.arraycopy(vertices, startIndex, shortPositions, destIndex, vertCount);
	    // A zero offset skips the loop and leaves the plain copy.
	    if (x != 0 || y != 0 || z != 0)
	        for (int v = destIndex, vm = destIndex + vertCount; v < vm; v++) {
	            shortPositions[v] += x;
	            shortPositions[++v] += y;
	            shortPositions[++v] += z;
	        }
	}
    }

    private void addNormals(byte[] normals, int startUnit, int normalCount2) {
        if (getSubmeshCount() > 0)
            System.arraycopy(normals, startUnit, byteNormals, normalCount, normalCount2);
        // The count advances even when nothing is copied, which is what the counting pass relies
        // on.
        normalCount += normalCount2;
    }

    private void addTexCoords(byte[] texCoords, int startUnit, int texCoordCount2, int x, int y) {
	copyBytes(texCoords, startUnit, texCoordCount2, texCoordCount, x, y);
        texCoordCount += texCoordCount2;
    }

    private void copyBytes(byte[] texCoords, int startUnit, int texCoordCount2, int destIndex, int x, int y) {
	if (getSubmeshCount() > 0) {
	    // Texture bytes are copied, then u,v offsets are added per pair. Byte sums wrap, so 120 +
	    // 10 becomes -126.
	    System.arraycopy(texCoords, startUnit, byteTexCoords, destIndex, texCoordCount2);
	    if (x != 0 || y != 0) {
		for (int v = destIndex, vm = destIndex + texCoordCount2; v < vm; v++) {
		    byteTexCoords[v] += x;
		    byteTexCoords[++v] += y;
		}
	    }
	}
    }

    /**
     * Copies strip lengths into stripLengths, the array complete() passes as the length array.
     */
    private void addStripSizes(int[] stripSizes, int startIndex, int count) {
        try {
	    if (stripLengths != null) {
	            System.arraycopy(stripSizes, startIndex, stripLengths, stripSizeCount, count);
		    for (int i = startIndex; i < startIndex + count; i++)
		        addCount(stripSizes[i] - 2);
	    }
	    
            if (stripStartSizes != null)
            	stripStartSizes[getIndexCount() + 1] = (short)(stripSizeCount + count);
            stripSizeCount += count;
    	} catch (Exception e) {
	    // If an exception is thrown, stripSizeCount is not advanced.
	    e.printStackTrace();
    	    GameCore.printLine("qMeshM3G._addStripSizes: " + e.toString());
    	    GameCore.logDebug("qMeshM3G._addStripSize: " + e.toString());
    	}
    }

    private void addStripIndexes(short[] strips, int stripIndexOffset, int count, int baseVertex) {
        GameCore.errorUnless(--stripCount != 0 || stripCount != 1, "_addStripIndexes : asyncronous calling with _addVert procedure");
        // Before addStrip runs the destination start is vertexCount / 3, and after it the start is
        // lastVertexStart / 3.
        copyIndexes(strips, stripIndexOffset, count, baseVertex, stripIndexCount, (stripCount == 0 ? lastVertexStart : vertexCount) / 3);
        if (stripStartIndexes != null)
            stripStartIndexes[getIndexCount() + 1] = (short)(stripIndexCount + count);
        stripIndexCount += count;
    }

    private void copyIndexes(short[] vertices, int offset, int count, int pointer, int destIndex, int limit) {
        if (stripIndices != null) {
            // Rebases each source index from the MeshData part start to the destination start.
            // With source start 100, destination 40 and index 103, the result is 43.
            for (int dst = destIndex, src = offset; src < offset + count; dst++, src++)
                stripIndices[dst] = limit - pointer + vertices[src];
        }
    }

    public void computeBounds() {
        // Resets the inherited bounds, then takes min and max per axis over x,y,z triples.
        GameCore.copyIntArray(bounds, BoundsDefaults.intBoundsTriple);
        for (int i = 0; i < shortPositions.length; i++) {
            if (bounds[0] > shortPositions[i])
                bounds[0] = shortPositions[i];
            if (bounds[1] < shortPositions[i])
                bounds[1] = shortPositions[i];
            // The ++i steps to y and then z of the same vertex, and the loop's i++ moves to the
            // next x.
            if (bounds[2] > shortPositions[++i])
                bounds[2] = shortPositions[i];
            if (bounds[3] < shortPositions[i])
               bounds[3] = shortPositions[i];
            if (bounds[4] > shortPositions[++i])
                bounds[4] = shortPositions[i];
            if (bounds[5] < shortPositions[i])
                bounds[5] = shortPositions[i];
        }
    }

    public void flush() {
        if (getSubmeshCount() > 0) {
            // Needs complete to have run first, since the VertexArrays are created there.
            flushVertices();
            flushNormals();
            flushTexCoords();
            flushStrips();
        }
    }

    private void flushVertices() {
        if (dirtyVertices) {
            // Uploads the whole array, not just the changed range.
            vertices.set(0, shortPositions.length / 3, shortPositions);
            dirtyVertices = false;
        }
    }

    private void flushNormals() {
        if (getSubmeshCount() > 0 && dirtyNormals) {
            normals.set(0, byteNormals.length / 3, byteNormals);
            dirtyNormals = false;
        }
    }

    private void flushTexCoords() {
        if (dirtyTexCoords) {
            texCoords.set(0, byteTexCoords.length / 2, byteTexCoords);
            dirtyTexCoords = false;
        }
    }

    private void flushStrips() {
        if (dirtyStrips) {
            // M3G index buffers have no setters, so changed strips need a new TriangleStripArray.
            indexBuffer = new TriangleStripArray(stripIndices, stripLengths);
            dirtyStrips = false;
        }
    }

    private int stripStartOf(int i) {
	// Object i's first vertex is read from the entry at getOffset(i).
	return stripStartVerts[getOffset(i)];
    }

    private int stripOffsetOf(int i, int offset) {
	return stripStartVerts[getOffset(i) + offset];
    }

    private int vertexStartOf(int s) {
	return stripStartVerts[s];
    }

    public void hideObject(int i) {
    	if (getSubmeshCount() > 0) {
	    dirtyVertices = true;
	    // Zeroing every coordinate puts all of the object's vertices at one point, so its
	    // triangles have no area. A start of 10 and a next start of 14 zero shorts 30 to 41.
	    int start = stripStartOf(i) * 3, to = stripStartOf(i + 1) * 3;
	    for (int iV = start; iV < to; iV++) {
	    	shortPositions[iV] = 0;
	    }
	}
    }

    public void hideSubObjectAt(int s) {
    	if (getSubmeshCount() > 0) {
	    dirtyVertices = true;
	    // Same as hideObject, but s indexes stripStartVerts directly.
	    int start = vertexStartOf(s) * 3, to = vertexStartOf(s + 1) * 3;
	    for (int iV = start; iV < to; iV++) {
	    	shortPositions[iV] = 0;
	    }
	}
    }

    /**
     * Only vertices whose y lies below groupY[i] are changed, or those not below when negate is
     * set.
     */
    public void stepObject(int i, boolean negate, int xStep, int zStep) {
    	if (getSubmeshCount() > 0) {
	    dirtyVertices = true;
	    int start = stripStartOf(i) * 3, end = stripStartOf(i + 1) * 3;
	    // The y test uses the object's groupY, and the x and z moves use groupX and groupZ.
	    short yLimit = super.groupY[i];
	    if (xStep != 0) {
		short xTarget = super.groupX[i];
		for (int iV = start; iV < end; iV += 3) {
		    if ((shortPositions[iV + 1] < yLimit) ^ negate) {
		        int dx = xTarget - shortPositions[iV];
		        // x above target gets +xStep, below gets -xStep, equal is left. With
		        // target 10, x 14 and step 2, x becomes 16.
		        if (dx < 0)
		            shortPositions[iV] += xStep;
		        else if (dx > 0)
		            shortPositions[iV] -= xStep;
		    }
		}
	    }
	    if (zStep != 0) {
		short zTarget = groupZ[i];
		for (int iV = start + 2; iV < end; iV += 3) {
		    // iV - 1 is the y of the same vertex as the z at iV.
		    if ((shortPositions[iV - 1] < yLimit) ^ negate) {
		        int dz = zTarget - shortPositions[iV];
		        if (dz < 0)
		            shortPositions[iV] += zStep;
		        else if (dz > 0)
		            shortPositions[iV] -= zStep;
		    }
		}
	    }
	}
    }


    /**
     * Same as stepObject, but limited to the sub-range sub..sub+1 inside object i.
     */
    public void stepSubObject(int i, int sub, boolean negate, int xStep, int zStep) {
    	if (getSubmeshCount() > 0) {
	    dirtyVertices = true;
	    // The sub range is entries sub and sub + 1 counted from object i's offset.
	    int start = stripOffsetOf(i, sub) * 3, end = stripOffsetOf(i, sub + 1) * 3;
	    short yLimit = super.groupY[i];
	    if (xStep != 0) {
		short xTarget = super.groupX[i];
		for (int iV = start; iV < end; iV += 3) {
		    if ((shortPositions[iV + 1] < yLimit) ^ negate) {
		        int dx = xTarget - shortPositions[iV];
		        if (dx < 0)
		            shortPositions[iV] += xStep;
		        else if (dx > 0)
		            shortPositions[iV] -= xStep;
		    }
		}
	    }
	    if (zStep != 0) {
		short zTarget = groupZ[i];
		for (int iV = start + 2; iV < end; iV += 3) {
		    if ((shortPositions[iV - 1] < yLimit) ^ negate) {
		        int dz = zTarget - shortPositions[iV];
		        if (dz < 0)
		            shortPositions[iV] += zStep;
		        else if (dz > 0)
		            shortPositions[iV] -= zStep;
		    }
		}
	    }
	}
    }
    
    public void replaceSubObject(int i, int sub, int subObject, int texU, int texV, int offsetX, int offsetY, int offsetZ) {
	if (getSubmeshCount() == 0) return;

        try {
            // i now names the part to overwrite inside stripStartVerts.
            i = getOffsetWithBase(i, sub);

            short start = MeshData.vertexStarts[subObject];
            int subSize = MeshData.vertexStarts[subObject + 1] - start;
            int subStart = vertexStartOf(i);
            int preSize = vertexStartOf(i + 1) - subStart;
		
            // The replacement overwrites in place, so the source and target vertex counts must
            // match.
            GameCore.errorUnless(subSize == preSize, "obj_sub_replace:; "+subSize+"!="+preSize);
            dirtyVertices = true;
		
            // Only positions and texture coordinates change, so normals and strip layout stay as
            // they were.
            copyShorts(MeshData.vertices, start * 3, subSize * 3, subStart * 3, offsetX, offsetY, offsetZ);
		
            dirtyTexCoords = true;
            copyBytes(MeshData.texCoords, start * 2, subSize * 2, subStart * 2, texU, texV);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure is printed and logged, and the method then returns.
            GameCore.printLine("qMeshM3G.obj_sub_replace: " + e.toString());
            GameCore.logDebug("qMeshM3G.obj_sub_replace: " + e.toString());
	}
    }

    public void appendObject(int subObjectId, int offsetTexU, int offsetTexV, int offsetX, int offsetY, int offsetZ) {
        short start = MeshData.vertexStarts[subObjectId];
        int size = MeshData.vertexStarts[subObjectId + 1] - start;
        
        short fStart = MeshData.stripLengthStarts[subObjectId];
        int fSize = MeshData.stripLengthStarts[subObjectId + 1] - fStart;
        // Strip sizes and indices go first, because addStripIndexes reads vertexCount before
        // addStrip advances it.
        addStripSizes(MeshData.stripLengths, fStart, fSize);
        
        // Without strip indices, no explicit indices are collected and complete() falls back to
        // consecutive ones.
        if (MeshData.stripIndices != null) {
            short ssStart = MeshData.stripIndexStarts[subObjectId];
            int ssSize = MeshData.stripIndexStarts[subObjectId + 1] - ssStart;
            addStripIndexes(MeshData.stripIndices, ssStart, ssSize, start);
        }

        // Sizes are in elements: three normal bytes and three position shorts per vertex, two
        // texture bytes per vertex.
        addNormals(MeshData.normals, start * 3, size * 3);
        addStrip(MeshData.vertices, start * 3, size * 3, offsetX, offsetY, offsetZ);
        addTexCoords(MeshData.texCoords, start * 2, size * 2, offsetTexU, offsetTexV);
        // Passes the part's six-entry box, which starts at subObjectId * 6 (entries 18 to 23 for
        // part 3), with the position offset.
        addBounds(MeshData.boundingBoxes, subObjectId * 6, offsetX, offsetY, offsetZ);
    }
}
