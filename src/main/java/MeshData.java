/**
 * Loads one mesh from a resource stream into static arrays and derives a bounding box for each
 * sub-object. load reads, in order: a vertex count with xyz positions, normals and two texture
 * coordinates per vertex; strip lengths; strip indices; and three start tables, each one entry
 * longer than the sub-object count. It then rescales positions and texture coordinates and
 * computes the boxes. An exception is printed and logged, leaving the arrays as far as they were
 * read.
 */
public class MeshData {
		public static int subObjectCount;
		public static short[] boundingBoxes;
		public static short[] vertexStarts;
		public static short[] stripLengthStarts;
		public static short[] stripIndexStarts;
		public static short[] vertices;
		public static byte[] normals;
		public static byte[] texCoords;
		public static int[] stripLengths;
		public static short[] stripIndices;
		
		public static void load(String input) {
			if (input == null) {
				return;
			}
			
			try {
				Game.openStream("/" + input);
				
				int vertexCount = Game.levelStream.readUnsignedShort();
				
				// Three values per vertex: x, y, z.
				vertices = Game.readSignedBytes(3 * vertexCount);
				normals = Game.readBytes(3 * vertexCount);
				texCoords = Game.readBytes(2 * vertexCount);
				
				GameCore.dumpShortArray(vertices, 3, 3);
				GameCore.dumpByteArray(normals, 3, 3);
				GameCore.dumpByteArray(texCoords, 3, 2);
				
				int stripCount = Game.levelStream.readUnsignedShort();
				
				stripLengths = Game.readUnsignedBytes(stripCount);
				
				GameCore.dumpIntArray(stripLengths, 3);
				
				int indexCount = Game.levelStream.readUnsignedShort();
				stripIndices = Game.readShorts(indexCount);
				
				GameCore.dumpShortArray(stripIndices, 3);
				
				subObjectCount = Game.levelStream.readUnsignedShort();
				// Holds count + 1 entries, so entries i and i + 1 bracket the vertex range of
				// sub-object i.
				vertexStarts = Game.readShorts(subObjectCount + 1);
				
				GameCore.dumpShortArray(vertexStarts, 3);
				
				// Same layout as vertexStarts, but over strip lengths; the next table does the
				// same over strip indices.
				stripLengthStarts = Game.readShorts(subObjectCount + 1);
				
				GameCore.dumpShortArray(stripLengthStarts, 3);
				
				stripIndexStarts = Game.readShorts(subObjectCount + 1);
				Game.levelStream.close();
				
				GameCore.dumpShortArray(stripIndexStarts, 3);
				
				// Runs before computeBounds so the boxes are in rescaled units. Each axis value v
				// becomes v * new / old, truncated: x 127 gives 127 * 30 / 254 = 15, and y 127
				// gives 889 / 254 = 3.
				rescaleVertices(254, 254, 254, 30, 7, 40);
				GameCore.printLine("__vert:rescaled=");
				GameCore.dumpShortArray(vertices, 3, 3);
				rescaleTexCoords(256, 256, 28, 38);
				GameCore.printLine("__tex:rescaled=");
				GameCore.dumpByteArray(texCoords, 3, 2);
				
				computeBounds();
			} catch (Exception e) {
				e.printStackTrace();
				GameCore.logDebug("qFactoryM3G.init: " + e.toString());
			}
		}
		
		public static void computeBounds() {
			// Six shorts per sub-object: lower and upper x, then y, then z.
			boundingBoxes = new short[subObjectCount * 6];
			int boundOffset = 0;
			int subObject = 0;
			
			while (subObject < subObjectCount) {
				// Starts each lower bound at the largest short and each upper bound at the
				// smallest, so the first vertex replaces both. A sub-object with no vertices keeps
				// these values.
				boundingBoxes[boundOffset + 0] = 32767;
				boundingBoxes[boundOffset + 1] = -32768;
				boundingBoxes[boundOffset + 2] = 32767;
				boundingBoxes[boundOffset + 3] = -32768;
				boundingBoxes[boundOffset + 4] = 32767;
				boundingBoxes[boundOffset + 5] = -32768;
				// vertexStarts holds vertex numbers; times 3 gives the position in the flat xyz
				// array.
				int startIdx = vertexStarts[subObject] * 3;
				int endIdx = vertexStarts[subObject + 1] * 3;
				
				int idx = startIdx;
				while (idx < endIdx) {
					if (boundingBoxes[boundOffset + 0] > vertices[idx]) {
						boundingBoxes[boundOffset + 0] = vertices[idx];
					}
					
					if (boundingBoxes[boundOffset + 1] < vertices[idx]) {
						boundingBoxes[boundOffset + 1] = vertices[idx];
					}
					
					idx++;
					
					if (boundingBoxes[boundOffset + 2] > vertices[idx]) {
						boundingBoxes[boundOffset + 2] = vertices[idx];
					}
					
					if (boundingBoxes[boundOffset + 3] < vertices[idx]) {
						boundingBoxes[boundOffset + 3] = vertices[idx];
					}
					
					idx++;
					
					if (boundingBoxes[boundOffset + 4] > vertices[idx]) {
						boundingBoxes[boundOffset + 4] = vertices[idx];
					}
					
					if (boundingBoxes[boundOffset + 5] < vertices[idx]) {
						boundingBoxes[boundOffset + 5] = vertices[idx];
					}
					
					idx++;
				}
				
				boundOffset += 6;
				subObject++;
			}
		}
		
		public static void rescaleVertices(int oldX, int oldY, int oldZ, int newX, int newY, int newZ) {
			int i = 0;
			
			while (i < vertices.length) {
				// Multiplies before dividing, which keeps precision; negatives truncate toward
				// zero, so -127 on x gives -15. The array length must be a multiple of 3.
				vertices[i] = (short) (vertices[i] * newX / oldX);
				vertices[i + 1] = (short) (vertices[i + 1] * newY / oldY);
				vertices[i + 2] = (short) (vertices[i + 2] * newZ / oldZ);
				
				i += 3;
			}
		}
		
		public static void rescaleTexCoords(int oldU, int oldV, int newU, int newV) {
			int i = 0;
			
			while (i < texCoords.length) {
				// Shifts the signed byte to 0..255, scales it, and shifts it back: stored 127
				// (255) gives 255 * 28 / 256 = 27, so -101. Adding 128 for V gives the same byte
				// as subtracting it, since the byte cast wraps by 256.
				texCoords[i] = (byte) (-128 + (128 + texCoords[i]) * newU / oldU);
				texCoords[i + 1] = (byte) (128 + (128 + texCoords[i + 1]) * newV / oldV);
				
				i += 2;
			}
		}
	}
