/**
 * Reads a packed mesh resource and unrolls its triangle strips into separate triangles, with int
 * position, normal and texture-coordinate arrays per output vertex. It then rescales positions and
 * texture coordinates and builds a min/max box for each group of strips. Results stay in public
 * static fields. load fills stripStarts and positions, which computeBounds reads, so load runs
 * first. The raw short arrays exist only while load runs.
 */
public class MeshLoader {

    /**
     * Group g spans output vertices stripStarts[g] up to stripStarts[g + 1], so stripStarts holds
     * groupCount + 1 entries.
     */
    public static int groupCount;

    // groups ::= {0, firstVertexOfGroup1, firstVertexOfNGroup+1 }
    public static int[] stripStarts;
    /**
     * Six entries per group in the order min x, max x, min y, max y, min z, max z.
     */
    public static short[] boundsShorts;
    public static int[] positions;
    public static int[] normals;
    public static int[] texCoords;
    
    private static short[] rawPositions;
    private static short[] rawNormals;
    private static short[] rawTexCoords;
   
    /**
     * Writes raw vertex sourceIndex into output slot printIndex: three position values, three
     * normal values and two texture values.
     */
    private static void copyVertex(int printIndex, int sourceIndex) {
        int ti1 = sourceIndex * 2, vi1 = sourceIndex * 3;
        int ti2 = printIndex * 2, vi2 = printIndex * 3;

        positions[vi2] = rawPositions[vi1];
        positions[vi2 + 1] = rawPositions[vi1 + 1];
        positions[vi2 + 2] = rawPositions[vi1 + 2];
		
        normals[vi2] = rawNormals[vi1];
        normals[vi2 + 1] = rawNormals[vi1 + 1];
        normals[vi2 + 2] = rawNormals[vi1 + 2];

        texCoords[ti2] = rawTexCoords[ti1];
        texCoords[ti2 + 1] = rawTexCoords[ti1 + 1];
    }

    public static void load(String filename) {
        try {
            Game.openStream('/'+filename);

            int vertexCount = Game.levelStream.readUnsignedShort();
            rawPositions = Game.readSignedBytes(vertexCount * 3);
            GameCore.dumpShortArray(rawPositions, 3, 3);
            
            // Shifts every position component by 127.
            for (int i = 0; i < rawPositions.length; i++)
                rawPositions[i] += 127;

            rawNormals = Game.readSignedBytes(vertexCount * 3);
            for (int i = 0; i < rawNormals.length; i += 3) {
                int vx = rawNormals[i];
                int vy = rawNormals[i + 1];
                int vz = rawNormals[i + 2];
                // Divides each component, shifted left by 12, by the length that Game.sqrtFixed
                // returns for the squared sum.
                int vlen = Game.sqrtFixed(vx * vx + vy * vy + vz * vz);
                rawNormals[i] = (short)((vx << 12) / vlen);
                rawNormals[i + 1] = (short)((vy << 12) / vlen);
                rawNormals[i + 2] = (short)((vz << 12) / vlen);
            }
            
            GameCore.dumpShortArray(rawNormals, 3, 3);

            rawTexCoords = Game.readSignedBytes(vertexCount * 2);
            // Shifts every texture component by 128.
            for (int i = 0; i < rawTexCoords.length; i++)
                rawTexCoords[i] += 128;
            GameCore.dumpShortArray(rawTexCoords, 3, 2);

            int stripCount = Game.levelStream.readUnsignedShort();
            byte[] rawLengths = Game.readBytes(stripCount);
            GameCore.dumpByteArray(rawLengths, 1, 1);

            short[] rawVerts = Game.readShorts(Game.levelStream.readUnsignedShort());
            GameCore.dumpShortArray(rawVerts, 1, 1);

            groupCount = Game.levelStream.readUnsignedShort();
            stripStarts = new int[groupCount + 1];

            // Skips groupCount + 1 shorts; only the group strip ends that follow are used.
            Game.skipBytes(2 * (groupCount + 1));
            short[] groupStrips = Game.readShorts(groupCount + 1);
            Game.levelStream.close();
            GameCore.dumpShortArray(groupStrips, 3);

            int vertexIdCount = 0;
            for (int i = 0; i < stripCount; i++)
                vertexIdCount += 3 + (((rawLengths[i] & 0xFF) - 3) * 3);

            positions = new int[vertexIdCount * 3];
            normals = new int[vertexIdCount * 3];
            texCoords = new int[vertexIdCount * 2];
            
            int srcIndex = 0, v = 0, s = 0;
            stripStarts[s++] = v;
            for (int i = 0; i < stripCount; ++i) {
                int vi = rawVerts[srcIndex++];
                copyVertex(v++, vi);
                int vi1 = rawVerts[srcIndex++];
                copyVertex(v++, vi1);
                int vi2 = rawVerts[srcIndex++];
                copyVertex(v++, vi2);
				
                for (int k = 3; k < (rawLengths[i] & 0xFF); ++k) { 
                    // Slides the three-index window. For strip a,b,c,d this emits a,b,c and then
                    // d,b,c.
                    vi = vi1; vi1 = vi2; vi2 = rawVerts[srcIndex++];
                    copyVertex(v++, vi2);
                    copyVertex(v++, vi);
                    copyVertex(v++, vi1);
                }

                // groupStrips[s] is the number of strips that closes group s - 1, so the current
                // vertex total becomes the next group's start.
                if (groupStrips[s] == i + 1) {
                    stripStarts[s] = v;
                    s++;
                }
            }

            // Drops the references so the input data can be collected.
            rawPositions = null;
            rawNormals = null;
            rawTexCoords = null;
            rawVerts = null;
            rawLengths = null;

            // Each component becomes value * new / old, using integer division. For x = 127 with
            // 30/254 this gives 3810 / 254 = 15.
            rescalePositions(254,254,254, 30, 7, 40);
            GameCore.printLine("__vert:rescaled=");
            GameCore.dumpIntArray(positions, 3, 3);
            // A texture u of 128 becomes 128 * 28 / 255 = 14.
            rescaleTexCoords(255,255, 32-4, 48-10);
            GameCore.printLine("__tex:rescaled=");
            GameCore.dumpIntArray(texCoords, 3, 2);

            computeBounds();
        }
	catch (Exception e) {
            // Any read failure is only printed, and fields assigned before the failure keep their
            // values.
            e.printStackTrace();
        }
    }

    public static void computeBounds() {
        boundsShorts = new short[groupCount * 6];
        int id = 0;
        for (int g = 0; g < groupCount; g++) {
            boundsShorts[id + 0] = Short.MAX_VALUE;
            boundsShorts[id + 1] = Short.MIN_VALUE;
            boundsShorts[id + 2] = Short.MAX_VALUE;
            boundsShorts[id + 3] = Short.MIN_VALUE;
            boundsShorts[id + 4] = Short.MAX_VALUE;
            boundsShorts[id + 5] = Short.MIN_VALUE;
            
            // Position indices run from three times the group's first vertex to three times the
            // next group's first vertex.
            int v = stripStarts[g] * 3, vm = stripStarts[g + 1] * 3;
            for (; v < vm; v++) {
                if (boundsShorts[id + 0] > positions[v])
                    boundsShorts[id + 0] = (short)positions[v];
                if (boundsShorts[id + 1] < positions[v])
                    boundsShorts[id + 1] = (short)positions[v];
                // The ++v steps to y and later z of the same vertex, and the loop's v++ moves to
                // the next x.
                if (boundsShorts[id + 2] > positions[++v])
                    boundsShorts[id + 2] = (short)positions[v];
                if (boundsShorts[id + 3] < positions[v])
		    boundsShorts[id + 3] = (short)positions[v];
                if (boundsShorts[id + 4] > positions[++v])
                    boundsShorts[id + 4] = (short)positions[v];
                if (boundsShorts[id + 5] < positions[v])
                    boundsShorts[id + 5] = (short)positions[v];
            }
            id += 6;
        }
    }
    
    public static void rescalePositions(int x, int y, int z, int x2, int y2, int z2) {
        for (int v = 0; v < positions.length; v++) {
            // Walks the array as x,y,z triples, so its length must be a multiple of 3.
            positions[v] = positions[v] * x2 / x;
            positions[++v] = positions[v] * y2 / y;
            positions[++v] = positions[v] * z2 / z;
        }
    }

    public static void rescaleTexCoords(int u, int v, int u2, int v2) {
        for (int tc = 0; tc < texCoords.length; tc++) {
            texCoords[tc] = texCoords[tc] * u2 / u;
            // Same walk as rescalePositions, but over u,v pairs.
            texCoords[++tc] = texCoords[tc] * v2 / v;
        }
    }
}
