// A plain stand-in for the game server (not the real one): it lets the Neutron client library run
// on this machine. Users, sessions and rooms are kept in memory; requests and answers use the
// library's wire format (see Request). One log line per request: opcode, user, return code.
// Start: java stubs/GameServer.java 8080
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

public class GameServer {
	static final int REFUSED = 1; // the return code of every refusal
	static final int POLL_FREQ = 1000, POLL_IDLE = 2, POLL_MULT = 3; // sent in event 53

	static class Player {
		String user, userId, data;
		Room room;
		int actor;
		Vector<Hashtable<String, Object>> events = new Vector<>();
	}

	static class Room {
		String name;
		int seats, version, lastActor;
		byte state = 1;
		List<Player> players = new ArrayList<>();
		Map<Object, Object> properties = new HashMap<>();
	}

	static Map<String, String[]> users = new HashMap<>(); // name -> password, user id
	static Map<String, Player> sessions = new HashMap<>();
	static Map<String, Room> rooms = new HashMap<>();
	static int clients, logins;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			byte[] answer;
			synchronized (GameServer.class) {
				answer = answer(new DataInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())));
			}
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.out.println("game server stand-in on port " + port);
	}

	static byte[] answer(DataInputStream in) throws IOException {
		in.skipBytes(16); // header, peer counter, 4, invocation id, FF
		int op = in.readByte();
		Map<Integer, Object> p = new HashMap<>();
		for (int n = in.readShort(); n > 0; n--) {
			int key = in.readByte();
			p.put(key, read(in, in.readByte()));
		}
		Map<Integer, Object> out = new LinkedHashMap<>();
		Player me = p.get(3) == null ? null : sessions.get(new String((byte[]) p.get(3)));
		String user = p.containsKey(44) ? (String) p.get(44) : me == null ? "?" : me.user;
		int code = handle(op, p, me, out);
		System.out.println("op " + op + " user " + user + " code " + code
			+ (op == 47 || op == 62 ? " client '" + p.get(17) + "'" : ""));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeBoolean(false);
		o.writeShort(out.size() + 1);
		o.writeByte(0);
		write(o, code, true);
		for (Map.Entry<Integer, Object> e : out.entrySet()) {
			o.writeByte(e.getKey());
			write(o, e.getValue(), true);
		}
		return bytes.toByteArray();
	}

	static int handle(int op, Map<Integer, Object> p, Player me, Map<Integer, Object> out) {
		if (op == 62 || op == 47) {
			String user = (String) p.get(44), password = (String) p.get(45);
			if (op == 62 && users.containsKey(user) || op == 47 && (!users.containsKey(user) || !users.get(user)[0].equals(password)))
				return REFUSED;
			if (op == 62)
				users.put(user, new String[] { password, String.valueOf(users.size() + 1) });
			me = new Player();
			me.user = user;
			me.userId = users.get(user)[1];
			me.data = user + "@" + (++logins);
			sessions.put(me.data, me);
			String client = (String) p.get(17);
			out.put(17, client == null || client.length() == 0 ? "client-" + (++clients) : client);
			out.put(3, me.data.getBytes());
			out.put(2, user);
			out.put(56, (byte) 0);
			return 0;
		}
		if (me == null)
			return REFUSED;
		if (op == 22) {
			out.put(30, new Vector<>(me.events));
			me.events.clear();
			return 0;
		}
		if (op == 20) {
			leave(me);
			sessions.remove(me.data);
			return 0;
		}
		if (op == 65)
			return join(me, (String) p.get(8), (Integer) p.get(5), out);
		Room room = rooms.get(p.get(4));
		if (room == null || me.room != room)
			return REFUSED;
		switch (op) {
		case 30:
			room.state = 2;
			tell(room, me, event(4, me.actor));
			return 0;
		case 27:
			room.state = 3;
			tell(room, me, event(3, me.actor));
			return 0;
		case 31:
			leave(me);
			return 0;
		case 28:
			room.properties.put(p.get(9), p.get(42));
			room.version++;
			return 0;
		default:
			return REFUSED;
		}
	}

	static int join(Player me, String tag, int seats, Map<Integer, Object> out) {
		Room room = rooms.get(tag);
		if (room == null) {
			room = new Room();
			room.name = tag;
			room.seats = seats;
			rooms.put(tag, room);
		}
		if (me.room != room) {
			if (room.players.size() >= room.seats)
				return REFUSED;
			me.room = room;
			me.actor = ++room.lastActor;
			Hashtable<String, Object> joined = event(5, me.actor);
			joined.put("Username", me.user);
			joined.put("Status", "1");
			joined.put("Skill", "0");
			joined.put("UserID", me.userId);
			joined.put("Lobby", room.name);
			tell(room, me, joined);
			room.players.add(me);
			room.version++;
		}
		out.put(53, (short) me.actor);
		if (room.players.size() < room.seats) {
			out.put(56, (byte) 1);
			return 0;
		}
		out.put(56, (byte) 0);
		out.put(4, room.name);
		out.put(5, room.players.size());
		out.put(6, room.seats);
		out.put(58, room.state);
		String[] list = new String[6 * room.players.size()];
		for (int i = 0; i < room.players.size(); i++) {
			Player pl = room.players.get(i);
			String[] row = { String.valueOf(pl.actor), pl.user, "1", "0", pl.userId, room.name };
			System.arraycopy(row, 0, list, 6 * i, 6);
		}
		out.put(11, list);
		out.put(9, room.version);
		Hashtable<String, Object> settings = event(53, -1);
		settings.put("PollFreq", POLL_FREQ);
		settings.put("PollIdle", POLL_IDLE);
		settings.put("PollMult", POLL_MULT);
		me.events.add(settings);
		return 0;
	}

	static void leave(Player me) {
		Room room = me.room;
		if (room == null)
			return;
		room.players.remove(me);
		me.room = null;
		tell(room, me, event(2, me.actor));
		room.version++;
		if (room.players.isEmpty())
			rooms.remove(room.name);
	}

	/** Queues the event for every other player in the room. */
	static void tell(Room room, Player me, Hashtable<String, Object> event) {
		for (Player other : room.players)
			if (other != me)
				other.events.add(new Hashtable<>(event));
	}

	static Hashtable<String, Object> event(int code, int actor) {
		Hashtable<String, Object> event = new Hashtable<>();
		event.put("Code", (byte) code);
		if (actor >= 0)
			event.put("ActorNr", actor);
		return event;
	}

	static Object read(DataInputStream in, int tag) throws IOException {
		int n;
		switch (tag) {
		case 's':
			return in.readUTF();
		case 'a':
			String[] strings = new String[in.readShort()];
			for (int i = 0; i < strings.length; i++)
				strings[i] = in.readUTF();
			return strings;
		case 'o':
			return in.readBoolean();
		case 'b':
			return in.readByte();
		case 'k':
			return in.readShort();
		case 'i':
			return in.readInt();
		case 'l':
			return in.readLong();
		case 'x':
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return bytes;
		case 'h':
			Hashtable<Object, Object> table = new Hashtable<>();
			for (n = in.readShort(); n > 0; n--)
				table.put(read(in, in.readByte()), read(in, in.readByte()));
			return table;
		case 'v':
			Vector<Object> vector = new Vector<>();
			n = in.readShort();
			int type = n > 0 ? in.readByte() : 0;
			for (; n > 0; n--)
				vector.add(read(in, type));
			return vector;
		case 'n':
			int[] ints = new int[in.readInt()];
			for (int i = 0; i < ints.length; i++)
				ints[i] = in.readInt();
			return ints;
		default:
			throw new IOException("unknown tag " + (char) tag);
		}
	}

	static void write(DataOutputStream o, Object v, boolean tagged) throws IOException {
		if (v instanceof String) {
			if (tagged) o.writeByte('s');
			o.writeUTF((String) v);
		} else if (v instanceof String[]) {
			if (tagged) o.writeByte('a');
			o.writeShort(((String[]) v).length);
			for (String s : (String[]) v)
				o.writeUTF(s);
		} else if (v instanceof Byte) {
			if (tagged) o.writeByte('b');
			o.writeByte((Byte) v);
		} else if (v instanceof Short) {
			if (tagged) o.writeByte('k');
			o.writeShort((Short) v);
		} else if (v instanceof Integer) {
			if (tagged) o.writeByte('i');
			o.writeInt((Integer) v);
		} else if (v instanceof byte[]) {
			if (tagged) o.writeByte('x');
			o.writeInt(((byte[]) v).length);
			o.write((byte[]) v);
		} else if (v instanceof Hashtable) {
			if (tagged) o.writeByte('h');
			o.writeShort(((Hashtable<?, ?>) v).size());
			for (Map.Entry<?, ?> e : ((Hashtable<?, ?>) v).entrySet()) {
				write(o, e.getKey(), true);
				write(o, e.getValue(), true);
			}
		} else if (v instanceof Vector) {
			if (tagged) o.writeByte('v');
			o.writeShort(((Vector<?>) v).size());
			boolean first = true;
			for (Object element : (Vector<?>) v) {
				write(o, element, first); // the tag once, then the untagged values
				first = false;
			}
		} else {
			throw new IOException("cannot write " + v.getClass());
		}
	}
}
