/*
 * MIDlet entry point. The first startApp creates the game canvas, sets it up at 240x320, shows it
 * and runs it on its own thread; later startApp calls after a pause do nothing. destroyApp shuts
 * the game down before releasing the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRF14 extends MIDlet {
	static GloftRF14 instance;
	private static long suiteChecksum = 1161981756646125696L;
	private static GameCanvas gameCanvas;

	public GloftRF14() {
		instance = this;
		suiteChecksum++;
	}

	public void startApp() {
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();

			ScreenSetup.init(this, gameCanvas, 240, 320);

			Display.getDisplay(this).setCurrent(gameCanvas);

			Thread engineThread = new Thread(gameCanvas);
			engineThread.start();
		}
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.shutdown(true);
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		gameCanvas = null;
	}
}
