/*
 * Marks levels 1 to 29 completed, continues into level 30 from the play menu, and checks that
 * finishing it is recorded, sets currentLevel back to 1 and ends in the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueCampaignTest extends GameHarness {
	@Test
	public void thePlayMenuContinuesAtTheReachedLevelAndTheLastOneEndsInTheMainMenu() throws Exception {
		startToMainMenu();
		for (int i = 0; i < 29; i++)
			Game.levelCompleted[i] = true;
		press(SELECT);
		waitForScene(121);
		// Bit 0 clear and item 0 highlighted means the continue item is enabled and chosen.
		assertEquals(0, MainCanvas.disabledMask & 1);
		assertEquals(30, MainCanvas.maxStage);
		assertEquals(0, MainCanvas.currentMenu[4]);
		press(SELECT);
		waitForScene(127);
		assertEquals(30, Game.currentLevel);
		beginDealtLevel();
		replayToTheEnd();
		assertTrue(MainCanvas.levelCompleteResult);
		assertTrue(Game.levelCompleted[29]);
		assertEquals(1, Game.currentLevel);
		press(RIGHT_SOFT);
		waitForScene(120);
	}
}
