import javax.microedition.midlet.MIDlet;

final class ScreenSetup {
	static int width;
	static int height;

	/**
	 * The game draws on the whole screen of a width x height phone.
	 */
	static void init(MIDlet midlet, GameCanvas canvas, int screenWidth, int screenHeight) {
		width = screenWidth;
		height = screenHeight;
		canvas.setFullScreenMode(true);
	}
}
