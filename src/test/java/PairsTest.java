import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class PairsTest extends GameHarness {
	@Test
	public void aMatchRemovesBothAndAMismatchOnlyHintsUntilPressedAgain() throws Exception {
		startNewGame(1);
		List<Integer> top = takeable();
		assertEquals(2, top.size());
		removePair(top.get(0), top.get(1));
		assertEquals(Game.fishCount - 2, Game.remainingFishTiles);
		assertEquals(Game.countRemainingFish(), Game.remainingFishTiles);

		// the layer below is open now: pick one fish, then one of another kind
		List<Integer> open = takeable();
		int first = open.get(0), other = -1;
		for (int fish : open)
			if (kind(Game.fishCellType(fish)) != kind(Game.fishCellType(first)))
				other = fish;
		moveCursorTo(first, false);
		press(SELECT);
		moveCursorTo(other, false);
		press(SELECT);
		assertEquals(first, Game.selectedFish);
		assertTrue(Game.showHint);
		assertEquals(Game.fishCount - 2, Game.remainingFishTiles);
		// the hint runs out after 2 s, and the next press counts as a first one again
		Thread.sleep(2100);
		assertFalse(Game.showHint);
		press(SELECT);
		assertTrue(Game.showHint);
		assertEquals(first, Game.selectedFish);
		press(SELECT);
		assertEquals(other, Game.selectedFish);
	}
}
