/*
 * Pauses a game twice, once with the right soft key and once by hiding the canvas, and each time
 * resumes it through continue in the main menu, expecting the same cells and a time within 1.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class PauseTest extends GameHarness {
	/**
	 * Continue is item 0 and enabled while a paused game exists, and the resumed cells must equal
	 * the snapshot taken after the first pair.
	 */
	static void continueTheSameGame(byte[] cells, int time) throws InterruptedException {
		waitForScene(120);
		assertEquals(0, MainCanvas.disabledMask & 1);
		assertEquals(0, MainCanvas.currentMenu[4]);
		press(SELECT);
		waitForScene(101);
		waitForState(1);
		assertArrayEquals(cells, Game.cellTypes);
		assertTrue(Math.abs(Game.timeLeft - time) <= 1);
	}

	@Test
	public void theRightSoftKeyOrAHiddenScreenPausesAndContinueResumes() throws Exception {
		startNewGame(1);
		List<Integer> top = takeable();
		removePair(top.get(0), top.get(1));
		byte[] cells = Game.cellTypes.clone();
		press(RIGHT_SOFT);
		int time = Game.timeLeft;
		continueTheSameGame(cells, time);

		MainCanvas.instance.hideNotify();
		Thread.sleep(100);
		continueTheSameGame(cells, Game.timeLeft);
	}
}
