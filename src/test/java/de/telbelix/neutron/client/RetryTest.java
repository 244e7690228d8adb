/*
 * Exercises resending and failure handling with a JDK HttpServer that records the invocation id of
 * every request and answers the n-th one with the n-th configured HTTP status and return code. The
 * tests call ClientCore.checkTimeouts themselves and move ClientCore.startedAt back so that a sent
 * request looks overdue.
 */
package de.telbelix.neutron.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Retry and failure, through checkTimeouts() and the worker thread against a server in the test. */
public class RetryTest {
	Vector ids = new Vector(); // the invocation id of each request the server got

	@Before
	public void reset() {
		Session.clearPending(true);
		ClientCore.connecting = false;
	}

	/** A server that answers the n-th request with the n-th status and return code (the last ones again). */
	HttpServer serve(int port, final int[] statuses, final int[] codes) throws Exception {
		return Host.serve(port, exchange -> {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			// The invocation id follows the first 13 bytes, the same place RequestTest finds it.
			in.readFully(new byte[13]);
			ids.addElement(new Short(in.readShort()));
			// Reads the rest of the body before answering.
			while (in.read() != -1)
				;
			// Past the end of a table the last entry repeats: with codes {129, 0} the answers are
			// 129, then 0, 0 and so on.
			int status = statuses[Math.min(ids.size(), statuses.length) - 1];
			byte[] answer = Host.answer(codes[Math.min(ids.size(), codes.length) - 1]);
			// Length -1 tells HttpExchange there is no body, so only a 200 carries an answer.
			exchange.sendResponseHeaders(status, status == 200 ? answer.length : -1);
			if (status == 200)
				exchange.getResponseBody().write(answer);
			exchange.close();
		});
	}

	Session session(Host.Recorder rec, int port) throws Exception {
		Session s = new Session(Host.midlet(), "test", "", rec);
		s.setRouterUrl("http://127.0.0.1:" + port + "/");
		return s;
	}

	@Test
	public void noAnswerResendsTwiceThenFailsUntilClearPending() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Host.Recorder rec = new Host.Recorder();
		// The port was freed just above, so the connection is refused.
		session(rec, port).queueRequest();
		ClientCore.checkTimeouts(); // nothing listens: no answer
		for (int i = 0; i < 3; i++) {
			Thread.sleep(100);
			// Moving startedAt back 20001 ms makes each check treat the request as overdue; the
			// three rounds report onStatus 0, 0, then 202.
			ClientCore.startedAt -= 20001;
			ClientCore.checkTimeouts();
		}
		assertEquals("[onStatus(0), onStatus(0), onStatus(202)]", rec.toString());

		HttpServer server = serve(port, new int[] { 200 }, new int[] { 0 });
		try {
			for (int i = 0; i < 10; i++) {
				ClientCore.checkTimeouts();
				Thread.sleep(10);
			}
			assertEquals(0, ids.size()); // nothing is sent after the failure
			// Clears the failure and lets the same queued request go out; the server now answers
			// code 0, which is reported as onError(0).
			Session.clearPending(false);
			assertEquals("onError(0)", Host.pump(rec, "onError"));
			assertEquals(1, ids.size());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unavailableServerIsReported() throws Exception {
		HttpServer server = serve(0, new int[] { 503 }, new int[] { 0 });
		try {
			Host.Recorder rec = new Host.Recorder();
			session(rec, server.getAddress().getPort()).queueRequest();
			assertEquals("onStatus(503)", Host.pump(rec, "onStatus"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void returnCode129SendsTheRequestAgainWithNewId() throws Exception {
		HttpServer server = serve(0, new int[] { 200 }, new int[] { 129, 0 });
		try {
			Host.Recorder rec = new Host.Recorder();
			session(rec, server.getAddress().getPort()).queueRequest();
			// The first answer's 129 makes the client send again under a new id; the listener
			// hears only the final onError(0).
			assertEquals("onError(0)", Host.pump(rec, "onError"));
			assertEquals("[onError(0)]", rec.toString());
			assertEquals(2, ids.size());
			assertTrue(!ids.elementAt(0).equals(ids.elementAt(1)));
		} finally {
			server.stop(0);
		}
	}
}
