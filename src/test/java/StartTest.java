/*
 * Starts the game and waits for the engine's first tick on the menu. Checks that pausing and
 * resuming the MIDlet keeps the same canvas current, then chooses Exit and waits for the loop to
 * stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsResumesAndExits() throws Exception {
		GameCanvas canvas = Emulator.start();
		long started = GameCanvas.now;
		Emulator.waitFor(() -> GameCanvas.now > started);
		assertEquals(GameCanvas.MENU, GameCanvas.screen);

		GloftRF14.instance.pauseApp();
		GloftRF14.instance.startApp();
		assertSame(canvas, Display.getDisplay(GloftRF14.instance).getCurrent());

		// Exit is the last item: UP from the first wraps to it.
		Emulator.press(canvas, Canvas.UP, Canvas.FIRE);
		Emulator.waitForEngineEnd();
	}
}
