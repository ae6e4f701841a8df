import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlatformCheckTest extends GameHarness {
	/**
	 * The loading thread runs the check while the emulator is still starting the MIDlet, and the
	 * emulator then starts it regardless; so the check is run again once the start is over, as
	 * the loading thread would on a phone.
	 */
	@Test
	public void aDescriptorForAnotherPlatformDestroysTheMidlet() throws Exception {
		File descriptor = File.createTempFile("other-platform", ".jad");
		descriptor.deleteOnExit();
		FileWriter out = new FileWriter(descriptor);
		out.write("MIDlet-1: Fish Tiles, , App\nMIDlet-Name: Fish Tiles\nMIDlet-Vendor: Fish Tiles\nMIDlet-Version: 1.0.0\n"
				+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\nPlatform: AnotherPhone\n");
		out.close();
		start(descriptor.getPath());
		waitFor("the data file", () -> MainCanvas.platformName != null);
		MainCanvas.checkPlatformName();
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof App);
		Thread.sleep(4000);
		assertEquals(100, MainCanvas.currentScene);
	}
}
