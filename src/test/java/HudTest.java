import static org.junit.Assert.*;

import org.junit.Test;

public class HudTest extends GameHarness {
	/** Glyph pixels (the font's colour) in a strip of the top row of the screen. */
	static int glyphPixels(int x, int width) {
		int count = 0;
		for (int rgb : screen(x, 0, width, 11))
			if (rgb == 0xf4e8c0)
				count++;
		return count;
	}

	@Test
	public void tilesPairsAndTimeAreDrawnDuringPlay() throws Exception {
		startNewGame(1);
		Thread.sleep(200);
		assertTrue("tiles", glyphPixels(2, 24) > 0);
		assertTrue("pairs", glyphPixels(34, 60) > 0);
		assertTrue("time", glyphPixels(128, 48) > 0);
		// the count follows the board: one digit drawn further right than two would be
		Game.remainingFishTiles = 6;
		Thread.sleep(200);
		assertEquals(0, glyphPixels(2, 16));
	}
}
