/*
 * Loads each of the 30 levels 20 times with the count-down timer and checks the time limit, an
 * even fish count of at most 252, the deal in pairs, and one pairCounter entry per pair.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelDataTest extends GameHarness {
	@Test
	public void everyLevelLoadsAndIsDealtInPairs() throws Exception {
		startToMainMenu();
		Game.timerMode = 1;
		for (int level = 1; level <= 30; level++) {
			Game.currentLevel = level;
			// Each load deals the same level again, drawing on the shared random source anew.
			for (int deal = 0; deal < 20; deal++) {
				Game.loadLevel(level);
				assertTrue(Game.levelTimes[level - 1] > 0);
				assertEquals(Game.levelTimes[level - 1], Game.timeLeft);
				assertTrue(Game.fishCount % 2 == 0 && Game.fishCount <= 252);
				assertDealtInPairs("level " + level);
				assertEquals(Game.fishCount / 2, Game.pairCounter);
			}
		}
	}
}
