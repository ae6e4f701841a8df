import static org.junit.Assert.*;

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
	}
}
