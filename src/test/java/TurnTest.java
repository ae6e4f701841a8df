/*
 * Presses the left soft key and samples Game.state every 5 ms for up to 3 s until the board is
 * face up at state 1. It expects states 3 and 5 along the way, and no takeable tile from before
 * may still be takeable.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class TurnTest extends GameHarness {
	@Test
	public void theLeftSoftKeyTurnsTheBoardOver() throws Exception {
		startNewGame(1);
		List<Integer> fromTop = takeable();
		press(LEFT_SOFT);
		Set<Integer> seen = new HashSet<Integer>();
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end && !(Game.state == 1 && !Game.reversed)) {
			seen.add(Game.state);
			Thread.sleep(5);
		}
		assertFalse(Game.reversed);
		assertTrue(seen.contains(3) && seen.contains(5));
		List<Integer> fromBottom = takeable();
		assertFalse(fromBottom.isEmpty());
		for (int fish : fromTop)
			assertFalse(fromBottom.contains(fish));
	}
}
