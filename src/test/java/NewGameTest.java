/*
 * Starts a new game from seed 1 and checks that level 1 is dealt in pairs and that the count-down
 * timer drops below the level's limit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameHarness {
	@Test
	public void aNewGameDealsLevelOneInPairsAndCountsDown() throws Exception {
		startNewGame(1);
		assertEquals(1, Game.currentLevel);
		assertEquals(1, Game.timerMode);
		assertEquals(Game.fishCount, Game.remainingFishTiles);
		assertDealtInPairs("level 1");
		int limit = Game.levelTimes[0];
		assertTrue(Game.timeLeft <= limit);
		// Sleeping over 2 s lets the clock lose at least one unit.
		Thread.sleep(2200);
		assertTrue(Game.timeLeft < limit);
	}
}
