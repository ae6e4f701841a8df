/*
 * M3G backend that GameCore dispatches to. init takes the Graphics3D instance, sets a 176x208
 * viewport, installs CameraNode and LightSet as camera and scene, builds a Background that clears
 * depth and colour and tiles its image, sizes the image cache and loads meshes under prefix.
 * render binds the canvas graphics, clears it, draws each object whose renderMask shares a bit
 * with mask, and releases the target in every case. Textures are built on first use and kept until
 * clearImage2D.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;

public class M3gEngine
{
	protected static Graphics3D m3gGraphics;
	protected static Background background;
	private static Image2D[] imageCache;

	protected static void init(int n, String prefix)
	{
		m3gGraphics = Graphics3D.getInstance();

		// m3gGraphics must already be set, because setViewport calls applyViewport, which uses it.
		GameCore.setViewport(0, 0, 176, 208);
		GameCore.camera = new CameraNode();
		GameCore.scene = new LightSet();

		background = new Background();
		background.setDepthClearEnable(true);
		background.setColorClearEnable(true);
		background.setImageMode(Background.REPEAT, Background.REPEAT);

		imageCache = new Image2D[n];

		MeshData.load(prefix);
	}
    
	public static void clearImage2D(int index) {
		imageCache[index] = null;
	}

	protected static void applyViewport()
	{
		m3gGraphics.setViewport(GameCore.viewX, GameCore.viewY, GameCore.viewWidth, GameCore.viewHeight);
	}

	public static void clearBackgroundImage()
	{
		background.setImage(null);
	}

	public static void setBackgroundImage(int index)
	{
		if (index < 0) {
			background.setImage(null);
			return;
		}
		MainCanvas.loadImage(index);
		Image2D image2d = new Image2D(Image2D.RGB, MainCanvas.getImage(index));
		MainCanvas.unloadImage(index);
		background.setImage(image2d);
	}

	protected static void render(int mask, boolean clearColor)
	{
		// With colour clearing off, the clear still resets depth and the previous frame's pixels
		// stay under the new ones.
		background.setColorClearEnable(clearColor);

		m3gGraphics.bindTarget(MainCanvas.targetGraphics);
		
        try
        {
            m3gGraphics.clear(background);
    		for(int i = 0; i < GameCore.getObjectCount(); i++)
    		{
    			AbstractSubmesh  obj = GameCore.getObject(i);
    			if((obj.renderMask & mask) != 0)
    			{
    				obj.render();
    				obj.getTransform().dirty = false;
    			}
    		}
			
        }
        catch(Exception exception)
        {
        	exception.printStackTrace();
        	GameCore.printLine("error in render qEngineM3G");
        	GameCore.logDebug("qEngineM3G.render: " + exception.toString());
        }
        finally
        {
            m3gGraphics.releaseTarget();
        }
	}

	protected static Image2D getImage2D(int index)
	{
		Image2D image2d = null;
		try {
			if (imageCache[index] == null) {
				// Cache slot index maps to canvas image 6 + index, so slot 0 reads image 6. Any
				// failure, an out-of-range index included, is printed and returns null.
				MainCanvas.loadImage(6 + index);
				Image image = MainCanvas.getImage(6 + index);
				MainCanvas.unloadImage(6 + index);
				imageCache[index] = new Image2D(Image2D.RGBA, image);
			}
			image2d = imageCache[index];
		} catch (Exception exception) {
			exception.printStackTrace();
			GameCore.printLine("qEngineM3G.getImage2D: " + exception.toString());
			GameCore.logDebug("qEngineM3G.getImage2D: " + exception.toString());
		}
		return image2d;
	}
}
