/*
 * Opens the exit question from the main menu twice: the right soft key returns to the main menu,
 * and the left soft key ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
	@Test
	public void noReturnsToTheMainMenuAndYesDestroysTheMidlet() throws Exception {
		startToMainMenu();
		pressAction(Canvas.LEFT);
		press(SELECT);
		waitForScene(130);
		// Reaching the exit question has stored the settings record.
		assertNotNull(settings());
		press(RIGHT_SOFT);
		waitForScene(120);
		press(SELECT);
		waitForScene(130);
		press(LEFT_SOFT);
		waitFor("the MIDlet to be destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof App));
	}
}
