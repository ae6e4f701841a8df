/**
 * Holds public short and int buffers; each construction makes the new object the static instance.
 */
public class SharedBuffers {
	private int bufferA = 0;
	private int bufferB = 0;
	
	public short[] shortBuffer = null;
	public int[] intBuffer = null;
	
	private static SharedBuffers instance;
	
	public SharedBuffers() {
		instance = this;
	}
}
