/*
 * MascotCapsule backend that GameCore dispatches to. init creates the Graphics3D, sets a 176x208
 * viewport, installs McCamera and DirectionalLight as camera and scene, sizes the texture cache
 * and loads meshes under prefix. render clips to the viewport, draws any background image at its
 * corner, binds the graphics, draws the masked objects and always releases.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class McEngine
{
	protected static Graphics3D mcGraphics;
	private static Image backgroundImage;
	private static Texture[] textures;
	
	protected static void init(int n, String prefix)
	{
		mcGraphics = new Graphics3D();
        
        GameCore.setViewport(0, 0, 176, 208);
        GameCore.camera = new McCamera();
		GameCore.scene = new DirectionalLight();

		textures = new Texture[n];

		MeshLoader.load(prefix);
	}
    
	protected static void beginFrame()
	{
	}

	public static void loadBackground(int index)
	{
		MainCanvas.loadImage(index);
		backgroundImage = MainCanvas.getImage(index);
		MainCanvas.unloadImage(index);
	}

	public static void clearBackgroundImage()
	{
		backgroundImage = null;
	}

	protected static void render(int mask, boolean clearColor)
	{
        try
        {
    		MainCanvas.setClipRect(GameCore.viewX, GameCore.viewY, GameCore.viewWidth, GameCore.viewHeight);
    		if (backgroundImage != null) MainCanvas.targetGraphics.drawImage(backgroundImage, GameCore.viewX, GameCore.viewY, 0);
    		mcGraphics.bind(MainCanvas.targetGraphics);
    		
    		for(int i = 0; i < GameCore.getObjectCount(); i++)
    		{
    			AbstractSubmesh obj = GameCore.getObject(i);
    			if((obj.renderMask & mask) != 0)
    			{
    				obj.render();
    				obj.getTransform().dirty = false;
    			}
    		}			

        }
        catch(Exception exception)
        {
        	// Exceptions are only printed, so a failure stops drawing the remaining objects for
        	// that frame.
        	exception.printStackTrace();
        }
        finally
        {
            mcGraphics.release(MainCanvas.targetGraphics);
        }
	}

	public static int degreesToAngle(int degrees)
	{
		// Integer division: 53<<12 = 217088 gives 603, and any input below 360 gives 0.
		return degrees / 360;
	}

	protected static Texture getTexture(int index)
	{
		if (textures[index] == null) {
			try {
				// Loaded from a resource once per index; after an IOException the slot stays null,
				// so the next call tries again.
				textures[index] = new Texture("/t" + index + ".bmp", true);
			} catch (IOException ioexception) {
                ioexception.printStackTrace();
			}
		}
		return textures[index];
	}
}
