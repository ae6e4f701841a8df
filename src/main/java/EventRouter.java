/**
 * Forwards events to MainCanvas.playSound; command 0 toggles sound, 1 vibration, others nothing.
 */
public class EventRouter {
	public static void routeEvent(int n) {
		MainCanvas.playSound(n);
	}

	public static void routeCommand(int cmd) {
		if (cmd == 0)
			MainCanvas.toggleSound();
		else
		if (cmd == 1)
			MainCanvas.toggleVibration();
	}
}
