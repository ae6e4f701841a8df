/*
 * Finishes level 1 quickly from the level select to set a record, enters a name on the grid and
 * checks it in memory and in the settings record, then finishes more slowly and checks the record
 * stays.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RecordsTest extends GameHarness {
	/**
	 * The extra 300 ms on top of the given seconds makes the time used at least that many seconds.
	 */
	static void playLevelOneFromLevelSelect(int secondsInPlay) throws Exception {
		press(SELECT);
		beginDealtLevel();
		Thread.sleep(secondsInPlay * 1000L + 300);
		replayToTheEnd();
	}

	@Test
	public void aFasterFinishTakesANameAndASlowerOneOnlyShowsTheTime() throws Exception {
		startToLevelSelect();
		playLevelOneFromLevelSelect(1);
		assertTrue(MainCanvas.newRecordResult);
		// timeLeft now holds the time used, which becomes the first slot's score.
		int time = Game.timeLeft;
		press(SELECT);
		waitForScene(102);

		// 'W' is row 2, column 2 of the grid; five of them are wider than 53 pixels
		pressAction(Canvas.DOWN);
		pressAction(Canvas.DOWN);
		pressAction(Canvas.RIGHT);
		pressAction(Canvas.RIGHT);
		for (int i = 0; i < 5; i++)
			press(SELECT);
		// The fifth W is refused, so the name stops at 4 letters.
		assertEquals(4, MainCanvas.nameLength);
		// The left soft key deletes the last letter.
		press(LEFT_SOFT);
		assertEquals(3, MainCanvas.nameLength);
		// UP moves to another letter, so the new fourth letter differs from the W before it.
		pressAction(Canvas.UP);
		press(SELECT);
		assertEquals(4, MainCanvas.nameLength);
		byte w = MainCanvas.nameBuffer[0], c = MainCanvas.nameBuffer[3];
		assertNotEquals(w, c);
		press(RIGHT_SOFT);
		waitForScene(125);
		assertEquals(4, MainCanvas.slotNameLengths[0]);
		assertEquals(c, MainCanvas.slotNames[0][3]);
		assertEquals(time, MainCanvas.slotScores[0]);
		DataInputStream stored = settings();
		// Skips the 2 flags and 30 bytes to the first slot's 30-byte name, followed by its score
		// as an int.
		stored.skipBytes(2 + 30);
		byte[] name = new byte[30];
		stored.readFully(name);
		assertEquals(c, name[3]);
		assertEquals(time, stored.readInt());

		// Taking one second more than the record makes a slower finish, so level complete is shown
		// instead of a new record.
		playLevelOneFromLevelSelect(time + 1);
		assertTrue(MainCanvas.levelCompleteResult);
		assertSame(MainCanvas.levelCompleteLayout, MainCanvas.currentMenu);
		press(SELECT);
		assertEquals(128, MainCanvas.currentScene);
		press(RIGHT_SOFT);
		waitForScene(125);
		// The slower finish leaves the stored best time unchanged.
		assertEquals(time, MainCanvas.slotScores[0]);
	}
}
