import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless launcher, as the emulator window does. */
final class Emulator {
	static GameCanvas start() {
		Headless.main(new String[] { "--appclassloader", "system", "GloftRF14" });
		waitFor(() -> GloftRF14.instance != null && Display.getDisplay(GloftRF14.instance).getCurrent() != null);
		return (GameCanvas) Display.getDisplay(GloftRF14.instance).getCurrent();
	}

	/** Presses the key of each game action, as a player would, a tick apart; 0 stands for the left soft key. */
	static void press(GameCanvas canvas, int... actions) {
		for (int action : actions) {
			long tick = GameCanvas.now;
			waitFor(() -> GameCanvas.now > tick);
			canvas.keyPressed(action == 0 ? -6 : canvas.getKeyCode(action));
		}
	}

	/** Waits until the engine loop has stopped ticking. */
	static void waitForEngineEnd() {
		waitFor(() -> {
			long last = GameCanvas.now;
			sleep(200);
			return GameCanvas.now == last;
		});
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
