/*
 * Tests of the client library against a server process started from stubs/GameServer.java on a
 * free local port, plus checks that feed hand-built answers straight into
 * ClientCore.handleResponse. ClientCore keeps static state (session, listener, queue, poll
 * timing), so reset() clears pending requests before each test and use() switches which session
 * and listener it serves when two players share one JVM. Several tests set nextPollAt to 0 before
 * pumping for a poll's events.
 */
package de.telbelix.neutron.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/** The library's jobs against the game server stand-in (stubs/GameServer.java). */
public class JobsTest {
	static Process server;
	static String url;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Binds port 0 to learn a free port number, then closes it so the server process can take
		// it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// Runs the server from its source file with this JVM's java launcher; output goes to a log
		// file under target.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", String.valueOf(port))
			.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
		url = "http://127.0.0.1:" + port + "/";
		// Waits up to 300 × 100 ms = 30 s for the port to accept a connection, then goes on either
		// way.
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		// Sets up the emulator and JAD once before any Session is built.
		Host.midlet();
	}

	@AfterClass
	public static void stopStandIn() {
		server.destroy();
	}

	@Before
	public void reset() {
		// ClientCore's state is static, so pending requests and the connecting flag left by an
		// earlier test are cleared here.
		Session.clearPending(true);
		ClientCore.connecting = false;
	}

	static Session session(Host.Recorder rec) throws Exception {
		Session s = new Session(Host.midlet(), "test", "", rec);
		s.setRouterUrl(url);
		return s;
	}

	static Session player(String user, Host.Recorder rec) throws Exception {
		Session s = session(rec);
		s.requestRegister(user, "pw", null);
		// A new user name registers successfully; a name already in the server's user map is
		// refused with code 1 and this assertion fails.
		assertEquals("onOperation(0)", Host.pump(rec, "onOperation"));
		return s;
	}

	/** Makes s and rec the session and listener that ClientCore serves, as if it were s's device. */
	static void use(Session s, Host.Recorder rec) {
		ClientCore.session = s;
		ClientCore.listener = rec;
	}

	/**
	 * The Request is never sent; its responseData is filled as if an answer had arrived. Keys come
	 * in int/value pairs, e.g. {53, x} stores x under the Byte 53.
	 */
	static Request answer(byte opCode, Object[] keysAndValues) throws Exception {
		Request r = new Request(url, null, opCode);
		for (int i = 0; i < keysAndValues.length; i += 2)
			r.responseData.put(new Byte(((Integer) keysAndValues[i]).byteValue()), keysAndValues[i + 1]);
		return r;
	}

	/** A player list as a join answer gives it: actor numbers 1, 2 and 3. */
	static PlayerList list(Host.Recorder rec) throws Exception {
		session(rec);
		// Keys as GameServer.join writes them: 53 own actor, 56 0 for a full room, 4 room name, 5
		// player count, 6 seats, 9 version, 11 rows of six strings (actor, name, "1", "0", user
		// id, room).
		ClientCore.handleResponse(answer((byte) 65, new Object[] { 53, new Short((short) 1), 56, new Byte((byte) 0),
			4, "table", 5, new Integer(3), 6, new Integer(3), 9, new Integer(1),
			11, new String[] { "3", "c", "1", "0", "u3", "l", "1", "a", "1", "0", "u1", "l", "2", "b", "1", "0", "u2", "l" } }));
		return ClientCore.session.playerList;
	}

	static Vector events(Hashtable event) {
		Vector v = new Vector();
		v.addElement(event);
		return v;
	}

	static Hashtable event(int code, int actor) {
		// Same keys and types as GameServer.event: Code as a Byte, ActorNr as an Integer.
		Hashtable e = new Hashtable();
		e.put("Code", new Byte((byte) code));
		e.put("ActorNr", new Integer(actor));
		return e;
	}

	@Test
	public void job1OpenSessionReadsJadAndStoredClientId() throws Exception {
		// Stored before the Session is built, so its constructor finds the id.
		ClientCore.saveToStore("stored-id");
		Session s = session(new Host.Recorder());
		assertEquals("SN-7", s.serialNumber);
		assertEquals("1.2.3", s.clientVersion);
		assertEquals("stored-id", s.clientId);
		assertEquals(url, ClientCore.pendingRequest.url);
	}

	@Test
	public void job2Register() throws Exception {
		Host.Recorder rec = new Host.Recorder();
		Session s = player("reg", rec);
		assertNotNull(s.sessionData);
		assertEquals("reg", s.userId);
		assertTrue(ClientCore.slowMode);
	}

	@Test
	public void job3LoginSavesClientIdAndReportsRefusal() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager()); // no stored id
		Host.Recorder rec = new Host.Recorder();
		Session s = player("carol", rec);
		String given = ClientCore.loadFromStore();
		assertTrue(given, given.startsWith("client-"));

		s = session(rec);
		s.requestLogin("carol", "wrong", null);
		// The login is still queued here, so its parameters can be read before it is sent; a null
		// third argument goes out as "-".
		Request sent = (Request) ClientCore.queue.elementAt(0);
		assertEquals("-", sent.parameters.get(ClientCore.sessionNameKey));
		assertEquals(given, sent.parameters.get(ClientCore.clientIdKey));
		// A wrong password makes the server return 1, which arrives as onOperation(1) and leaves
		// sessionData null.
		assertEquals("onOperation(1)", Host.pump(rec, "onOperation"));
		assertNull(s.sessionData);

		s.requestLogin("carol", "pw", "lobby");
		assertEquals("onOperation(0)", Host.pump(rec, "onOperation"));
		assertNotNull(s.sessionData);
	}

	@Test
	public void job4JoinWaitsThenGetsPlayerList() throws Exception {
		Host.Recorder ra = new Host.Recorder(), rb = new Host.Recorder();
		Session a = player("ann", ra);
		// With 2 seats the first joiner gets flag 1 (waiting) and no list, and the client waits
		// with the short timeout.
		a.queueGameRequestBasic(2, 0, "room-4");
		assertEquals("onAction(0,1)", Host.pump(ra, "onAction"));
		assertNull(a.playerList);
		assertEquals(ClientCore.shortTimeout, ClientCore.currentTimeout);

		Session b = player("ben", rb);
		// The second joiner fills the room, gets flag 0 with the list, and the timeout becomes the
		// poll interval.
		b.queueGameRequestBasic(2, 0, "room-4");
		assertEquals("onAction(0,0)", Host.pump(rb, "onAction"));
		assertEquals("room-4", b.playerList.getName());
		assertEquals(2, b.playerList.countActive());
		assertEquals(ClientCore.pollInterval, ClientCore.currentTimeout);
	}

	@Test
	public void job5PollDispatchesEventsAfterTheListIsUpdated() throws Exception {
		Host.Recorder ra = new Host.Recorder(), rb = new Host.Recorder();
		Session a = player("amy", ra);
		a.queueGameRequestBasic(2, 0, "room-5");
		Host.pump(ra, "onAction");
		Session b = player("bob", rb);
		b.queueGameRequestBasic(2, 0, "room-5");
		Host.pump(rb, "onAction");

		// Building b made ClientCore serve b, so it is pointed back at a before a's events are
		// polled.
		use(a, ra);
		ClientCore.nextPollAt = 0;
		// The server told amy of bob's join as event 5 with his user name.
		assertEquals("onEvent(5)", Host.pump(ra, "onEvent"));
		assertEquals("bob", ra.lastEvent.get("Username"));
		// Asking again in the full room returns the list and queues event 53 with poll settings
		// 1000, 2 and 3.
		a.queueGameRequestBasic(2, 0, "room-5");
		assertEquals("onAction(0,0)", Host.pump(ra, "onAction"));
		ClientCore.nextPollAt = 0;
		assertEquals("onEvent(53) state 1 active 2", Host.pump(ra, "onEvent"));
		assertEquals(1000, ClientCore.pollInterval);
		assertEquals(2, ClientCore.pollIdle);
		assertEquals(3, ClientCore.pollMultiplier);

		use(b, rb);
		// The mute changes the room state to 3 and the server queues event 3 for a.
		b.playerList.sendMute();
		Host.drain();
		use(a, ra);
		ClientCore.nextPollAt = 0;
		assertEquals("onEvent(3) state 3 active 2", Host.pump(ra, "onEvent"));
	}

	@Test
	public void job6ReadPlayerList() throws Exception {
		PlayerList list = list(new Host.Recorder());
		assertEquals("table", list.getName());
		assertEquals("b", list.getNameById(2));
		assertEquals(3, list.countActive());
		assertEquals(1, list.firstActorNr());
		assertEquals(3, list.findActorNr(2));
		assertEquals(1, list.findActorNr(3)); // wraps around

		Hashtable joined = event(5, 4); // all rows are taken
		joined.put("Username", "d");
		joined.put("Skill", new Integer(0));
		ClientCore.handleResponse(answer((byte) 22, new Object[] { 30, events(joined) }));
		assertEquals(4, list.countActive());
		assertEquals(4, list.findActorNr(3));
		// Actor 1 leaving must leave actor 4's row unchanged.
		ClientCore.handleResponse(answer((byte) 22, new Object[] { 30, events(event(2, 1)) }));
		assertEquals("d", list.getNameById(4));
	}

	@Test
	public void job7RoomCommands() throws Exception {
		Host.Recorder rec = new Host.Recorder();
		Session s = player("solo", rec);
		s.queueGameRequestBasic(1, 0, "room-7");
		// One seat, so the only player fills the room and gets the list at once.
		assertEquals("onAction(0,0)", Host.pump(rec, "onAction"));
		PlayerList list = s.playerList;
		list.sendSetProperty("blue", 1);
		assertEquals("onResult(0)", Host.pump(rec, "onResult"));
		// drain() waits for the queue to empty; the list state then shows the server's answer, 2
		// after sendKick and 3 after sendMute.
		list.sendKick();
		Host.drain();
		assertEquals(2, list.state);
		list.sendMute();
		Host.drain();
		assertEquals(3, list.state);
		list.sendBan();
		// The ban takes the player out of the room, which the client reports as onReset with the
		// list cleared.
		assertEquals("onReset", Host.pump(rec, "onReset"));
		assertNull(s.playerList);
		list.sendSetProperty("red", 1); // the room is gone
		assertEquals("onResult(1)", Host.pump(rec, "onResult"));
	}

	@Test
	public void job8LogoutClearsSessionAndStopsPolling() throws Exception {
		Host.Recorder rec = new Host.Recorder();
		Session s = player("leaver", rec);
		s.queueGameRequestBasic(1, 0, "room-8");
		Host.pump(rec, "onAction");
		// Logging out is reported as onError(0) and clears both the list and the session data.
		s.queueRequest();
		assertEquals("onError(0)", Host.pump(rec, "onError"));
		assertNull(s.playerList);
		assertNull(s.sessionData);
		// A poll that is due right away must queue nothing once the session is gone.
		ClientCore.nextPollAt = 0;
		ClientCore.checkTimeouts();
		assertEquals(0, ClientCore.queue.size());
	}

	@Test
	public void playerLeavingMovesToSpareRowInState1AndStaysInOtherStates() throws Exception {
		Host.Recorder rec = new Host.Recorder();
		PlayerList list = list(rec);
		// In state 1 a leaver drops out of the active count and the ring, so findActorNr(1) skips
		// 2 and gives 3.
		ClientCore.handleResponse(answer((byte) 22, new Object[] { 30, events(event(2, 2)) }));
		assertEquals(2, list.countActive());
		assertEquals("b", list.getNameById(2)); // kept in the spare row
		assertEquals(3, list.findActorNr(1));
		ClientCore.handleResponse(answer((byte) 22, new Object[] { 30, events(event(2, 3)) }));
		assertNull(list.getNameById(2)); // the spare row holds the last to leave
		assertEquals("c", list.getNameById(3));

		// Event 4 switches the room to state 2, where a leaver keeps its row; with nobody active,
		// firstActorNr gives -1.
		Vector playing = events(event(4, 0));
		playing.addElement(event(2, 1));
		ClientCore.handleResponse(answer((byte) 22, new Object[] { 30, playing }));
		assertEquals("onEvent(2) state 2 active 0", rec.calls.lastElement());
		assertEquals("a", list.getNameById(1));
		assertEquals(-1, list.firstActorNr());
	}

	@Test
	public void pollSettingsEventKeepsSettingsGivenAsNegative() throws Exception {
		list(new Host.Recorder());
		ClientCore.pollInterval = 4000;
		Hashtable e = event(53, 0);
		// PollFreq -1 keeps 4000, PollIdle 5 is taken, PollMult -1 leaves the earlier 3.
		e.put("PollFreq", new Integer(-1));
		e.put("PollIdle", new Integer(5));
		e.put("PollMult", new Integer(-1));
		ClientCore.handleResponse(answer((byte) 22, new Object[] { 30, events(e) }));
		assertEquals(4000, ClientCore.pollInterval);
		assertEquals(5, ClientCore.pollIdle);
		assertEquals(3, ClientCore.pollMultiplier);
	}

	@Test
	public void idlePollsBackOffUpToMultiplierAndEventsReset() throws Exception {
		session(new Host.Recorder());
		ClientCore.slowMode = false;
		ClientCore.currentTimeout = 1000;
		ClientCore.pollIdle = 2;
		ClientCore.pollMultiplier = 3;
		ClientCore.pollFactor = 1;
		ClientCore.idleCount = 0;
		// Each empty answer counts as idle; with pollIdle 2 and multiplier 3 the expected factor
		// after answers 1 to 5 is 1, 2, 2, 3, 3, that is 1 + count / 2 capped at 3.
		int[] factors = { 1, 2, 2, 3, 3 };
		for (int i = 0; i < factors.length; i++) {
			ClientCore.handleResponse(answer((byte) 22, new Object[] { 30, new Vector() }));
			assertEquals(factors[i], ClientCore.pollFactor);
		}
		long before = System.currentTimeMillis();
		ClientCore.handleResponse(answer((byte) 22, new Object[] { 30, events(event(99, 0)) }));
		// 1000 ms timeout × old factor 3 puts the next poll at least 3000 ms ahead, while the
		// factor itself drops to 1.
		assertTrue(ClientCore.nextPollAt >= before + 3000); // this answer still waits the old factor
		assertEquals(1, ClientCore.pollFactor);
	}

	@Test
	public void fullListAnswerToOpcode42IsQueuedAgain() throws Exception {
		Host.Recorder rec = new Host.Recorder();
		session(rec);
		Vector full = new Vector();
		for (int i = 0; i < 15; i++)
			full.addElement(event(99, i));
		// The test expects 15 events to count as a full batch, so the request is queued again with
		// a new invocation id and onFull is not called.
		Request r = answer((byte) 42, new Object[] { 30, full });
		short id = r.invocationId;
		// Put in the queue as if it were in flight, since the test expects handleResponse to leave
		// or remove it there.
		ClientCore.queue.addElement(r);
		ClientCore.handleResponse(r);
		assertEquals(1, ClientCore.queue.size());
		assertTrue(ClientCore.queue.elementAt(0) == r && r.invocationId != id);
		assertFalse(rec.calls.contains("onFull"));

		// 14 events are fewer than a full batch, so the request leaves the queue and onFull fires.
		Vector short14 = new Vector();
		for (int i = 0; i < 14; i++)
			short14.addElement(event(99, i));
		r.responseData.put(ClientCore.listKey, short14);
		ClientCore.handleResponse(r);
		assertEquals(0, ClientCore.queue.size());
		assertTrue(rec.calls.contains("onFull"));
	}
}
