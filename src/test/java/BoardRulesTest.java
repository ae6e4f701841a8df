/*
 * Checks the board rules on small boards built by hand in Game's static fields: which fish can be
 * taken from the top or the bottom, which cells count as free while dealing, how free fish are
 * paired, and how the navigation box shrinks. Each test rebuilds its board through board(), but
 * all of them write the same static state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The board rules on small boards laid out by hand: a fish covers two cells each way. */
public class BoardRulesTest {
	/**
	 * A row is width cells and a layer width * height cells, and every cell starts at -1, so the
	 * board holds no fish until fish() places them.
	 */
	static void board(int width, int height, int depth) {
		Game.boardWidth = width;
		Game.boardHeight = height;
		Game.boardDepth = depth;
		Game.rowStride = width;
		Game.layerStride = width * height;
		Game.cellTypes = new byte[width * height * depth];
		java.util.Arrays.fill(Game.cellTypes, (byte) -1);
	}

	static void fish(int x, int y, int z, int type) {
		Game.setCellType(Game.cellIndex(x, y, z), type);
	}

	static boolean takeable(int x, int y, int z, boolean fromTop) {
		return Game.isNavigable(new int[] {x, y, z}, fromTop);
	}

	@Test
	public void aFishIsTakenFromAnOpenSideAndNotUnderAnother() {
		board(8, 4, 2);
		fish(0, 0, 0, 1);
		fish(2, 0, 0, 2);
		fish(4, 0, 0, 3);
		// Fish at x = 0, 2 and 4 touch, so only the middle one has a neighbour on both sides.
		assertTrue(takeable(0, 0, 0, true));
		assertFalse("both sides blocked", takeable(2, 0, 0, true));
		assertTrue(takeable(4, 0, 0, true));
		// a fish half a row lower blocks a side as well
		fish(6, 1, 0, 4);
		// Its right neighbour now sits at x = 6, one row down, and with the fish at x = 2 on its
		// left, neither side is open.
		assertFalse(takeable(4, 0, 0, true));

		board(6, 4, 2);
		fish(0, 0, 0, 1);
		// One layer up and one cell over each way, this fish overlaps cell (1, 1) of the fish at
		// the origin, which is enough to cover it.
		fish(1, 1, 1, 2);
		assertFalse("covered from the top", takeable(0, 0, 0, true));
		assertTrue("open from below", takeable(0, 0, 0, false));
		assertTrue(takeable(1, 1, 1, true));
		assertFalse("covered from below", takeable(1, 1, 1, false));
	}

	@Test
	public void dealingCountsOnlyUndealtFishAsBlocking() {
		board(6, 2, 2);
		// All four fish are undealt (-2), and isFreeCell counts an undealt fish as a blocker.
		fish(0, 0, 0, -2);
		fish(2, 0, 0, -2);
		fish(4, 0, 0, -2);
		fish(1, 1, 1, -2);
		assertTrue(Game.isFreeCell(new int[] {4, 0, 0}));
		assertFalse("under an undealt fish", Game.isFreeCell(new int[] {0, 0, 0}));
		assertFalse("both sides undealt", Game.isFreeCell(new int[] {2, 0, 0}));
		assertTrue(Game.isFreeCell(new int[] {1, 1, 1}));
		// Any value other than -2 here stops the fish from blocking, and the fish at the origin is
		// no longer free either.
		fish(1, 1, 1, 7 - 50);
		fish(0, 0, 0, 7 - 50);
		assertTrue("dealt fish no longer block", Game.isFreeCell(new int[] {2, 0, 0}));
		assertFalse("a dealt fish is not dealt again", Game.isFreeCell(new int[] {0, 0, 0}));
	}

	@Test
	public void pairsMatchByTypeOrWithinTheTwoFamilies() {
		board(12, 2, 1);
		// 31 to 34 form one family and 36 to 39 the other (see kind in the harness), while 35
		// belongs to neither.
		int[] types = {31, 34, 36, 39, 35, 33};
		Game.fishCount = types.length;
		Game.cellPositions = new short[types.length];
		for (int i = 0; i < types.length; i++) {
			// Fish i sits at x = 2i in row 0, so neighbours touch and only fish 0 and 5 have an
			// open side.
			Game.setCellPosition(i, Game.cellIndex(2 * i, 0, 0));
			fish(2 * i, 0, 0, types[i]);
		}
		// only the two ends are free: 31 and 33 match
		assertEquals(1, Game.buildPairs());
		// Column 0 of the first pair row holds one fish and column 2 the other.
		assertEquals(0, Game.pairTable[0][0]);
		assertEquals(5, Game.pairTable[0][2]);
		// Fish 5 becomes a 35, and clearing fish 3 and 4 frees fish 2 (36) as well; 31 and 36 are
		// in different families, so no pair is left.
		Game.setFishCell(5, 35);
		Game.setFishCell(4, -1);
		Game.setFishCell(3, -1);
		// 31 and 35 do not match; 36 and 35 neither
		assertEquals(0, Game.buildPairs());
	}

	@Test
	public void theNavigationBoxShrinksToTheTilesLeft() {
		board(10, 6, 2);
		fish(2, 1, 0, 1);
		fish(6, 3, 1, 1);
		// The box starts as the whole 10 x 6 board.
		Game.navMinX = 0;
		Game.navMaxX = 9;
		Game.navMinY = 0;
		Game.navMaxY = 5;
		Game.updateNavBounds();
		// Fish sit at (2, 1) and (6, 3), so the box spans their cells from 2 to 6 in x and 1 to 3
		// in y.
		assertArrayEquals(new int[] {2, 6, 1, 3}, new int[] {Game.navMinX, Game.navMaxX, Game.navMinY, Game.navMaxY});
	}
}
