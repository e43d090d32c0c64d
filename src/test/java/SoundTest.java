/*
 * Turns sound on with the menu's third item, checks that a lower-ranked sound request is dropped
 * while the title music keeps playing, that hiding the canvas stops the music and showing it
 * restarts it, and that pressing fire again turns sound off.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundTest {
	@Test
	public void musicLoopsTurnsOffAndPausesWhileHidden() {
		GameCanvas canvas = Emulator.start();
		Emulator.waitFor(SoundPlayerThread::isLoaded);
		// Two DOWNs from the first item reach the Sound line.
		Emulator.press(canvas, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
		Emulator.waitFor(() -> SoundPlayerThread.isStarted(0));

		// Sound 1 ranks no higher than the title music: the worker drops it. The music, one
		// second long, loops on.
		Emulator.sleep(200);
		SoundPlayerThread.requestPlay(1, 1, null, 0);
		Emulator.sleep(1500);
		assertFalse(SoundPlayerThread.isStarted(1));
		assertTrue(SoundPlayerThread.isStarted(0));

		canvas.hideNotify();
		Emulator.waitFor(() -> !SoundPlayerThread.isStarted(0));
		canvas.showNotify();
		Emulator.waitFor(() -> SoundPlayerThread.isStarted(0));

		Emulator.press(canvas, Canvas.FIRE);
		Emulator.waitFor(() -> !GameCanvas.soundOn);
		assertFalse(SoundPlayerThread.isStarted(0));
	}
}
