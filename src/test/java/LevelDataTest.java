import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LevelDataTest extends GameHarness {
	@Test
	public void everyLevelLoadsAndIsDealtInPairs() throws Exception {
		startToMainMenu();
		Game.timerMode = 1;
		for (int level = 1; level <= 30; level++) {
			Game.currentLevel = level;
			for (int deal = 0; deal < 20; deal++) {
				Game.loadLevel(level);
				assertTrue(Game.levelTimes[level - 1] > 0);
				assertEquals(Game.levelTimes[level - 1], Game.timeLeft);
				assertTrue(Game.fishCount % 2 == 0 && Game.fishCount <= 252);
				Map<Integer, Integer> kinds = new HashMap<Integer, Integer>();
				for (int i = 0; i < Game.fishCount; i++) {
					int type = Game.fishCellType(i);
					assertTrue("level " + level + " fish " + i, type >= 0 && type <= 41);
					Integer count = kinds.get(kind(type));
					kinds.put(kind(type), count == null ? 1 : count + 1);
				}
				for (Integer count : kinds.values())
					assertEquals(0, count % 2);
				assertEquals(Game.fishCount / 2, Game.pairCounter);
			}
		}
	}
}
