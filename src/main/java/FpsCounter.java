/**
 * Counts tick calls per wall-clock second. When the second changes, it publishes the count, at
 * least 1, as fps and fpsText and starts counting again.
 */
public class FpsCounter {
		public static int fps = 10;
		public static String fpsText = "";
		private static int frames = 0;
		private static long lastSecond = 0L;
		
		public static void tick() {
			frames++;
			
			long second = (System.currentTimeMillis() / 1000L);
			
			if (second != lastSecond) {
				fps = Math.max(1, frames);
				frames = 0;
				fpsText = "Fps:" + fps;
				lastSecond = second;
			}
		}
	}
