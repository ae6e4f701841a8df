/*
 * Opens the third main-menu entry and checks that it has more lines than fit on screen. No line
 * may measure wider than 118, and down and up move the scroll offset by one each.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextScreenTest extends GameHarness {
	@Test
	public void helpIsBrokenIntoLinesAndScrolls() throws Exception {
		startToMainMenu();
		pressAction(Canvas.RIGHT);
		pressAction(Canvas.RIGHT);
		press(SELECT);
		waitForScene(124);
		Field field = MainCanvas.class.getDeclaredField("lineStarts");
		field.setAccessible(true);
		int[] lineStarts = (int[]) field.get(null);
		assertTrue(MainCanvas.itemTotal > MainCanvas.visibleCount);
		for (int line = 0; line < MainCanvas.itemTotal; line++)
			assertTrue(MainCanvas.measureGlyphs(0, MainCanvas.textData, lineStarts[line], lineStarts[line + 1] - 1) <= 118);

		pressAction(Canvas.DOWN);
		assertEquals(1, MainCanvas.scrollOffset);
		pressAction(Canvas.UP);
		assertEquals(0, MainCanvas.scrollOffset);
		press(RIGHT_SOFT);
		waitForScene(120);
	}
}
