/*
 * Shared helpers for the client tests. midlet() starts MicroEmulator headless once, swaps in an
 * in-memory record store and writes Serial and MIDlet-Version into its JAD, which JobsTest then
 * expects in Session. serve() starts a JDK HttpServer on the loopback address, and answer() builds
 * a minimal reply in the wire format. pump() and drain() take the place of a MIDlet's timer loop
 * by calling ClientCore.checkTimeouts until a callback appears or the queue empties. Recorder
 * keeps every callback in order as a string so tests can compare them.
 */
package de.telbelix.neutron.client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: MicroEmulator's MIDlet context, a small HTTP server and a listener that records
 * each callback.
 */
class Host {
	/**
	 * Built once and shared by all tests in the JVM; midlet() is synchronized so two callers
	 * cannot both build it.
	 */
	static MIDlet midlet;

	static synchronized MIDlet midlet() throws Exception {
		if (midlet == null) {
			// Must run before getMicroEmulator, whose result is cast to Common on the next line.
			new Headless();
			Common common = (Common) MIDletBridge.getMicroEmulator();
			common.setRecordStoreManager(new MemoryRecordStoreManager());
			// The JAD is held in a non-public field, so it is reached by reflection to add the two
			// attributes.
			Field jad = Common.class.getDeclaredField("jad");
			jad.setAccessible(true);
			JadProperties properties = (JadProperties) jad.get(common);
			properties.getMainAttributes().putValue("Serial", "SN-7");
			properties.getMainAttributes().putValue("MIDlet-Version", "1.2.3");
			// Never started; its lifecycle methods do nothing and it serves only as the MIDlet a
			// Session is given.
			midlet = new MIDlet() {
				protected void startApp() {
				}

				protected void pauseApp() {
				}

				protected void destroyApp(boolean unconditional) {
				}
			};
		}
		return midlet;
	}

	static HttpServer serve(int port, HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port, which callers read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/** An answer with only the return code under key 0. */
	static byte[] answer(int code) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout: a false flag, the entry count, then each entry as key byte, type tag and value.
		// For code 0 this gives 9 bytes: 00, 00 01, 00, 'i', 00 00 00 00.
		out.writeBoolean(false);
		out.writeShort(1);
		out.writeByte(0);
		out.writeByte('i');
		out.writeInt(code);
		return bytes.toByteArray();
	}

	/**
	 * Calls checkTimeouts until the listener hears a call that starts with prefix, for 10 s at most,
	 * and returns that call once its answer is handled.
	 */
	static String pump(Recorder rec, String prefix) throws InterruptedException {
		// Only calls recorded after this point count, so a matching call from an earlier step is
		// not returned.
		int from = rec.calls.size();
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ClientCore.checkTimeouts();
			// Every round rescans all new calls; a match is held back while ClientCore.connecting
			// is true.
			for (int i = from; i < rec.calls.size(); i++)
				if (((String) rec.calls.elementAt(i)).startsWith(prefix) && !ClientCore.connecting)
					return (String) rec.calls.elementAt(i);
			Thread.sleep(10);
		}
		// Null after 10 s; callers compare it with assertEquals, which then fails and shows null.
		return null;
	}

	/** Calls checkTimeouts until every queued request is answered. */
	static void drain() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Stops once the queue is empty and nothing is connecting, or silently after 10 s.
		while ((ClientCore.queue.size() > 0 || ClientCore.connecting) && System.currentTimeMillis() < end) {
			ClientCore.checkTimeouts();
			Thread.sleep(10);
		}
	}

	/** Records each callback as "name(args)"; onEvent also notes the list's state at that time. */
	static class Recorder implements ClientListener {
		Vector calls = new Vector();
		/**
		 * The params of the latest onEvent, so tests can read keys such as Username.
		 */
		Hashtable lastEvent;

		void add(String call) {
			calls.addElement(call);
		}

		public String toString() {
			return calls.toString();
		}

		public void onEvent(int code, Hashtable params) {
			lastEvent = params;
			// Reads ClientCore.session, not a session of its own, so the noted list belongs to
			// whatever session ClientCore serves at that moment.
			PlayerList list = ClientCore.session.playerList;
			add("onEvent(" + code + ")" + (list == null ? "" : " state " + list.state + " active " + list.countActive()));
		}
		public void onStatus(int status) { add("onStatus(" + status + ")"); }
		public void onOperation(int code) { add("onOperation(" + code + ")"); }
		public void onError(int code) { add("onError(" + code + ")"); }
		public void onJoined() { add("onJoined"); }
		public void onPlayers() { add("onPlayers"); }
		public void onMessage() { add("onMessage"); }
		/**
		 * The state argument is not recorded.
		 */
		public void onRoomState(int state) { add("onRoomState"); }
		public void onCreated() { add("onCreated"); }
		public void onRoomUpdate() { add("onRoomUpdate"); }
		public void onAction(int code, byte flags) { add("onAction(" + code + "," + flags + ")"); }
		public void onResult(int code) { add("onResult(" + code + ")"); }
		public void onFull() { add("onFull"); }
		public void onUnsubscribe() { add("onUnsubscribe"); }
		public void onClose() { add("onClose"); }
		public void onReset() { add("onReset"); }
		public void onInit() { add("onInit"); }
		public void onAuthenticated() { add("onAuthenticated"); }
		public void onSync() { add("onSync"); }
		public void onFlush() { add("onFlush"); }
		public void onEnd() { add("onEnd"); }
		public void onPause() { add("onPause"); }
		public void onLost() { add("onLost"); }
		public void onSkip() { add("onSkip"); }
		public void onAbort() { add("onAbort"); }
	}
}
