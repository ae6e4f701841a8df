/*
 * Plants a score of 95 in slot 4 and opens the reset confirmation from the main menu. The right
 * soft key keeps the score, and the left soft key resets all 30 slots to score 0 and to the name
 * built from text 18.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ResetRecordsTest extends GameHarness {
	@Test
	public void noKeepsTheRecordsAndYesResetsThem() throws Exception {
		startToMainMenu();
		MainCanvas.slotScores[4] = 95;
		MainCanvas.slotNameLengths[4] = 1;
		MainCanvas.slotNames[4][0] = 10;
		pressAction(Canvas.RIGHT);
		press(SELECT);
		waitForScene(122);
		press(SELECT);
		waitForScene(128);
		assertSame(MainCanvas.resetRecordsLayout, MainCanvas.currentMenu);
		press(RIGHT_SOFT);
		waitForScene(122);
		assertEquals(95, MainCanvas.slotScores[4]);

		press(SELECT);
		waitForScene(128);
		press(LEFT_SOFT);
		waitForScene(122);
		byte[] defaultName = new byte[30];
		int length = MainCanvas.copyTextInto(18, defaultName);
		for (int i = 0; i < 30; i++) {
			assertEquals(0, MainCanvas.slotScores[i]);
			assertEquals(length, MainCanvas.slotNameLengths[i]);
			// Only the first byte of each name is compared with the default name.
			assertEquals(defaultName[0], MainCanvas.slotNames[i][0]);
		}
	}
}
