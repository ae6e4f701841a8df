import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PlatformCheckTest {
	/**
	 * Starts the emulator in a child JVM with --quit, as the start command does, so the MIDlet's
	 * end is the emulator's end. The descriptor is the shipped one with another Platform.
	 */
	@Test
	public void aDescriptorForAnotherPlatformEndsTheEmulator() throws Exception {
		File descriptor = File.createTempFile("other-platform", ".jad");
		descriptor.deleteOnExit();
		String shipped = new String(Files.readAllBytes(Paths.get(GameHarness.DESCRIPTOR)), "UTF-8");
		Files.write(descriptor.toPath(), shipped.replaceFirst("Platform: .*", "Platform: AnotherPhone").getBytes("UTF-8"));
		List<String> command = GameHarness.javaCommand("org.microemu.app.Headless", "--quit");
		command.addAll(Arrays.asList(GameHarness.arguments(descriptor.getPath())));
		Process emulator = new ProcessBuilder(command)
				.redirectErrorStream(true).redirectOutput(new File("target/platform-check-emulator.log")).start();
		try {
			assertTrue("the emulator is still running", emulator.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, emulator.exitValue());
		} finally {
			emulator.destroyForcibly();
		}
	}
}
