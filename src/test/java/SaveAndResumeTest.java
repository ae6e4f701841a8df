/*
 * Runs the game twice in separate JVMs that share one temporary home folder. The save run removes
 * a pair, turns the board, exits and prints its state. The resume run continues the saved game and
 * prints its state. The test then requires the two printed lines to match, except for the
 * countdown, which may have slipped.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Two starts of the MIDlet, each in a JVM of its own, sharing the emulator's record stores in
 * files: the first plays, turns the board over and exits; the second continues the saved game.
 */
public class SaveAndResumeTest extends GameHarness {
	/**
	 * Builds the single line both runs print; the test splits it on " time " so the board before
	 * it and the fields after the clock can be compared separately.
	 */
	static String state() {
		return Arrays.toString(Game.cellTypes) + " time " + Game.timeLeft + " mode " + Game.timerMode + " reversed " + Game.reversed
				+ " box " + Game.navMinX + " " + Game.navMaxX + " " + Game.navMinY + " " + Game.navMaxY + " level " + Game.currentLevel;
	}

	public static void main(String[] args) throws Exception {
		// args[0] picks the run, and any value other than "save" resumes.
		if (args[0].equals("save")) {
			startNewGame(1);
			List<Integer> top = takeable();
			removePair(top.get(0), top.get(1));
			press(LEFT_SOFT);
			// Waits until state is 1 with reversed false, the same end of the turn that TurnTest
			// waits for.
			waitFor("the turn", () -> Game.state == 1 && !Game.reversed);
			press(RIGHT_SOFT);
			waitForScene(120);
			System.out.println("STATE " + state());
			pressAction(Canvas.LEFT);
			press(SELECT);
			waitForScene(130);
			// After exiting, the save record exists; the resume run asserts that the same store is
			// gone once the game is continued.
			assertNotNull(MainCanvas.openRecordStream("MJ3D_SV_1211635"));
		} else {
			startToMainMenu();
			assertEquals(0, MainCanvas.currentMenu[4]);
			press(SELECT);
			waitForScene(101);
			waitForState(1);
			assertNull(MainCanvas.openRecordStream("MJ3D_SV_1211635"));
			System.out.println("STATE " + state());
		}
		// Exits explicitly so the child ends with status 0 once its checks have passed, which run
		// asserts.
		System.exit(0);
	}

	static String run(File home, String step) throws Exception {
		// The file-based record store and the shared user.home let the second child find what the
		// first one saved.
		Process process = new ProcessBuilder(javaCommand("-Dgame.rms=file", "-Duser.home=" + home, "SaveAndResumeTest", step))
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line, state = null;
		// Reads until the child closes its output and keeps only the last STATE line; reading
		// before waitFor keeps the child from blocking on a full pipe.
		while ((line = out.readLine()) != null)
			if (line.startsWith("STATE "))
				state = line;
		assertEquals(step, 0, process.waitFor());
		return state;
	}

	@Test
	public void anExitedGameContinuesOnTheNextStartAsItWas() throws Exception {
		File home = Files.createTempDirectory("rms").toFile();
		String saved = run(home, "save");
		String resumed = run(home, "resume");
		assertNotNull(saved);
		String[] a = saved.split(" time "), b = resumed.split(" time ");
		assertEquals(a[0], b[0]);
		// Compares everything from " mode" on, so "57 mode 1 …" and "56 mode 1 …" differ only in
		// the time that comes before.
		assertEquals(a[1].substring(a[1].indexOf(" mode")), b[1].substring(b[1].indexOf(" mode")));
		int timeSaved = Integer.parseInt(a[1].substring(0, a[1].indexOf(' ')));
		int timeResumed = Integer.parseInt(b[1].substring(0, b[1].indexOf(' ')));
		// The clock may lose up to two units across the restart but never gain any: a saved 57
		// accepts 55, 56 or 57.
		assertTrue(timeResumed <= timeSaved && timeResumed >= timeSaved - 2);
	}
}
