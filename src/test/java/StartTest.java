/*
 * Answers the sound question with the left soft key and checks that sound is on both in memory and
 * in the saved settings. Then it reloads the start of resource /d through a stream that gives at
 * most one byte per read. The reloaded font, text table and frame data must equal what the game
 * loaded.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void theLeftSoftKeyKeepsSoundOnAndOpensTheMainMenu() throws Exception {
		startToSoundQuestion();
		assertEquals(100, MainCanvas.currentScene);
		press(LEFT_SOFT);
		waitForScene(120);
		assertTrue(MainCanvas.soundOn);
		assertTrue(settings().readBoolean());

		// The data file read through a stream that hands over one byte a read loads the same.
		Field font = MainCanvas.class.getDeclaredField("fontImages");
		font.setAccessible(true);
		Field advances = MainCanvas.class.getDeclaredField("glyphWidth");
		advances.setAccessible(true);
		Image[] fonts = (Image[]) font.get(null);
		Image glyphs = fonts[0];
		byte[] advance = ((byte[][]) advances.get(null))[0];
		byte[] texts = MainCanvas.textData, partY = MainCanvas.partY;
		// Capping every bulk read at one byte makes any loader that expects one read to fill its
		// buffer come up short.
		DataInputStream in = new DataInputStream(new FilterInputStream(StartTest.class.getResourceAsStream("/d")) {
			public int read(byte[] bytes, int offset, int length) throws IOException {
				return super.read(bytes, offset, Math.min(length, 1));
			}
		});
		// The leading byte array is read and thrown away so the stream reaches the font, as in the
		// game's own load order.
		MainCanvas.readByteArray(in);
		// Clearing the slot makes the width check below look at an image loaded now.
		fonts[0] = null;
		MainCanvas.loadFont(in, 0);
		MainCanvas.loadTextTable(in);
		MainCanvas.loadFrames(in);
		assertArrayEquals(advance, ((byte[][]) advances.get(null))[0]);
		assertEquals(glyphs.getWidth(), fonts[0].getWidth());
		assertArrayEquals(texts, MainCanvas.textData);
		assertArrayEquals(partY, MainCanvas.partY);
	}
}
