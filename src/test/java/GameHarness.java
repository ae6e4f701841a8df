import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.*;

/**
 * Starts the MIDlet in this JVM as the emulator does and presses keys through the emulator's
 * event queue, so key handling and painting run on its thread as on the phone.
 */
public abstract class GameHarness {
	static final String DESCRIPTOR = "src/main/resources/META-INF/MANIFEST.MF";
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int SELECT = -5;

	/** Record stores in memory, or with -Dgame.rms=file in files under user.home, kept between runs. */
	static String[] arguments(String descriptor) {
		return new String[] {"--rms", System.getProperty("game.rms", "memory"), "--appclassloader", "system", "--propertiesjad", descriptor, "App"};
	}

	/** A headless JVM on the test classpath, running the given options, class and arguments. */
	static List<String> javaCommand(String... rest) {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-classpath", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(rest));
		return command;
	}

	static void start(String descriptor) {
		org.microemu.app.Headless.main(arguments(descriptor));
	}

	/** Waits for the sound question after the loading screen. */
	static void startToSoundQuestion() throws Exception {
		start(DESCRIPTOR);
		Field loadingState = MainCanvas.class.getDeclaredField("loadingState");
		loadingState.setAccessible(true);
		waitFor("the sound question", () -> {
			try {
				return loadingState.getInt(null) == 7;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	static void startToMainMenu() throws Exception {
		startToSoundQuestion();
		press(LEFT_SOFT);
		waitForScene(120);
	}

	/** From the main menu through the play menu to the level select. */
	static void startToLevelSelect() throws Exception {
		startToMainMenu();
		press(SELECT);
		waitForScene(121);
		pressAction(Canvas.RIGHT);
		press(SELECT);
		waitForScene(125);
	}

	/**
	 * Starts a new campaign game from the main menu, deals level 1 from the given seed and waits
	 * until play begins.
	 */
	static void startNewGame(long seed) throws Exception {
		startToMainMenu();
		press(SELECT);
		waitForScene(121);
		assertEquals(1, MainCanvas.currentMenu[4]);
		Field random = Game.class.getDeclaredField("random");
		random.setAccessible(true);
		((Random) random.get(null)).setSeed(seed);
		press(SELECT);
		beginDealtLevel();
	}

	/** Waits for the dealt level to spin in, then starts play with the left soft key. */
	static void beginDealtLevel() throws InterruptedException {
		waitForScene(101);
		waitFor("the level to spin", () -> Game.state == 19);
		press(LEFT_SOFT);
		waitForState(1);
	}

	static void waitForState(int state) throws InterruptedException {
		waitFor("state " + state, () -> Game.state == state && Game.pendingState == -1);
	}

	/** Tile types 31..34 match each other, and so do 36..39. */
	static int kind(int type) {
		return type >= 31 && type <= 34 ? 31 : type >= 36 && type <= 39 ? 36 : type;
	}

	/** Every fish is dealt a type, and each kind an even number of times. */
	static void assertDealtInPairs(String where) {
		Map<Integer, Integer> kinds = new HashMap<Integer, Integer>();
		for (int i = 0; i < Game.fishCount; i++) {
			int type = Game.fishCellType(i);
			assertTrue(where + " fish " + i, type >= 0 && type <= 41);
			Integer count = kinds.get(kind(type));
			kinds.put(kind(type), count == null ? 1 : count + 1);
		}
		for (Integer count : kinds.values())
			assertEquals(where, 0, count % 2);
	}

	static int[] cellOf(int fish) {
		return Game.cellCoordsOf(null, fish);
	}

	/** Fish that can be taken from the side shown. */
	static List<Integer> takeable() {
		List<Integer> fish = new ArrayList<Integer>();
		for (int i = 0; i < Game.fishCount; i++)
			if (Game.fishCellType(i) >= 0 && Game.fishNavigable(i, Game.reversed))
				fish.add(i);
		return fish;
	}

	/** Steps the cursor with RIGHT and DOWN (or the digits 6 and 8) until it is on the fish. */
	static void moveCursorTo(int fish, boolean digits) throws InterruptedException {
		int[] cell = cellOf(fish);
		for (int i = 0; i < 3 * Game.boardWidth && Game.cursorCell[0] != cell[0]; i++) {
			if (digits) press('6'); else pressAction(Canvas.RIGHT);
			assertInsideNavigationBox();
		}
		for (int i = 0; i < 3 * Game.boardHeight && Game.cursorCell[1] != cell[1]; i++) {
			if (digits) press('8'); else pressAction(Canvas.DOWN);
			assertInsideNavigationBox();
		}
		assertEquals(fish, Game.cursorFish);
	}

	static void assertInsideNavigationBox() {
		assertTrue(Game.cursorCell[0] >= Game.navMinX && Game.cursorCell[0] <= Game.navMaxX);
		assertTrue(Game.cursorCell[1] >= Game.navMinY && Game.cursorCell[1] <= Game.navMaxY);
	}

	/** Selects the two fish in turn and waits until they are removed and play goes on. */
	static void removePair(int a, int b) throws InterruptedException {
		moveCursorTo(a, false);
		press(SELECT);
		assertEquals(a, Game.selectedFish);
		moveCursorTo(b, false);
		press(SELECT);
		waitFor("the pair to go", () -> Game.fishCellType(a) == -1 && Game.fishCellType(b) == -1);
		waitForState(1);
	}

	/** Finishes the level through the game's own replay of the pairs it dealt. */
	static void replayToTheEnd() throws InterruptedException {
		Game.replayingPairs = true;
		Game.requestState(28);
		waitFor("the level's end", Game.fishCount * 1000, () -> MainCanvas.currentScene == 128);
		waitForScene(128);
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
		waitFor(what, 15000, condition);
	}

	static void waitFor(String what, long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** The colours (RGB) of a rectangle of the emulator's screen. */
	static int[] screen(int x, int y, int width, int height) {
		int[] rgb = new int[width * height];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, width, x, y, width, height);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xffffff;
		return rgb;
	}

	/** The settings record: sound and vibration flags first. */
	static DataInputStream settings() {
		return MainCanvas.openRecordStream("MJ3D_ST_1211635");
	}
}
