/*
 * Presses 3 for a hint and records each Game.state until play resumes after state 23, then checks
 * the pair shown, its matching types and the time penalty.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class HintTest extends GameHarness {
	@Test
	public void threeShowsAFreePairAndBooksThePenalty() throws Exception {
		startNewGame(1);
		int before = Game.timeLeft;
		press('3');
		Set<Integer> seen = new HashSet<Integer>();
		long end = System.currentTimeMillis() + 6000;
		// Polling every 5 ms keeps the short states 3 and 23 from slipping by unseen.
		do {
			seen.add(Game.state);
			Thread.sleep(5);
		} while (System.currentTimeMillis() < end && !(Game.state == 1 && seen.contains(23)));
		// the first free pair lies on the other side: the board turns, shows it and turns back
		assertTrue(seen.contains(3) && seen.contains(23));
		assertEquals(0, Game.pairTable[0][1]);
		assertArrayEquals(cellOf(Game.pairTable[0][0]), Game.pairHistoryA);
		assertArrayEquals(cellOf(Game.pairTable[0][2]), Game.pairHistoryB);
		assertEquals(Game.fishCellType(Game.pairTable[0][0]), Game.fishCellType(Game.pairTable[0][2]));
		assertTrue(Game.reversed);
		// The hint costs at least 30 from timeLeft.
		assertTrue(Game.timeLeft <= before - 30);
	}
}
