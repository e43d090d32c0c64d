import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** The game on one emulated phone, a peer of the test's own on a second. */
public class BluetoothTest {
	static final String SERVICE = "05e46f4f160d464abcb00a3aa0b53593";
	static GameCanvas canvas;

	interface PeerJob {
		Object run() throws Exception;
	}

	@BeforeClass
	public static void start() throws Exception {
		EmulatorTestsHelper.startInProcessServer();
		// The game's phone serves every thread that has no emulated device of its own.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(onPeer(BlueCoveImpl::getThreadBluetoothStackID));
		canvas = Emulator.start();
	}

	@Before
	public void resetLink() throws Exception {
		new BluetoothLink().reset();
		BluetoothLink.lastFrame = null;
		GameCanvas.needResend = false;
		GameCanvas.suppressed = false;
	}

	/** Runs job on a new emulated phone and hands back what it returns. */
	static Object onPeer(PeerJob job) throws Exception {
		Object[] result = new Object[1];
		EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try {
				result[0] = job.run();
			} catch (Exception e) {
				result[0] = e;
			}
		}).join();
		if (result[0] instanceof Exception) {
			throw (Exception) result[0];
		}
		return result[0];
	}

	static L2CAPConnection joinAsPeer() throws Exception {
		return (L2CAPConnection) onPeer(() -> {
			String url = null;
			for (int i = 0; i < 5 && url == null; i++) {
				url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(SERVICE, false),
						ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			}
			return Connector.open(url);
		});
	}

	/** A frame with the fields of bits (0 to 2 always), the time, then the bytes of the later fields. */
	static byte[] frame(long bits, int... fields) {
		byte[] frame = new byte[13 + fields.length];
		for (int i = 0; i < 5; i++) {
			frame[i] = (byte) ((bits | 7) >> (8 * i));
		}
		System.arraycopy(Util.toBytes(frame.length), 0, frame, 5, 4);
		System.arraycopy(Util.toBytes(Util.currentTime()), 0, frame, 9, 4);
		for (int i = 0; i < fields.length; i++) {
			frame[13 + i] = (byte) fields[i];
		}
		return frame;
	}

	static int slot(int i) {
		return BluetoothLink.lastFrame[GameCanvas.fieldOffsets[3] + i];
	}

	/** Host game in the menu; a peer joins, and linked play starts. */
	static L2CAPConnection hostForPeer() throws Exception {
		Emulator.press(canvas, Canvas.FIRE);
		Emulator.waitFor(() -> GameCanvas.screen == GameCanvas.HOSTING);
		L2CAPConnection peer = joinAsPeer();
		Emulator.waitFor(() -> GameCanvas.screen == GameCanvas.PLAYING);
		return peer;
	}

	@Test
	public void hostsAGame() throws Exception {
		L2CAPConnection peer = hostForPeer();
		peer.send(frame(1 << 3, Canvas.FIRE, 18, 18));
		Emulator.waitFor(() -> BluetoothLink.lastFrame != null && slot(0) == Canvas.FIRE);

		Emulator.press(canvas, 0);
		Emulator.waitFor(() -> GameCanvas.screen == GameCanvas.MENU);
		assertNull(GameCanvas.link);
	}

	@Test
	public void losesTheLinkWhenThePeerCloses() throws Exception {
		L2CAPConnection peer = hostForPeer();
		peer.send(frame(1 << 3, 18, 18, 18));
		peer.close();
		Emulator.waitFor(() -> GameCanvas.screen == GameCanvas.MENU);
		assertNull(GameCanvas.link);
	}

	/** A peer offers the game's service under its name; Join game in the menu lists it. */
	static L2CAPConnectionNotifier findPeer() throws Exception {
		String[] name = new String[1];
		L2CAPConnectionNotifier service = (L2CAPConnectionNotifier) onPeer(() -> {
			name[0] = LocalDevice.getLocalDevice().getFriendlyName();
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			return Connector.open("btl2cap://localhost:" + SERVICE + ";name=RF2009");
		});
		Emulator.press(canvas, Canvas.DOWN, Canvas.FIRE);
		Emulator.waitFor(() -> GameCanvas.screen == GameCanvas.GAME_LIST);
		assertEquals(name[0], BluetoothLink.deviceNames[0]);
		return service;
	}

	@Test
	public void aRefusedConnectionEndsInTheMenu() throws Exception {
		findPeer().close();
		Emulator.press(canvas, Canvas.FIRE);
		Emulator.waitFor(() -> GameCanvas.screen == GameCanvas.MENU);
		assertNull(GameCanvas.link);
	}

	@Test
	public void findsAndJoinsAGame() throws Exception {
		L2CAPConnectionNotifier service = findPeer();
		Emulator.press(canvas, Canvas.FIRE);
		L2CAPConnection peer = service.acceptAndOpen();
		Emulator.waitFor(() -> GameCanvas.screen == GameCanvas.PLAYING);
		Emulator.press(canvas, Canvas.FIRE);
		byte[] received = new byte[600];
		do {
			assertEquals(16, peer.receive(received));
		} while (received[13] != Canvas.FIRE);
		assertEquals(7, received[0] & 7);
		assertEquals(16, Util.readInt(received, 5));
		peer.close();
		service.close();
	}

	/** The peer sends a frame, and the link takes it as the ReceiverThread would. */
	static void deliver(L2CAPConnection peer, BluetoothLink link, byte[] frame) throws Exception {
		peer.send(frame);
		Emulator.waitFor(() -> {
			try {
				return link.connection.ready();
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(link.pollReceive());
	}

	@Test
	public void receiveRules() throws Exception {
		BluetoothLink link = new BluetoothLink();
		link.startServer();
		L2CAPConnection peer = joinAsPeer();
		Emulator.waitFor(() -> link.connection != null);
		GameCanvas.linkState = 1;

		// A header without bit 2, or a length other than the bytes sent, is dropped.
		byte[] bad = frame(1 << 3, Canvas.FIRE, 18, 18);
		bad[0] = 3;
		deliver(peer, link, bad);
		bad = frame(1 << 3, Canvas.FIRE, 18, 18);
		bad[8]++;
		deliver(peer, link, bad);
		assertNull(BluetoothLink.lastFrame);

		// Field 8 holding 0xCF ranks above a FIRE, which ranks above empty slots: an unread frame
		// is replaced only by one that ranks as high, or by any once needResend is set.
		deliver(peer, link, frame(0x1F8, 18, 18, 18, 0, 0, 0, 0, 0xCF));
		assertEquals((byte) 0xCF, BluetoothLink.lastFrame[GameCanvas.fieldOffsets[8]]);
		deliver(peer, link, frame(1 << 3, Canvas.FIRE, 18, 18));
		assertEquals(18, slot(0));
		GameCanvas.needResend = true;
		deliver(peer, link, frame(1 << 3, Canvas.FIRE, 18, 18));
		assertEquals(Canvas.FIRE, slot(0));
		assertFalse(GameCanvas.needResend);
		deliver(peer, link, frame(1 << 3, 18, 18, 18));
		assertEquals(Canvas.FIRE, slot(0));

		// Field-34 frames wait in the history, three of them, and come back oldest first, one for
		// each needResend.
		int records = GameCanvas.fieldOffsets[34];
		for (int i = 1; i <= 3; i++) {
			deliver(peer, link, frame(1L << 34, 1, i, 0, 0, 0, 0, 0, 0));
		}
		assertEquals(0, BluetoothLink.lastFrame[records]);
		for (int i = 1; i <= 3; i++) {
			GameCanvas.needResend = true;
			assertFalse(link.pollReceive());
			assertEquals(i, BluetoothLink.lastFrame[records + 1]);
		}

		// Field 33 is as long as its first 4 bytes say; field 34 holds at most three records.
		GameCanvas.suppressed = true;
		GameCanvas.needResend = true;
		deliver(peer, link, frame(3L << 33, 0, 0, 0, 6, 0xAA, 0xBB, 1, 9, 9, 9, 9, 9, 9, 9));
		int block = GameCanvas.fieldOffsets[33];
		assertArrayEquals(new byte[] { 0, 0, 0, 6, (byte) 0xAA, (byte) 0xBB, 0 },
				java.util.Arrays.copyOfRange(BluetoothLink.lastFrame, block, block + 7));
		assertEquals(1, BluetoothLink.lastFrame[records]);
		assertEquals(9, BluetoothLink.lastFrame[records + 1]);
		int[] four = new int[29];
		four[0] = 4;
		GameCanvas.needResend = true;
		deliver(peer, link, frame(1L << 34, four));
		assertEquals(1, BluetoothLink.lastFrame[records]);
		link.reset();
		peer.close();
	}
}
