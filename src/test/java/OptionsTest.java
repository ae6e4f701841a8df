import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class OptionsTest extends GameHarness {
	/** The emulator's record stores in memory, with no room left once full is set. */
	static class Stores extends MemoryRecordStoreManager {
		boolean full;

		public int getSizeAvailable(org.microemu.util.RecordStoreImpl store) {
			return full ? 0 : super.getSizeAvailable(store);
		}
	}

	@Test
	public void soundAndVibrationToggleAndAreStoredOnLeaving() throws Exception {
		startToMainMenu();
		Stores stores = new Stores();
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
		pressAction(Canvas.RIGHT);
		press(SELECT);
		waitForScene(122);
		assertTrue(MainCanvas.soundOn);
		pressAction(Canvas.DOWN);
		press(SELECT);
		assertFalse(MainCanvas.soundOn);
		pressAction(Canvas.DOWN);
		press(SELECT);
		assertFalse(MainCanvas.vibrationOn);
		press(RIGHT_SOFT);
		waitForScene(120);
		DataInputStream stored = settings();
		assertFalse(stored.readBoolean());
		assertFalse(stored.readBoolean());

		// With the storage full the new settings are not stored, and the stored ones stay.
		stores.full = true;
		press(SELECT);
		waitForScene(122);
		press(SELECT);
		assertTrue(MainCanvas.vibrationOn);
		press(RIGHT_SOFT);
		waitForScene(120);
		stored = settings();
		assertFalse(stored.readBoolean());
		assertFalse(stored.readBoolean());
	}
}
