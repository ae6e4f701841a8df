import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class UndoTest extends GameHarness {
	@Test
	public void oneBringsBackTheLastPairAndItsNavigationBox() throws Exception {
		startNewGame(1);
		List<Integer> top = takeable();
		int a = top.get(0), b = top.get(1);
		int typeA = Game.fishCellType(a), typeB = Game.fishCellType(b);
		removePair(a, b);
		// the box fitted around the tiles; undo restores the box saved with the move and fits it again
		int[] box = {Game.navMinX, Game.navMaxX, Game.navMinY, Game.navMaxY};
		Game.navMinX = Game.navMaxX = Game.navMinY = Game.navMaxY = 1;
		press('1');
		waitForState(1);
		assertEquals(typeA, Game.fishCellType(a));
		assertEquals(typeB, Game.fishCellType(b));
		assertEquals(Game.fishCount, Game.remainingFishTiles);
		assertEquals(0, Game.moveCount);
		assertArrayEquals(box, new int[] {Game.navMinX, Game.navMaxX, Game.navMinY, Game.navMaxY});
	}
}
