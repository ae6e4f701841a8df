import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point. The constructor already sets the first screen, so startApp has nothing left
 * to do.
 */
public class App extends MIDlet {

	public static App instance;
	public static Display display;

/*
 * ======= construction ======================================================
 */
	public App() {
		// Kept static so other classes can reach the MIDlet and its Display without holding a
		// reference.
		instance = this;
		display = Display.getDisplay(this);
		display.setCurrent(new MainCanvas());
	}

/*
 * ======= MIDlet ============================================================
 */
	protected void startApp() throws MIDletStateChangeException { }

	protected void pauseApp() {
		notifyPaused();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		notifyDestroyed();
	}
}
