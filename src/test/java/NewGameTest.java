import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class NewGameTest extends GameHarness {
	@Test
	public void aNewGameDealsLevelOneInPairsAndCountsDown() throws Exception {
		startNewGame(1);
		assertEquals(1, Game.currentLevel);
		assertEquals(1, Game.timerMode);
		assertEquals(Game.fishCount, Game.remainingFishTiles);
		Map<Integer, Integer> kinds = new HashMap<Integer, Integer>();
		for (int i = 0; i < Game.fishCount; i++) {
			int type = Game.fishCellType(i);
			assertTrue(type >= 0 && type <= 41);
			Integer count = kinds.get(kind(type));
			kinds.put(kind(type), count == null ? 1 : count + 1);
		}
		for (Integer count : kinds.values())
			assertEquals(0, count % 2);
		int limit = Game.levelTimes[0];
		assertTrue(Game.timeLeft <= limit);
		Thread.sleep(2200);
		assertTrue(Game.timeLeft < limit);
	}
}
