/*
 * Checks the level select: LEFT from level 1 wraps to level 30, a locked level does not start, and
 * an open one starts with timerMode 0, in which timeLeft counts up from 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelSelectTest extends GameHarness {
	@Test
	public void levelsWrapLockedOnesDoNotStartAndAnOpenOneCountsUp() throws Exception {
		startToLevelSelect();
		assertEquals(1, Game.currentLevel);
		pressAction(Canvas.LEFT);
		assertEquals(30, Game.currentLevel);
		assertEquals(-140, MainCanvas.slideX);
		pressAction(Canvas.RIGHT);
		pressAction(Canvas.RIGHT);
		assertEquals(2, Game.currentLevel);
		Thread.sleep(600);
		// The pixel at (88, 104) shows 0x801010 while a locked level is shown, and level 2 is
		// still locked here.
		assertEquals(0x801010, screen(88, 104, 1, 1)[0]);
		press(SELECT);
		Thread.sleep(300);
		// Select on the locked level leaves the level select on screen.
		assertEquals(125, MainCanvas.currentScene);

		pressAction(Canvas.LEFT);
		assertEquals(1, Game.currentLevel);
		Thread.sleep(600);
		assertNotEquals(0x801010, screen(88, 104, 1, 1)[0]);
		press(SELECT);
		waitForScene(101);
		waitFor("the level to spin", () -> Game.state == 19);
		assertEquals(0, Game.timerMode);
		assertEquals(0, Game.timeLeft);
		press(LEFT_SOFT);
		waitForState(1);
		Thread.sleep(2200);
		// After more than 2 s of play the count-up timer has reached at least 1.
		assertTrue(Game.timeLeft >= 1);
	}
}
