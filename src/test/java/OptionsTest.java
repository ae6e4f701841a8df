import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest extends GameHarness {
	@Test
	public void soundAndVibrationToggleAndAreStoredOnLeaving() throws Exception {
		startToMainMenu();
		pressAction(Canvas.RIGHT);
		press(SELECT);
		waitForScene(122);
		assertTrue(MainCanvas.soundOn);
		pressAction(Canvas.DOWN);
		press(SELECT);
		assertFalse(MainCanvas.soundOn);
		pressAction(Canvas.DOWN);
		press(SELECT);
		assertFalse(MainCanvas.vibrationOn);
		press(RIGHT_SOFT);
		waitForScene(120);
		DataInputStream stored = settings();
		assertFalse(stored.readBoolean());
		assertFalse(stored.readBoolean());
	}
}
