import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PlatformCheckTest {
	/**
	 * Starts the emulator in a child JVM with --quit, as the start command does, so the MIDlet's
	 * end is the emulator's end.
	 */
	@Test
	public void aDescriptorForAnotherPlatformEndsTheEmulator() throws Exception {
		File descriptor = File.createTempFile("other-platform", ".jad");
		descriptor.deleteOnExit();
		FileWriter out = new FileWriter(descriptor);
		out.write("MIDlet-1: Fish Tiles, , App\nMIDlet-Name: Fish Tiles\nMIDlet-Vendor: Fish Tiles\nMIDlet-Version: 1.0.0\n"
				+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\nPlatform: AnotherPhone\n");
		out.close();
		Process emulator = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-classpath", System.getProperty("java.class.path"), "org.microemu.app.Headless", "--quit", "--rms", "memory",
				"--appclassloader", "system", "--propertiesjad", descriptor.getPath(), "App")
				.redirectErrorStream(true).redirectOutput(new File("target/platform-check-emulator.log")).start();
		try {
			assertTrue("the emulator is still running", emulator.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, emulator.exitValue());
		} finally {
			emulator.destroyForcibly();
		}
	}
}
