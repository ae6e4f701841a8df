import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point. The first startApp sets the first screen, whose loading thread then belongs to
 * the started MIDlet, so a notifyDestroyed from it ends this MIDlet; a later startApp (a resume)
 * keeps the screen.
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
	}

/*
 * ======= MIDlet ============================================================
 */
	protected void startApp() throws MIDletStateChangeException {
		if (display.getCurrent() == null) {
			display.setCurrent(new MainCanvas());
		}
	}

	protected void pauseApp() {
		notifyPaused();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		notifyDestroyed();
	}
}
