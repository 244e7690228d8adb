/*
 * Checks the byte layout of Request.send() against a JDK HttpServer in the test. The handler
 * captures the request body and replies with one entry for every type tag the reader knows, plus
 * an empty vector. The test then compares the header bytes, decodes the three parameters and reads
 * each answer entry back through Request.get.
 */
package de.telbelix.neutron.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The wire format: Request.send() against a small HTTP server. */
public class RequestTest {

	@Test
	public void sendWritesParametersAndReadsEachTagOfTheAnswer() throws Exception {
		Host.midlet();
		final DataInputStream[] sent = new DataInputStream[1];
		// A single read of up to 4096 bytes holds the whole body here.
		HttpServer server = Host.serve(0, exchange -> {
			byte[] in = new byte[4096];
			int n = exchange.getRequestBody().read(in);
			sent[0] = new DataInputStream(new java.io.ByteArrayInputStream(in, 0, n));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(false);
			// 12 entries, keys 0 to 11; key 0 with tag 'i' carries the return code 17 that send()
			// returns.
			out.writeShort(12);
			out.writeByte(0); out.writeByte('i'); out.writeInt(17);
			out.writeByte(1); out.writeByte('s'); out.writeUTF("text");
			// 'a' is a short count followed by that many UTF strings.
			out.writeByte(2); out.writeByte('a'); out.writeShort(2); out.writeUTF("x"); out.writeUTF("y");
			out.writeByte(3); out.writeByte('o'); out.writeBoolean(true);
			out.writeByte(4); out.writeByte('b'); out.writeByte(-7);
			out.writeByte(5); out.writeByte('k'); out.writeShort(300);
			out.writeByte(6); out.writeByte('l'); out.writeLong(1L << 40);
			out.writeByte(7); out.writeByte('x'); out.writeInt(2); out.write(new byte[] { 8, 9 });
			// 'h' is a short count, then each key and value with its own tag.
			out.writeByte(8); out.writeByte('h'); out.writeShort(1); out.writeByte('s'); out.writeUTF("Code"); out.writeByte('b'); out.writeByte(5);
			// 'v' is a short count, one tag for all elements, then the untagged values, as
			// GameServer.write sends them.
			out.writeByte(9); out.writeByte('v'); out.writeShort(2); out.writeByte('i'); out.writeInt(1); out.writeInt(2);
			// 'n' is an int count followed by that many ints.
			out.writeByte(10); out.writeByte('n'); out.writeInt(2); out.writeInt(4); out.writeInt(5);
			// An empty vector has no tag byte after its count of 0.
			out.writeByte(11); out.writeByte('v'); out.writeShort(0);
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		try {
			// 258 = 0x0102, which shows up as the bytes 1, 2 just before the 4 in the header.
			ClientCore.peerCounter = 258;
			// The byte array {1, 2} goes out as parameter key 3 with tag 'x': length 2, then the
			// short 0x0102.
			Request r = new Request("http://127.0.0.1:" + server.getAddress().getPort() + "/", new byte[] { 1, 2 }, (byte) 65);
			r.setParameter(ClientCore.optionsKey, "tag");
			r.setParameter(ClientCore.countKey, new Integer(2));

			assertEquals(17, r.send());
			assertEquals(17, r.returnCode);

			DataInputStream in = sent[0];
			byte[] header = new byte[18];
			in.readFully(header);
			assertArrayEquals(new byte[] { 0x45, 0x47, 0x4E, 1, 3, 1, 3, 0, 0, 6, 1, 2, 4,
				(byte) (r.invocationId >> 8), (byte) r.invocationId, (byte) 0xFF, 65, 0 }, header);
			// The 0 at the end of the header and this 3 form the big-endian parameter count 3,
			// which GameServer reads with readShort.
			assertEquals(3, in.readByte());
			Hashtable params = new Hashtable();
			for (int i = 0; i < 3; i++) {
				int key = in.readByte();
				int tag = in.readByte();
				// Only 's' and 'i' values are decoded; any other tag is stored as its tag code,
				// and the 'x' body is read just below.
				params.put(new Integer(key), tag == 's' ? (Object) in.readUTF() : tag == 'i' ? (Object) new Integer(in.readInt()) : new Integer(tag));
				if (tag == 'x') {
					assertEquals(2, in.readInt());
					assertEquals(0x0102, in.readShort());
				}
			}
			// optionsKey went out as key 8 and countKey as key 5, the keys GameServer.join takes
			// the room tag and seats from.
			assertEquals("tag", params.get(new Integer(8)));
			assertEquals(new Integer(2), params.get(new Integer(5)));
			assertEquals(new Integer('x'), params.get(new Integer(3)));

			assertEquals("text", r.get(new Byte((byte) 1)));
			assertArrayEquals(new String[] { "x", "y" }, (String[]) r.get(new Byte((byte) 2)));
			assertEquals(Boolean.TRUE, r.get(new Byte((byte) 3)));
			assertEquals(new Byte((byte) -7), r.get(new Byte((byte) 4)));
			assertEquals(new Short((short) 300), r.get(new Byte((byte) 5)));
			assertEquals(new Long(1L << 40), r.get(new Byte((byte) 6)));
			assertArrayEquals(new byte[] { 8, 9 }, (byte[]) r.get(new Byte((byte) 7)));
			assertEquals(new Byte((byte) 5), ((Hashtable) r.get(new Byte((byte) 8))).get("Code"));
			Vector v = (Vector) r.get(new Byte((byte) 9));
			assertEquals(new Integer(2), v.elementAt(1));
			assertArrayEquals(new int[] { 4, 5 }, (int[]) r.get(new Byte((byte) 10)));
			assertEquals(0, ((Vector) r.get(new Byte((byte) 11))).size());
		} finally {
			server.stop(0);
		}
	}
}
