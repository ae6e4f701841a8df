/*
 * Plays levels 1 and 2 of a campaign through the game's replay, then reads the settings record and
 * expects level 2 stored as unlocked and completed and level 3 as neither.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class CampaignTest extends GameHarness {
	@Test
	public void aCompletedLevelShowsTheTimeUsedAndGoesOnToTheNext() throws Exception {
		startNewGame(1);
		replayToTheEnd();
		assertTrue(MainCanvas.nextLevelResult);
		assertSame(MainCanvas.nextLevelLayout, MainCanvas.currentMenu);
		assertEquals(2, Game.currentLevel);
		// After a finish, timeLeft holds the time used, which stays under 10 with the replay.
		int used = Game.timeLeft;
		assertTrue(used >= 0 && used < 10);
		press(RIGHT_SOFT);
		waitForScene(126);
		beginDealtLevel();
		assertEquals(6, Game.fishCount);
		replayToTheEnd();
		assertEquals(3, Game.currentLevel);
		press(RIGHT_SOFT);
		waitForScene(126);

		DataInputStream stored = settings();
		// Skips 2 flag bytes, 30 bytes and 30 blocks of 34 bytes, then a block whose length comes
		// first, to reach the 30 unlocked and 30 completed flags.
		stored.skipBytes(2 + 30 + 30 * 34);
		stored.skipBytes(stored.read());
		boolean[] unlocked = new boolean[30], completed = new boolean[30];
		for (int i = 0; i < 30; i++) unlocked[i] = stored.readBoolean();
		for (int i = 0; i < 30; i++) completed[i] = stored.readBoolean();
		assertTrue(unlocked[1] && completed[1]);
		assertFalse(unlocked[2] || completed[2]);
	}
}
