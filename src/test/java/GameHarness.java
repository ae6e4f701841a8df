import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in this JVM as the emulator does and presses keys through the emulator's
 * event queue, so key handling and painting run on its thread as on the phone.
 */
public abstract class GameHarness {
	static final String DESCRIPTOR = "src/main/resources/META-INF/MANIFEST.MF";
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int SELECT = -5;

	static void start(String descriptor) {
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", descriptor, "App"});
	}

	/** Waits for the sound question after the loading screen. */
	static void startToSoundQuestion() throws Exception {
		start(DESCRIPTOR);
		Field gameState = MainCanvas.class.getDeclaredField("gameState");
		gameState.setAccessible(true);
		long end = System.currentTimeMillis() + 15000;
		while (gameState.getInt(null) != 7) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the sound question did not show");
			Thread.sleep(20);
		}
	}

	static void startToMainMenu() throws Exception {
		startToSoundQuestion();
		press(LEFT_SOFT);
		waitForScene(120);
	}

	static void press(int keyCode) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** Presses the key that the canvas maps to a game action (Canvas.UP, LEFT, ...). */
	static void pressAction(int gameAction) throws InterruptedException {
		press(((Canvas) MainCanvas.instance).getKeyCode(gameAction));
	}

	static void waitForScene(int scene) throws InterruptedException {
		waitFor("scene " + scene, () -> MainCanvas.currentScene == scene && MainCanvas.nextScene == 0 && MainCanvas.queuedScene == 0);
		Thread.sleep(100);
	}

	static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** The settings record: sound and vibration flags first. */
	static DataInputStream settings() {
		return MainCanvas.openRecordStream("MJ3D_ST_1211635");
	}
}
