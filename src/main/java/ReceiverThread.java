/**
 * Polls a BluetoothLink in the background. start runs this object on a new inner thread, which
 * calls pollReceive every 10 ms while the static running flag is set, and sets stopped when it
 * exits. Incoming data records the time. Once data has flowed, a gap longer than
 * GameCanvas.timeout, or any exception, marks the link down and aborts the session. Only the
 * two-argument constructor sets owner and resets both flags.
 */
public final class ReceiverThread extends Thread {
	private BluetoothLink owner;
	private volatile Thread worker;

	public static boolean running = false;

	public static boolean stopped = false;

	private static int instanceCount = 0;

	public ReceiverThread(BluetoothLink link, int priority) {
		owner = link;
		running = true;
		stopped = false;
		instanceCount++;
		GameCanvas.receiving = false;
	}

	public ReceiverThread() {
	}

	public final void run() {
		while (running) {
			if (owner != null) {
				try {
					if (owner.connection != null) {
						boolean dataAvailable = owner.pollReceive();
						if (dataAvailable) {
							GameCanvas.lastPollTime = GameCanvas.now;
							GameCanvas.receiving = true;
						} else if (GameCanvas.receiving) {
							// No data for longer than the timeout: treat the link as lost
							long elapsed = GameCanvas.now - GameCanvas.lastPollTime;
							if (elapsed > GameCanvas.timeout) {
								GameCanvas.linkDown = true;
								GameCanvas.receiving = false;
								BluetoothLink.abortSession();
							}
						}
					}
					Thread.sleep(10L);
				} catch (Exception e) {
					GameCanvas.linkDown = true;
					GameCanvas.receiving = false;
					BluetoothLink.abortSession();
				}
			}
		}
		stopped = true;
	}

	public final void start() {
		worker = new Thread(this);
		worker.start();
	}
}
