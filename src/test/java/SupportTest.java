/*
 * Picks the fourth menu item, Support, and waits until the emulator's message listener has
 * received text and the MIDlet instance is gone. Checks that text against the expected request
 * line, then waits for the engine loop to stop ticking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class SupportTest {
	@Test
	public void opensTheBuiltInAddressAndEnds() {
		StringBuffer shown = new StringBuffer();
		Message.addListener((level, title, text, error) -> shown.append(text));
		GameCanvas canvas = Emulator.start();
		Emulator.press(canvas, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
		Emulator.waitFor(() -> shown.length() > 0 && GloftRF14.instance == null);
		assertEquals("MIDlet requests that the device handle the following URL: http://support.example/redir/?from=RF14&op=BFLL&ctg=SUPPORT",
				shown.toString());
		Emulator.waitForEngineEnd();
	}
}
