/*
 * Runs the game on a 50 ms loop: each tick stamps now, takes up to three queued game actions,
 * advances the current screen with step, then repaints. Screens go from the menu to hosting or
 * searching, then to the game list, and into linked play. In linked play each tick sends a frame
 * carrying the time and the pressed action slots, and shows the peer's actions taken from
 * BluetoothLink.lastFrame. The public static fields hold link state that BluetoothLink and
 * ReceiverThread share. shutdown ends the loop, because run keeps going only while engine is this
 * instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The engine: one full-screen canvas whose thread runs the current screen, repaints and sleeps
 * until shutdown.
 */
public final class GameCanvas extends Canvas implements Runnable {
	// Link state shared with BluetoothLink and ReceiverThread.
	public static boolean receiving;
	/**
	 * play leaves for the menu when this is set; startPlay clears it.
	 */
	public static boolean linkDown;
	public static boolean linkError;
	/**
	 * Picks the "not allowed" wording of the failure messages; openLink clears it before each new
	 * link.
	 */
	public static boolean securityDenied;
	public static boolean recovering;
	public static boolean suppressed;
	/**
	 * Set by play after it takes a received frame, which lets the link put the next frame into
	 * lastFrame.
	 */
	public static boolean needResend;
	public static long now;
	public static long lastPollTime;
	public static long timeout = 3000L;
	public static long lastActivity;
	/**
	 * -1 makes play leave for the menu; startPlay sets 1 before the receiver starts.
	 */
	public static int linkState = -1;
	public static int retryCount;
	public static int errorFlag;
	public static ReceiverThread receiverThread;

	// Where each frame field stands in BluetoothLink.lastFrame: field 2 takes 4 bytes, field 3
	// three slot bytes, fields 4 to 32 a byte each, then the slots of field 33 and of field 34 (a
	// count byte and up to three 7-byte records). The 4-byte decode time follows at payloadSize,
	// so lastFrame is 600 bytes, the MTU.
	public static int[] fieldOffsets = { 0, 5, 9, 13, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36,
			37, 38, 39, 40, 41, 42, 43, 44, 45, 574 };
	public static int payloadSize = 596;

	// The screen; 103 is linked play.
	public static int screen;
	static final int MENU = 0;
	static final int HOSTING = 1;
	static final int SEARCHING = 2;
	static final int GAME_LIST = 3;
	static final int PLAYING = 103;

	public static boolean soundPaused;
	static boolean soundOn;
	static BluetoothLink link;
	/**
	 * The instance whose run loop is live; clearing it stops that loop.
	 */
	private static GameCanvas engine;
	private static SoundPlayerThread soundThread;
	private static String status = "";
	private static int selected;
	private static int gameCount;
	private static String myActions = "";
	private static String peerActions = "";
	/**
	 * Filled by keyPressed on the UI thread and drained by run, both under this array's lock; a
	 * fourth press within one tick is dropped.
	 */
	private static int[] keys = new int[3];
	private static int keyCount;

	/**
	 * Indexed by Canvas game action code (UP 1, FIRE 8, GAME_D 12); the empty-slot code 18 is past
	 * the end, so actionNames skips it.
	 */
	private static final String[] ACTION_NAMES = { "", "UP", "LEFT", "", "", "RIGHT", "DOWN", "", "FIRE", "GAME_A", "GAME_B", "GAME_C",
			"GAME_D" };

	public GameCanvas() {
		engine = this;
		screen = MENU;
	}

	public void run() {
		soundThread = new SoundPlayerThread();
		soundThread.start();
		// The arguments are passed as they stand; whether the load is done is checked later with
		// isLoaded.
		SoundPlayerThread.requestLoad(0, 24);
		while (engine == this) {
			now = System.currentTimeMillis();
			// A fresh snapshot, so step works on this tick's keys while keyPressed refills the
			// queue.
			int[] pressed = new int[3];
			int count;
			synchronized (keys) {
				count = keyCount;
				System.arraycopy(keys, 0, pressed, 0, count);
				keyCount = 0;
			}
			step(pressed, count);
			repaint();
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Ends the engine loop and the sound worker, and hands unconditional on to the link's
	 * resetState.
	 */
	public static void shutdown(boolean unconditional) {
		// Cleared first, so run leaves its loop after the tick it is in.
		engine = null;
		if (soundThread != null) {
			SoundPlayerThread.stopAll();
			soundThread.shutdown();
			soundThread = null;
		}
		if (link != null) {
			link.resetState(unconditional);
			link = null;
		}
	}

	public static void onSoundStopped() {
		soundOn = false;
	}

	private static void step(int[] pressed, int count) {
		// Linked play handles keys itself and returns before the shared key handling below.
		if (screen == PLAYING) {
			play(pressed, count);
			return;
		}
		// Once a peer has connected, play starts, and any keys pressed in this tick are dropped.
		if (screen == HOSTING && link.connection != null) {
			startPlay();
			return;
		}
		if (screen == SEARCHING) {
			// Advanced once per tick; when the inquiry ends without an abort, the game list opens
			// if a service was found, and otherwise the menu shows a message.
			link.searchNextService();
			if (!link.inquiryActive && !BluetoothLink.aborted) {
				if (link.serviceCount > 0) {
					gameCount = link.serviceCount;
					screen = GAME_LIST;
					selected = 0;
				} else {
					toMenu("No game found");
				}
			}
		}
		// Checked after the searching step, so an abort on any screen but the menu returns to the
		// menu.
		if (screen != MENU && BluetoothLink.aborted) {
			toMenu(securityDenied ? "Bluetooth not allowed" : "Bluetooth failed");
		}
		for (int i = 0; i < count; i++) {
			press(pressed[i]);
		}
	}

	private static void press(int action) {
		// getGameAction gives 0 for a key with no game action, such as the left soft key.
		if (action == 0) {
			// A key with no game action cancels.
			if (screen == HOSTING) {
				link.stopServer();
			}
			if (screen != MENU) {
				toMenu("");
			}
		} else if (screen == MENU || screen == GAME_LIST) {
			// Five menu items; a game list is only reached with serviceCount above 0, so the
			// modulo never divides by zero. Example: UP from 0 gives (0 + 5 - 1) % 5 = 4, which is
			// Exit.
			int items = screen == MENU ? 5 : gameCount;
			if (action == UP) {
				selected = (selected + items - 1) % items;
			} else if (action == DOWN) {
				selected = (selected + 1) % items;
			} else if (action == FIRE) {
				choose();
			}
		}
	}

	private static void choose() {
		if (screen == GAME_LIST) {
			link.connectTo(selected);
			if (link.connection != null) {
				startPlay();
			} else {
				toMenu(securityDenied ? "Connection not allowed" : "Could not connect");
			}
			return;
		}
		status = "";
		// Cases follow the order of the menu lines in paint: host, join, sound, support, exit.
		switch (selected) {
		case 0:
			if (openLink()) {
				link.startServer();
				screen = HOSTING;
			}
			break;
		case 1:
			if (openLink()) {
				link.startInquiry();
				screen = SEARCHING;
			}
			break;
		case 2:
			if (soundOn) {
				SoundPlayerThread.requestStop();
			} else if (SoundPlayerThread.isLoaded()) {
				soundOn = true;
				SoundPlayerThread.requestPlay(0, -1, null, 0);
			}
			break;
		case 3:
			// Runs on its own thread, apart from the engine loop.
			new Thread(new SupportLauncher()).start();
			break;
		default:
			GloftRF14.instance.destroyApp(true);
		}
	}

	private static boolean openLink() {
		securityDenied = false;
		try {
			link = new BluetoothLink();
			return true;
		} catch (Exception e) {
			status = "No Bluetooth";
			return false;
		}
	}

	private static void toMenu(String message) {
		if (link != null) {
			// Dropping the link means the hosting and searching steps never act on an old one.
			link.reset();
			link = null;
		}
		status = message;
		selected = 0;
		screen = MENU;
	}

	private static void startPlay() {
		// Clears the input and frameReady before the receiver starts, so an earlier frame is not
		// shown as the peer's.
		link.drainInput();
		linkDown = false;
		BluetoothLink.frameReady = false;
		myActions = "";
		peerActions = "";
		linkState = 1;
		screen = PLAYING;
		receiverThread = new ReceiverThread(link, Thread.NORM_PRIORITY);
		receiverThread.start();
	}

	/**
	 * One frame a tick: fields 2 (time) and 3 (the game actions pressed since the last frame, 18
	 * for an empty slot).
	 */
	private static void play(int[] pressed, int count) {
		if (linkDown || linkState == -1) {
			toMenu("Link lost");
			return;
		}
		// fieldOffsets gives field 2 at byte 9 and the slots at byte 13, so the frame is
		// fieldOffsets[4] = 16 bytes.
		int slots = fieldOffsets[3];
		byte[] frame = new byte[fieldOffsets[4]];
		// Header bits 0 to 3 set (15 = binary 1111), which marks fields 2 and 3 as present, as
		// read by Util.hasField.
		frame[0] = 15;
		// The total length, 16, goes in bytes 5 to 8, high byte first.
		System.arraycopy(Util.toBytes(frame.length), 0, frame, 5, 4);
		System.arraycopy(Util.toBytes(Util.currentTime()), 0, frame, fieldOffsets[2], 4);
		for (int i = 0; i < 3; i++) {
			// The leave key ends play before the frame is sent. Example: pressed {FIRE}, count 1,
			// gives the slots 8, 18, 18.
			if (i < count && pressed[i] == 0) {
				// A key with no game action leaves.
				toMenu("");
				return;
			}
			frame[slots + i] = (byte) (i < count ? pressed[i] : 18);
		}
		// With no key pressed, the last shown actions stay on screen.
		if (count > 0) {
			myActions = actionNames(frame, slots);
		}
		link.sendFrame(frame);
		if (BluetoothLink.frameReady) {
			BluetoothLink.frameReady = false;
			String actions = actionNames(BluetoothLink.lastFrame, slots);
			// A peer frame with only empty slots keeps the peer's last shown actions.
			if (actions.length() > 0) {
				peerActions = actions;
			}
			needResend = true;
		}
	}

	private static String actionNames(byte[] frame, int offset) {
		StringBuffer names = new StringBuffer();
		for (int i = offset; i < offset + 3; i++) {
			// The mask keeps codes of 128 and above positive, so they fail the bound check rather
			// than index below zero.
			int action = frame[i] & 0xFF;
			if (action < ACTION_NAMES.length) {
				names.append(ACTION_NAMES[action]).append(' ');
			}
		}
		return names.toString().trim();
	}

	protected void keyPressed(int keyCode) {
		synchronized (keys) {
			if (keyCount < keys.length) {
				keys[keyCount++] = getGameAction(keyCode);
			}
		}
	}

	protected void hideNotify() {
		soundPaused = true;
	}

	protected void showNotify() {
		soundPaused = false;
		if (soundOn) {
			SoundPlayerThread.requestPlay(0, -1, null, 0);
		}
	}

	/**
	 * Each screen becomes a list of centred lines; the marked one is drawn in yellow.
	 */
	protected void paint(Graphics g) {
		String[] lines;
		int marked = -1;
		if (screen == MENU) {
			lines = new String[] { "Host game", "Join game", soundOn ? "Sound: on" : "Sound: off", "Support", "Exit", "", status };
			marked = selected;
		} else if (screen == HOSTING) {
			lines = new String[] { "Waiting for a player", "", "Soft key: cancel" };
		} else if (screen == SEARCHING) {
			lines = new String[] { "Searching for games", "", "Soft key: cancel" };
		} else if (screen == GAME_LIST) {
			lines = new String[gameCount + 1];
			lines[0] = "Choose a game";
			System.arraycopy(BluetoothLink.deviceNames, 0, lines, 1, gameCount);
			marked = selected + 1;
		} else {
			lines = new String[] { "Linked", "You: " + myActions, "Peer: " + peerActions, "", "Soft key: leave" };
		}
		g.setColor(0x000000);
		g.fillRect(0, 0, ScreenSetup.width, ScreenSetup.height);
		int lineHeight = g.getFont().getHeight() + 6;
		for (int i = 0; i < lines.length; i++) {
			g.setColor(i == marked ? 0xFFCC00 : 0xFFFFFF);
			g.drawString(lines[i], ScreenSetup.width / 2, 60 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
