/*
 * Runs a two-device L2CAP session over Bluetooth. One side advertises a service and waits for a
 * peer on a background thread (startServer, run). The other side runs an inquiry that keeps
 * devices whose class matches its own, searches them one by one for the service UUID through
 * repeated searchNextService calls, and then opens the chosen peer's first service record in
 * connectTo. Once connected, ReceiverThread calls pollReceive, which validates incoming frames,
 * drops stale ones, buffers some in a three-slot ring, and merges their fields into lastFrame
 * through decodeFrame. Failures end in abortSession, which only sets flags that GameCanvas and
 * ReceiverThread read; resetState tears the session down.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothLink implements Runnable, DiscoveryListener {
	private LocalDevice localDevice;
	private DeviceClass deviceClass;
	/**
	 * devices holds the peers kept by deviceDiscovered at indexes 0 to deviceCount-1;
	 * serviceDevices, serviceRecords and deviceNames are parallel arrays filled at index
	 * serviceCount, so connectTo and deviceNames share one index.
	 */
	private RemoteDevice[] devices = new RemoteDevice[32];
	private RemoteDevice[] serviceDevices = new RemoteDevice[32];
	private ServiceRecord[][] serviceRecords = new ServiceRecord[32][];
	public static String[] deviceNames;
	/**
	 * Holds the id returned by searchServices, or -1 when no search is pending; callbacks carrying
	 * any other id are ignored.
	 */
	private int searchTransactionId;
	private int currentDeviceIndex;
	private int deviceCount;
	public int serviceCount;
	public L2CAPConnection connection;
	private L2CAPConnectionNotifier notifier;
	private String serviceUuid;
	private String serviceName;
	private String receiveMtuParam;
	private String transmitMtuParam;
	private String serviceUrl;
	public boolean inquiryActive;
	/**
	 * Set by inquiryCompleted and serviceSearchCompleted, and cleared before each new search, so
	 * that only one service search runs at a time.
	 */
	private boolean searchReady;
	public static boolean sessionActive;
	private Thread discoveryThread;
	public static String statusText;
	public static String lastInfo;
	public static String lastWarning;
	public static String lastDetail;
	public static byte[] lastFrame;
	public static byte[] receiveBuffer;
	/**
	 * Holds the first five bytes of the current frame; the low three bits of byte 0 must all be
	 * set for the frame to be valid, and bits 2 to 34 flag which fields are present.
	 */
	private static byte[] frameHeader;
	public static boolean ready;
	private static int frameCount;
	public static int errorCount;
	public static boolean frameReady;
	private static boolean waitingRepeat;
	private static long lastReceiveTime;
	private static int historyLength;
	private static int bufferSize;
	/**
	 * Ring of historyLength buffers; historyIndex is the next slot to write (-1 when unused since
	 * the last clear), and historyCount is the number of stored frames, capped at historyLength.
	 */
	private static byte[][] frameHistory;
	private static int historyCount;
	private static int historyIndex;
	private static boolean historyFull;
	public static long lastTimestamp;
	public static boolean aborted;
	public static boolean connecting;

	static {
		deviceNames = new String[32];
		sessionActive = false;
		statusText = "";
		frameHeader = new byte[5];
		ready = false;
		frameCount = 0;
		errorCount = 0;
		frameReady = false;
		waitingRepeat = false;
		historyLength = 3;
		bufferSize = 600;
		frameHistory = new byte[historyLength][bufferSize];
		historyCount = 0;
		historyIndex = -1;
		historyFull = false;
		lastTimestamp = 0L;
		aborted = false;
		connecting = false;
	}

	public BluetoothLink() throws BluetoothStateException {
		serviceUuid = "05e46f4f160d464abcb00a3aa0b53593";
		serviceName = "RF2009";
		receiveMtuParam = ";ReceiveMTU=600";
		transmitMtuParam = ";TransmitMTU=600";
		serviceUrl = new StringBuffer("btl2cap://localhost:").append(serviceUuid).append(receiveMtuParam).append(transmitMtuParam).append(";authenticate=false;authorize=false").append(";encrypt=false;name=").append(serviceName).toString();
		inquiryActive = false;
		searchReady = false;
		localDevice = LocalDevice.getLocalDevice();
		deviceClass = localDevice.getDeviceClass();
		searchTransactionId = -1;
		// connection and notifier are still null here, so this mainly resets the shared GameCanvas
		// flags and hides the device.
		resetState(false);
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass cls) {
		statusText = "deviceDiscovered ";
		// Keeps a device only when both its major and its minor class equal the local device's.
		if (cls.getMajorDeviceClass() == deviceClass.getMajorDeviceClass() && cls.getMinorDeviceClass() == deviceClass.getMinorDeviceClass()) {
			devices[deviceCount++] = device;
			statusText = new StringBuffer().append(statusText).append(" num=").append(deviceCount).toString();
		}
	}

	/**
	 * With no matching device, discovery ends at once; otherwise the index is set to -1 so that
	 * the next searchNextService starts at device 0.
	 */
	public final void inquiryCompleted(int discType) {
		if (deviceCount == 0) {
			cancelDiscovery();
			return;
		}
		currentDeviceIndex = -1;
		searchReady = true;
	}

	private int indexOfDevice(int transId) {
		if (transId == searchTransactionId) {
			return currentDeviceIndex;
		}
		return -1;
	}

	public final synchronized void servicesDiscovered(int transId, ServiceRecord[] records) {
		int deviceIdx;
		if ((deviceIdx = indexOfDevice(transId)) == -1) {
			return;
		}

		try {
			serviceRecords[serviceCount] = records;
			serviceDevices[serviceCount] = devices[deviceIdx];
			// getFriendlyName(false) allows a cached name instead of asking the device; each call
			// appends a new entry, so a device reported in two callbacks takes two slots.
			deviceNames[serviceCount] = devices[deviceIdx].getFriendlyName(false);
			++serviceCount;
		} catch (Exception e) {
			abortSession();
		}
	}

	public final synchronized void serviceSearchCompleted(int transId, int respCode) {
		if (indexOfDevice(transId) == -1) {
			return;
		}
		// Any response code counts as finished, so the next device is searched even after an error
		// or an empty result.
		searchReady = true;
	}

	// Lower value means a more important frame
	private static int classifyFrame(byte[] frame) {
		// Checks run in priority order: field 14 gives 10, then field 8 holding 0xCF gives 20,
		// then the three bytes of field 3.
		if (Util.hasField(14, frame)) {
			return 10;
		}

		boolean flagged = Util.hasField(8, frame);
		if (flagged && (frame[GameCanvas.fieldOffsets[8]] & 0xFF) != 0xCF) {
			flagged = false;
		}
		if (flagged) {
			return 20;
		}

		if (Util.hasField(3, frame)) {
			int offset = GameCanvas.fieldOffsets[3];
			int mask1;
			int mask2;
			int mask3;
			int slot1;
			int slot2;
			int slot3;

			// Each slot byte becomes a one-bit mask, and 18 means an empty slot; for example slot1
			// = 10 gives 0x400 and returns 30, slot1 = 8 gives 0x100 and returns 40, and slot1 = 5
			// returns 50. Slot 3 is checked before slot 2.
			slot1 = (frame[offset] & 0xFF);
			mask1 = slot1 == 18 ? 0 : (1 << slot1);
			slot2 = (frame[offset + 1] & 0xFF);
			mask2 = slot2 == 18 ? 0 : (1 << slot2);
			slot3 = (frame[offset + 2] & 0xFF);
			mask3 = slot3 == 18 ? 0 : (1 << slot3);

			if ((mask1 & 0x400) != 0) {
				return 30;
			}
			if ((mask1 & 0x100) != 0) {
				return 40;
			}
			if (mask1 != 0) {
				return 50;
			}
			if ((mask3 & 0x400) != 0) {
				return 60;
			}
			if ((mask3 & 0x100) != 0) {
				return 70;
			}
			if (mask3 != 0) {
				return 80;
			}
			if (mask2 != 0) {
				return 90;
			}
		}
		return 1000;
	}

	/**
	 * Called repeatedly; each call starts a search on the next device only after the previous one
	 * completed, and ends discovery after the last. Synchronized with the search callbacks, which
	 * may come before searchServices has returned their id.
	 */
	public final synchronized void searchNextService() {
		// Does nothing until discovery is running, at least one device was kept, and the previous
		// inquiry or search has signalled completion.
		if (!inquiryActive || deviceCount <= 0 || !searchReady) {
			return;
		}

		if (currentDeviceIndex < deviceCount - 1) {
			int nextIndex = currentDeviceIndex + 1;
			try {
				searchReady = false;
				UUID[] uuids = new UUID[1];
				uuids[0] = new UUID(serviceUuid, false);
				// Set before searchServices returns, so that callbacks for the new id map to this
				// device.
				currentDeviceIndex = nextIndex;
				searchTransactionId = localDevice.getDiscoveryAgent().searchServices(null, uuids, devices[nextIndex], this);
			} catch (Exception e) {
				abortSession();
			}
		} else {
			cancelDiscovery();
		}
	}

	/**
	 * Returns whether a packet was waiting, not whether a frame was decoded.
	 */
	public final boolean pollReceive() {
		int valid;
		int frameLength;
		boolean dataAvailable = false;

		if (connection == null || GameCanvas.linkState == -1) {
			return false;
		}

		if (receiveBuffer == null) {
			receiveBuffer = new byte[bufferSize];
		}

		try {
			dataAvailable = connection.ready();
			if (dataAvailable) {
				int bytesRead = connection.receive(receiveBuffer);
				frameLength = 0;
				// Packets shorter than 13 bytes leave frameLength at 0 and are rejected; for
				// example, a 120-byte packet whose length field reads 120 and whose header byte 0
				// is 0x0F is valid.
				if (bytesRead >= 13) {
					System.arraycopy(receiveBuffer, 0, frameHeader, 0, 5);
					frameLength = Util.readInt(receiveBuffer, 5) & 0xFFFF;
				}

				valid = frameLength > 0 && frameLength == bytesRead && (frameHeader[0] & 7) == 7 ? 1 : 0;
				if (frameLength > 13) {
					// The time stamp in field 2 is read for any packet longer than 13 bytes, valid
					// or not.
					lastReceiveTime = Util.readInt(receiveBuffer, GameCanvas.fieldOffsets[2]);
				}

				// Frame is stale: skip ahead to the newest queued one
				if (valid != 0 && Util.currentTime() - lastReceiveTime >= 500L && GameCanvas.screen == GameCanvas.PLAYING) {
					// Reads up to 100 queued packets and keeps only the last, which is then
					// revalidated in place of the stale one.
					int attemptCount = 0;
					while (attemptCount < 100 && connection.ready()) {
						++attemptCount;
						bytesRead = connection.receive(receiveBuffer);
					}
					if (bytesRead >= 13) {
						System.arraycopy(receiveBuffer, 0, frameHeader, 0, 5);
						frameLength = Util.readInt(receiveBuffer, 5) & 0xFFFF;
					}
					valid = frameLength > 0 && frameLength == bytesRead && (frameHeader[0] & 7) == 7 ? 1 : 0;
				}

				if (valid != 0) {
					frameReady = false;
					// Frames without field 34, or any frame while GameCanvas.suppressed is set,
					// are decoded straight away; frames with field 34 go through the history ring.
					if (!Util.hasField(34, receiveBuffer) || GameCanvas.suppressed) {
						if (!GameCanvas.needResend && !Util.hasField(14, receiveBuffer)) {
							// With no resend pending and no field 14, a frame is merged only if
							// its class is no worse than the stored frame's: a new 30 against an
							// old 50 is decoded, while a new 50 against an old 30 is dropped.
							int newClass = classifyFrame(receiveBuffer);
							int oldClass = 1000;
							if (lastFrame != null) {
								oldClass = classifyFrame(lastFrame);
							}
							if (newClass <= oldClass) {
								decodeFrame(receiveBuffer);
							}
						} else {
							decodeFrame(receiveBuffer);
						}

						// After a direct frame the ring is emptied and historyFull is set, so the
						// next field-34 frames are collected.
						historyFull = true;
						historyCount = 0;
						historyIndex = -1;
						waitingRepeat = false;
					} else if (historyFull) {
						pushFrame();
						waitingRepeat = true;
						// The third collected frame clears both flags, so later field-34 frames
						// fall to the next branch.
						if (historyCount == historyLength) {
							waitingRepeat = false;
							historyFull = false;
						}
					} else {
						// Each frame overwrites the oldest slot, and the oldest stored frame is
						// replayed only while a resend is pending.
						pushFrame();
						if (GameCanvas.needResend) {
							decodeFrame(popFrame());
						}
					}
					frameReady = true;
				}
			} else if (!waitingRepeat) {
				// With no data and no collection in progress, a pending resend replays the oldest
				// buffered frame. Otherwise it replays receiveBuffer, which succeeds only if that
				// buffer still has its header, because decodeFrame zeroes the first five bytes of
				// any buffer it processes.
				if (historyCount > 0 && GameCanvas.needResend) {
					decodeFrame(popFrame());
				} else if (GameCanvas.needResend) {
					decodeFrame(receiveBuffer);
				}
			}
		} catch (Exception e) {
			abortSession();
		}
		return dataAvailable;
	}

	private static void pushFrame() {
		int len = receiveBuffer.length;
		if (historyIndex == -1) {
			historyIndex = 0;
		}
		// Copies the whole 600-byte buffer, so the stored frame keeps its own length field.
		System.arraycopy(receiveBuffer, 0, frameHistory[historyIndex], 0, len);
		historyIndex++;
		if (historyIndex >= historyLength) {
			historyIndex = 0;
		}
		historyCount++;
		if (historyCount > historyLength) {
			historyCount = historyLength;
		}
	}

	private static byte[] popFrame() {
		if (historyCount <= 0) {
			return null;
		}
		// Gives the oldest stored frame; for example, historyIndex 2 and historyCount 2 read slot
		// (2+3-2)%3 = 0, then slot 1. The slot array itself is returned, so decodeFrame's header
		// zeroing marks it as used.
		int readIdx = (historyIndex + historyLength - historyCount) % historyLength;
		historyCount--;
		return frameHistory[readIdx];
	}

	/**
	 * Merges a frame into lastFrame, whose last four bytes hold the local receive time. Fields
	 * absent from the frame keep their previous values.
	 */
	private static void decodeFrame(byte[] frame) {
		if (frame == null) {
			return;
		}

		if (lastFrame == null) {
			lastFrame = new byte[GameCanvas.payloadSize + 4];
		}

		int frameLength = Util.readInt(frame, 5) & 0xFFFF;
		System.arraycopy(frame, 0, frameHeader, 0, 5);
		int offset = 9;

		// The declared length must also fit lastFrame, which is payloadSize + 4 bytes.
		boolean validFrame = (frameHeader[0] & 7) == 7 && frameLength > 0 && frameLength <= lastFrame.length;
		if (validFrame) {
			try {
				System.arraycopy(frame, 0, lastFrame, 0, 9);
			} catch (Exception e) {
			}

			// Header bits 2..34 tell which fields follow the 9-byte header
			for (int idx = 2; idx <= 34; idx++) {
				// Flag idx sits at bit idx%8 of header byte idx>>3; for example, field 34 is bit 2
				// of byte 4.
				int byteIdx = idx >> 3;
				int bitIdx = idx % 8;

				byte testBit = (byte) (frameHeader[byteIdx] >> bitIdx);
				if ((testBit & 1) == 1) {
					int segmentLen;
					if (offset < 0 || offset >= frameLength || offset >= frame.length) {
						break;
					}
					if (idx == 34) {
						// A field 34 whose first byte is 3 spans 3*7+1 = 22 bytes; a negative byte
						// yields a negative length, which the check below rejects.
						segmentLen = frame[offset] * 7 + 1;
					} else if (idx == 33) {
						segmentLen = Util.readInt(frame, offset);
					} else {
						segmentLen = GameCanvas.fieldOffsets[idx + 1] - GameCanvas.fieldOffsets[idx];
					}
					// Stops at the first segment that would run past the declared length, the
					// buffer or lastFrame, and keeps the fields copied so far.
					if (segmentLen < 0 || segmentLen > frameLength - offset || segmentLen > frame.length - offset
							|| segmentLen > lastFrame.length - GameCanvas.fieldOffsets[idx]) {
						break;
					}

					try {
						System.arraycopy(frame, offset, lastFrame, GameCanvas.fieldOffsets[idx], segmentLen);
					} catch (Exception e) {
					}
					offset += segmentLen;
				}
			}

			System.arraycopy(Util.toBytes(Util.currentTime()), 0, lastFrame, GameCanvas.payloadSize, 4);
			// needResend is cleared only when a valid frame was merged.
			GameCanvas.needResend = false;
			frameReady = true;
		}

		// The header is zeroed whether or not the frame was valid, so the same buffer fails
		// validation if it is decoded again.
		for (int i = 0; i < 5; i++) {
			frame[i] = 0;
		}
	}

	public final void sendFrame(byte[] data) {
		try {
			// With no connection, the null dereference is caught here as well and aborts the
			// session.
			connection.send(data);
		} catch (Exception e) {
			abortSession();
		}
	}

	public final void startServer() {
		try {
			resetState(false);
			// GIAC makes the device visible to general inquiries; the new thread then blocks in
			// run until a peer connects.
			localDevice.setDiscoverable(DiscoveryAgent.GIAC);
			discoveryThread = new Thread(this);
			discoveryThread.start();
		} catch (Exception e) {
			abortSession();
		}
	}

	public final void stopServer() {
		if (notifier != null) {
			try {
				notifier.close();
			} catch (IOException e) {
			}
			notifier = null;
		}
		try {
			localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		} catch (BluetoothStateException e) {
		}
		deviceCount = 0;
		serviceCount = 0;
		discoveryThread = null;
	}

	public final void startInquiry() {
		try {
			resetState(false);
			inquiryActive = true;
			searchReady = false;
			localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
			// Results arrive through deviceDiscovered and inquiryCompleted; service searches then
			// need repeated searchNextService calls.
			localDevice.getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
		} catch (Exception e) {
			abortSession();
		}
	}

	public final void connectTo(int deviceIdx) {
		try {
			cancelDiscovery();
			// deviceIdx indexes the service arrays (the same index as deviceNames); the URL from
			// the first record is requested with no authentication and no encryption, and the same
			// MTUs are appended.
			String baseUrl = serviceRecords[deviceIdx][0].getConnectionURL(0, false);
			connection = (L2CAPConnection) Connector.open(new StringBuffer().append(baseUrl).append(receiveMtuParam).append(transmitMtuParam).toString());
		} catch (Exception e) {
			// A SecurityException, matched by class name, also sets GameCanvas.securityDenied
			// before the session aborts.
			if (e.getClass().getName().equals("java.lang.SecurityException")) {
				GameCanvas.securityDenied = true;
			}
			abortSession();
		}
	}

	private void cancelDiscovery() {
		if (inquiryActive) {
			int transId;
			inquiryActive = false;
			searchReady = false;
			localDevice.getDiscoveryAgent().cancelInquiry(this);
			Thread.yield();
			currentDeviceIndex = -1;
			// The id is cleared before the search is cancelled, so any late callback is ignored by
			// indexOfDevice.
			if ((transId = searchTransactionId) != -1) {
				searchTransactionId = -1;
				localDevice.getDiscoveryAgent().cancelServiceSearch(transId);
				Thread.yield();
			}
		}
	}

	/**
	 * Reads and discards every queued packet.
	 */
	public final void drainInput() {
		if (receiveBuffer == null) {
			receiveBuffer = new byte[bufferSize];
		}
		try {
			while (connection != null && connection.ready()) {
				connection.receive(receiveBuffer);
			}
		} catch (IOException e) {
		}
	}

	public final void reset() {
		resetState(true);
	}

	public final void resetState(boolean shutdown) {
		try {
			cancelDiscovery();
			GameCanvas.linkState = -1;
			GameCanvas.linkError = false;
			connecting = false;
			aborted = false;
			GameCanvas.recovering = false;
			GameCanvas.retryCount = 0;
			GameCanvas.lastActivity = 0L;
			GameCanvas.errorFlag = 0;
			lastReceiveTime = 0L;
			// Clearing the flag stops ReceiverThread's loop; only with shutdown does this wait, up
			// to 100 ms, for the thread to report stopped.
			if (GameCanvas.receiverThread != null) {
				ReceiverThread.running = false;
				if (shutdown) {
					Thread.sleep(50L);
				}
				if (!ReceiverThread.stopped && shutdown) {
					Thread.sleep(50L);
				}
				GameCanvas.receiverThread = null;
			}
			GameCanvas.lastPollTime = 0L;
			GameCanvas.receiving = false;
			if (connection != null) {
				connection.close();
				try {
					if (shutdown) {
						// With shutdown, waits a second after closing before the connection is
						// dropped.
						Thread.sleep(1000L);
					}
				} catch (Exception e) {
				}
				connection = null;
			}
			if (notifier != null) {
				try {
					notifier.close();
				} catch (IOException e) {
				}
				notifier = null;
			}
			localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
			deviceCount = 0;
			serviceCount = 0;
		} catch (Exception e) {
		}
	}

	/**
	 * Always marks the link as down, but notifies the receiver only once until resetState clears
	 * aborted; it does not close the connection.
	 */
	public static void abortSession() {
		GameCanvas.linkState = -1;
		GameCanvas.linkError = false;
		if (aborted) {
			return;
		}
		aborted = true;
		if (GameCanvas.receiverThread != null) {
			ReceiverThread.running = false;
			Thread.yield();
		}
	}

	public final void run() {
		try {
			// Reuses an existing notifier, then blocks until a client connects.
			if (notifier == null) {
				notifier = (L2CAPConnectionNotifier) Connector.open(serviceUrl);
			}
			connection = notifier.acceptAndOpen();
		} catch (Exception e) {
			if (e.getClass().getName().equals("java.lang.SecurityException")) {
				GameCanvas.securityDenied = true;
			}
			abortSession();
		}
	}
}
