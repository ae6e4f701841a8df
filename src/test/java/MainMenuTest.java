/*
 * Walks the main menu: LEFT and RIGHT skip disabled items and wrap, select opens each of items 2,
 * 3, 4 and 6, the right soft key returns to scene 120, and item 1 opens the play menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest extends GameHarness {
	@Test
	public void leftAndRightSkipTheDisabledItemsAndSelectOpensEachTarget() throws Exception {
		startToMainMenu();
		// no saved or paused game: "continue" (0) is skipped, and "more games" (5) always is
		assertEquals(1, MainCanvas.currentMenu[4]);
		pressAction(Canvas.LEFT);
		assertEquals(6, MainCanvas.currentMenu[4]);
		// slideX is -140 after a step left and 140 after a step right.
		assertEquals(-140, MainCanvas.slideX);
		pressAction(Canvas.RIGHT);
		assertEquals(1, MainCanvas.currentMenu[4]);
		assertEquals(140, MainCanvas.slideX);

		int[][] itemAndScene = {{2, 122}, {3, 124}, {4, 123}, {6, 130}};
		for (int i = 0; i < itemAndScene.length; i++) {
			while (MainCanvas.currentMenu[4] != itemAndScene[i][0])
				pressAction(Canvas.RIGHT);
			press(SELECT);
			waitForScene(itemAndScene[i][1]);
			press(RIGHT_SOFT);
			waitForScene(120);
		}
		// From item 6, RIGHT wraps past the skipped item 0 to item 1.
		pressAction(Canvas.RIGHT);
		assertEquals(1, MainCanvas.currentMenu[4]);
		press(SELECT);
		waitForScene(121);
	}
}
