/*
 * Sets a new game's countdown to 2, waits for the time-up result, and goes back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TimeUpTest extends GameHarness {
	@Test
	public void whenTheCountdownEndsTheResultSaysSoAndBackLeadsToTheMainMenu() throws Exception {
		startNewGame(1);
		Game.timeLeft = 2;
		waitForScene(128);
		assertTrue(MainCanvas.timeUpResult);
		assertSame(MainCanvas.timeUpLayout, MainCanvas.currentMenu);
		press(RIGHT_SOFT);
		waitForScene(120);
	}
}
