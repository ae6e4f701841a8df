/*
 * Checks that select takes nothing while the cursor is on a covered fish, and that the digit 5
 * takes a free fish which select then lets go.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CursorTest extends GameHarness {
	@Test
	public void selectTakesOnlyAFishThatCanBeTakenAndAgainLetsItGo() throws Exception {
		startNewGame(1);
		int covered = -1;
		// Of the fish that can't be taken and sit at an even x in row 0, the last one found is
		// used.
		for (int i = 0; i < Game.fishCount; i++)
			if (!Game.fishNavigable(i, Game.reversed) && cellOf(i)[0] % 2 == 0 && cellOf(i)[1] == 0)
				covered = i;
		moveCursorTo(covered, false);
		assertFalse(Game.cursorOnFish);
		press(SELECT);
		assertEquals(-1, Game.selectedFish);

		int free = takeable().get(0);
		moveCursorTo(free, true);
		assertTrue(Game.cursorOnFish);
		press('5');
		assertEquals(free, Game.selectedFish);
		press(SELECT);
		assertEquals(-1, Game.selectedFish);
	}
}
