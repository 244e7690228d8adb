package de.telbelix.neutron.client;

/**
 * Worker thread: sends the pending request and passes the response to
 * ClientCore. Each instance handles one request at a time.
 */
public final class OperationThread implements Runnable {
	private Request pending = null;
	private ClientCore owner = null;
	volatile boolean stopped = false;
	volatile boolean stopRequested = false;
	boolean busy = false;
	boolean allowWhileBlocked = false; // true when current request must not be
										// blocked
	int currentCode = -1;

	public static boolean blocked = false;
	public static String message;
	public static volatile int threadCount;
	public static int sequence = 0;
	static long lastCheck;
	static long lastStart;

	/**
	 * Initializes a new instance of the OperationThread class and starts its
	 * thread.
	 */
	public OperationThread(ClientCore c) {
		// Resets the shared static sequence, so creating a new worker also resets it for every
		// worker.
		sequence = 0;
		owner = c;
		stopRequested = false;
		// The thread starts at once, and it idles until setPending hands it a request.
		new Thread(this).start();
	}

	/**
	 * Clearing stopped lets a worker that stop() halted take a new request if its loop is still
	 * running.
	 */
	final void setPending(Request req) {
		stopped = false;
		pending = req;
	}

	final void stop() {
		stopped = true;
	}

	/**
	 * Runs this thread. As long as it is not stopped, it waits for a pending
	 * request, sends it and hands the response to ClientCore.
	 */
	public final void run() {
		// This is static and shared by all workers, so it counts live loops across instances.
		synchronized (OperationThread.class) {
			threadCount++; // counts the running worker threads
		}
		
		while (!stopped) {
			// It runs only one request at a time. When blocked is set, only requests flagged
			// allowWhileBlocked go ahead.
			if (pending != null && (!blocked || allowWhileBlocked) && !busy) {
				busy = true;
				
				lastStart = System.currentTimeMillis();
				currentCode = pending.send();
				// A stopped worker or a result code of 42 gives no response handling. The request
				// is still cleared below.
				if (!stopped && currentCode != 42) {
					ClientCore.handleResponse(pending);
					System.currentTimeMillis();
				}
				currentCode = -1;
				busy = false;
				pending = null;
			}
			try {
				// This is a 50 ms polling step. A new request can wait up to this long before it
				// is picked up.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}

			// A requested stop takes effect only after the current request has finished.
			if (stopRequested)
				stopped = true;
		}
		synchronized (OperationThread.class) {
			threadCount--;
		}
	}
}
