/*
 * Static state and helpers shared by both rendering backends: fixed-point arithmetic with 12
 * fractional bits, array copy and bounds helpers, console logging and dumps, and the camera, scene
 * and viewport that the backends fill in. initRenderer dispatches to the selected backend, whose
 * init sets the viewport and assigns camera and scene, so getCamera and getScene return null until
 * it has run. render resets the camera, applies the scene and lets the backend draw the objects
 * held in nodes, then clears the camera transform's dirty flag.
 */
import java.util.Vector;

public class GameCore
{
	 public static final void logDebug(String s)
	    {
	    }

	 public static final void printLine(String s)
	    {
	        System.out.println(s);
	    }
	 
	 /**
	  * Prints only when the condition is false; nothing is thrown, so the caller carries on, and
	  * errorUnless behaves the same way.
	  */
	 public static final void warnUnless(boolean flag, String s)
	    {
	            if(!flag)
	                warn(s);
	    }
	    
	 public static final void warn(String s)
	    {
	        printLine("warning: " + s);
	    }
	    
	 public static final void errorUnless(boolean flag, String s)
	    {
	        if(!flag)
	            logError(s);
	    }
	 
	 public static final void logError(String s)
	 {
	        printLine("error: " + s);
	    }
	    
	 /**
	  * Prints the values comma-separated inside braces, ending a line after every i*j values and
	  * adding three spaces after every j within a line; with i=2 and j=3 the spaces follow index 2
	  * and the line break follows index 5. A zero i or j makes the modulo throw
	  * ArithmeticException.
	  */
	 public static void dumpIntArray(int values[], int i, int j)
	    {
	        System.out.println("{");
	        for(int k = 0; k < values.length; k++)
	        {
	            System.out.print(values[k] + ",");
	            if(k % (i * j) == i * j - 1)
	                System.out.println("");
	            else
	            if(k % j == j - 1)
	                System.out.print("   ");
	        }

	        System.out.println("}");
	    }
	    
	    public static void dumpShortArray(short values[], int i, int j)
	    {
	        System.out.println("{");
	        for(int k = 0; k < values.length; k++)
	        {
	            System.out.print(values[k] + ",");
	            if(k % (i * j) == i * j - 1)
	                System.out.println("");
	            else
	            if(k % j == j - 1)
	                System.out.print("   ");
	        }

	        System.out.println("}");
	    }
		
	    public static void dumpByteArray(byte values[], int i, int j)
	    {
	        System.out.println("{");
	        for(int k = 0; k < values.length; k++)
	        {
	            System.out.print(values[k] + ",");
	            if(k % (i * j) == i * j - 1)
	                System.out.println("");
	            else
	            if(k % j == j - 1)
	                System.out.print("   ");
	        }

	        System.out.println("}");
	    }
	 

	 /**
	  * One-level form: a line break after every n values.
	  */
	 public static void dumpShortArray(short[] values, int n)
	 {
	     System.out.println("{");
	     for (int i = 0; i < values.length; i++)
	     {
	       System.out.print(values[i] + ",");
	       if (i % n == n - 1) System.out.println("");
	     }
	     System.out.println("}");
	 }
	    
	    public static void dumpIntArray(int values[], int i)
	    {
	        System.out.println("{");
	        for(int j = 0; j < values.length; j++)
	        {
	            System.out.print(values[j] + ",");
	            if(j % i == i - 1)
	                System.out.println("");
	        }

	        System.out.println("}");
	    }
	    
	    /**
	     * Fixed point with 12 fractional bits, so 4096 is 1.0 and 6144 gives 1.5F.
	     */
	    public static final float fixedToFloat(int i)
	    {
	        return (float)i / 4096F;
	    }
	    
	public static final int fixedToInt(int i) {
		// The arithmetic shift floors toward negative infinity: 8191 gives 1 and -1 gives -1.
		return i >> 12;
	}
	    
	public static final int fixedToIntRounded(int i) {
		// The + binds tighter than >>, so 64 is added before the shift: 4032 gives (4032+64)>>12 =
		// 1, while 4000 gives 0.
		return i + 64 >> 12;
	}
	    
	public static final int intToFixed(int i) {
		return i << 12;
	}
	    
	public static final int divideToFixed(int i, int j) {
		// Widening to long keeps i<<12 from overflowing for large i; i=3 and j=2 give 12288/2 =
		// 6144, which is 1.5. A zero j throws ArithmeticException.
		return (int) (((long) i << 12) / j);
	}
	
	/**
	 * A null src returns null, and a null dest is allocated at src's length. A dest shorter than
	 * src makes arraycopy throw IndexOutOfBoundsException, and a longer one keeps its tail.
	 */
	public static int[] copyIntArray(int dest[], int src[])
	{
		if (src == null) return null;
		if (dest == null) dest = new int[src.length];
		System.arraycopy(src, 0, dest, 0, src.length);

		return dest;
	}
	    
    public static short[] copyShortArray(short dest[], short src[])
    {
        if(src == null)
            return null;
        if(dest == null)
            dest = new short[src.length];
        System.arraycopy(src, 0, dest, 0, src.length);
        return dest;
    }
	
    /**
     * bounds holds min/max pairs for three axes at 0-1, 2-3 and 4-5. The six values at source[i]
     * are shifted by j, k and l and folded in; for example bounds[0]=5, source[i]=2 and j=1 give
     * min(5, 3) = 3. result may be bounds itself, because each slot is read before it is written.
     */
    public static short[] mergeBounds(short result[], short bounds[], short source[], int i, int j, int k, int l)
    {
        if(result == null)
            result = new short[6];
        result[0] = (short)Math.min(bounds[0], source[i + 0] + j);
        result[1] = (short)Math.max(bounds[1], source[i + 1] + j);
        result[2] = (short)Math.min(bounds[2], source[i + 2] + k);
        result[3] = (short)Math.max(bounds[3], source[i + 3] + k);
        result[4] = (short)Math.min(bounds[4], source[i + 4] + l);
        result[5] = (short)Math.max(bounds[5], source[i + 5] + l);
        return result;
    }
	
    public static void clearScene()
    {
   		scene = null;
		camera = null;
		clearBackgroundImage();
    }
	
    public static void initRenderer(int n, String prefix)
    {
		scene = null;
		// the engine is fixed at build time: 32768 selects M3G, 32769 MascotCapsule
		switch (32768) {
		case 32768:
			M3gEngine.init(n, prefix);
			break;
		case 32769:
			McEngine.init(n, prefix);
			break;
		}
    }
	
	/**
	 * The fields must be stored before dispatching, because M3gEngine.applyViewport reads them
	 * back.
	 */
	protected static void setViewport(int i, int j, int k, int l)
	{
		viewX = i;
        viewY = j;
        viewWidth = k;
        viewHeight = l;
		switch (32768) {
		case 32768:
			M3gEngine.applyViewport();
			break;
		case 32769:
			McEngine.beginFrame();
			break;
		}
	}
	
    public static LightState getScene()
    {
        return scene;
    }
    
    public static ViewBase getCamera()
    {
        return camera;
    }

    protected static void addTicks(int i)
    {
        ticks += i;
    }
	
	/**
	 * Resets the tick counter and drops every object, so nothing is drawn until objects are stored
	 * again.
	 */
	public static void clearObjects()
	{
		ticks = 0;
		nodes.removeAllElements();
	}

	public static int getObjectCount()
	{
		return nodes.size();
	}

	public static AbstractSubmesh getObject(int i)
	{
		return (AbstractSubmesh) nodes.elementAt(i);
	}
	
    public static void setBackgroundImage(int index)
    {
		switch (32768) {
		case 32768:
			M3gEngine.setBackgroundImage(index);
			break;
		case 32769:
			McEngine.loadBackground(index);
			break;
		}
    }

    public static void clearBackgroundImage()
    {
		switch (32768) {
		case 32768:
			M3gEngine.clearBackgroundImage();
			break;
		case 32769:
			McEngine.clearBackgroundImage();
			break;
		}
    }
	
    public static void render(int mask, boolean clearColor)
    {
		getCamera().reset();
		
		getScene().apply();
		switch (32768) {
		case 32768:
			M3gEngine.render(mask, clearColor);
			break;
		case 32769:
			McEngine.render(mask, clearColor);
			break;
		}
		
		// Cleared only after the backend has drawn every object, so each McModel.render in this
		// frame still sees a moved camera and rebuilds its layout transform.
		getCamera().getTransform().dirty = false;
    }
	
	/**
	 * Returns a new backend mesh without adding it to nodes; for McModel, n also picks the texture
	 * slot.
	 */
	public static AbstractSubmesh createObject(int n)
	{
		AbstractSubmesh obj = null;
		switch (32768) {
		case 32768:
			obj = new StripMesh(n);
			break;
		case 32769:
			obj = new McModel(n);
			break;
		}
		return obj;
	}
    
    private static int ticks = 0;

	/**
	 * Drawn by the backend loops in insertion order; getObject casts each element to
	 * AbstractSubmesh, so only those may be stored.
	 */
	protected static Vector nodes = new Vector();

	protected static LightState scene;

	protected static ViewBase camera;

	/**
	 * Viewport rectangle in pixels, written by setViewport and read by both backends at render
	 * time.
	 */
	protected static int viewX;
	protected static int viewY;
	protected static int viewWidth;
	protected static int viewHeight;

	public static String statusText = "";
	public static long startTime;
	
	

    public static final int[] keyTable = new int[91];

    public static float scratchFloatsA[] = new float[24];

	public static float scratchFloatsB[] = new float[24];

	public static int scratchInts[] = new int[16];

	public static int boundsInts[] = new int[6];
}
