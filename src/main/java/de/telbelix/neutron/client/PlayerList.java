/*
 * Holds one room's roster as a table of six-column String rows, filled from a response and updated
 * by events that ClientCore.dispatchNext passes in. Column 0 is the actor number, 1 the name and 2
 * the state. A player who leaves is marked and moved into the spare slot at index playerCount.
 * Loops bounded by playerCount then skip that row, while getColumn, which scans the whole table,
 * still finds it. Room commands are queued onto ClientCore.queue.
 */
package de.telbelix.neutron.client;

import java.util.Hashtable;

public final class PlayerList {
	/**
	 * ClientCore queues a request again when its returned list has at least this many entries.
	 */
	static final Integer defaultMax = new Integer(15);
	/**
	 * Is 1 unless the response carries a reasonKey byte; events 3 and 4 set it to 3 and 2, and
	 * event 2 removes a row only while it is 1.
	 */
	public byte state = 1;

	private String name;
	private Session session;
	/**
	 * Slots 0 to playerCount-1 are active and may be null; the slot at index playerCount holds the
	 * latest removed player.
	 */
	String[][] table;
	/**
	 * Scratch reference shared by the loops; it holds the last row examined.
	 */
	String[] row;
	public int maxPlayers;
	public int playerCount;
	public int version;

	// --- setup --------------------------------------------------------------
	protected PlayerList(Request response, Session session) {
		name = (String) response.get(ClientCore.roomNameKey);
		this.session = session;

		response.get(ClientCore.optionsKey);
		
		if (response.get(ClientCore.controlKey) != null)
			((Byte) response.get(ClientCore.controlKey)).byteValue();


		if (response.get(ClientCore.reasonKey) != null)
			state = ((Byte) response.get(ClientCore.reasonKey)).byteValue();

		// playerCount is clamped to 0..players.length/6. Example: 18 strings give size 3, so a
		// reported count of 5 or -1 becomes 3.
		playerCount = ((Integer) response.get(ClientCore.countKey)).intValue();
		maxPlayers = ((Integer) response.get(ClientCore.limitKey)).intValue();

		String[] players = (String[]) response.get(ClientCore.playersKey);

		int size = players.length / 6;
		if (playerCount < 0 || playerCount > size)
			playerCount = size;
		table = new String[playerCount + 1][]; // one spare row, used by markLeft
		// Example: count 2 with 18 strings gives a 3-row table, and the third row lands in the
		// spare slot; rows beyond table length are dropped.
		if (size > table.length)
			size = table.length;
		for (int i = 0; i < size; i++) {
			table[i] = new String[6];
			System.arraycopy(players, i * 6, table[i], 0, 6);
		}
		
		version = ((Integer) response.get(ClientCore.indexKey)).intValue();

		ClientCore.currentTimeout = ClientCore.pollInterval;
	}

	// --- wherabout ----------------------------------------------------------
	public final String getName() {
		return name;
	}

	public final String getNameById(int id) {
		return getColumn(id, 1);
	}

	/**
	 * Rows at state 3 are set by event 2 when the list state is not 1.
	 */
	public final int countActive() {
		String strState = String.valueOf(3);
		int count = 0;
		for (int i = 0; i < playerCount; i++) {
			row = table[i];
			if (row == null)
				continue;
			if (!strState.equals(row[2]))
				count++;
		}
		return count;
	}

	/**
	 * Example: state-1 actors 2, 5 and 8 with afterId 5 give 8; afterId 8 finds none above and
	 * wraps to 2.
	 */
	public final int findActorNr(int afterId) {
		int next = findNextId(afterId, 1);
		if (next == -1)
			next = findNextId(0, 1); // no more IDs greater
										// than 'afterId',
										// continue from zero
		return next;
	}

	public final int firstActorNr() {
		return findNextId(0, 1);
	}

	// --- wherabout (private) ------------------------------------------------
	private int findNextId(int afterId, int state) {
		int next = 999;
		String strState = state == -1 ? null : String.valueOf(state);

		for (int i = 0; i < playerCount; i++) {
			row = table[i];
			if (row != null
					&& (strState == null || row[2].equals(strState))) {
				int current = Integer.parseInt(row[0]);
				if (current > afterId && current < next)
					next = current;
			}
		}
		if (next == 999)
			next = -1;

		return next; // -1: no next index
	}

	/**
	 * Also scans the spare slot, so the latest leaver is still found by id; an index outside 0..5
	 * returns null.
	 */
	private String getColumn(int id, int index) {
		if (index > 5 || index < 0)
			return null;

		String strId = String.valueOf(id);
		for (int i = 0; i < table.length; i++) {
			row = table[i];
			if (row != null)
				if (!strId.equals(row[0]))
					continue;
				else
					return row[index];
		}
		return null;
	}

	private int findRow(String target, int index) {
		for (int i = 0; i < playerCount; i++) {
			row = table[i];
			if (row != null)
				if (!target.equals(row[index]))
					continue;
				else
					return i;
		}
		return -1;
	}

	// --- mutators (private) -------------------------------------------------
	private void addRow(String[] newRow) {
		int i = 0;
		while (i < playerCount && table[i] != null) // find the first free active row
			i++;
		// When no active row is free, the table grows by one row, the spare row moves down and
		// playerCount counts the new row.
		if (i == playerCount) {
			String[][] larger = new String[table.length + 1][];
			System.arraycopy(table, 0, larger, 0, table.length);
			larger[table.length] = table[i];
			table = larger;
			playerCount++;
		}
		table[i] = new String[6];
		System.arraycopy(newRow, 0, table[i], 0, 6);
		
		System.out.println("playerAdd done");
	}

	/**
	 * The spare slot is overwritten, so only the latest leaver is kept. The freed active slot is
	 * reused by addRow, and an unknown id changes nothing.
	 */
	private void markLeft(Integer id) {
		int i = findRow(id.toString(), 0);

		if (i != -1) {
			table[i][2] = String.valueOf(3);
			table[playerCount] = table[i];
			table[i] = null;
		}
	}

	private void setState(Integer id, int nstate) {
		int i = findRow(id.toString(), 0);
		if (i != -1) {
			table[i][2] = String.valueOf(nstate);
		}
	}
	
	// Applies a received event to the player table and the polling settings
	final void handleEvent(int code, Hashtable m) {
		// Codes 0 to 2 and 5 need an Integer "ActorNr" in the event.
		Integer id = (Integer) m.get("ActorNr");
		switch (code) {
		case 0:
			setState(id, 1);
			return;
		case 1:
			setState(id, 2);
			return;
		case 2:
			if (state == 1) // leave => remove it!
				markLeft(id);
			else
				setState(id, 3);
			return;
		case 3:
			state = 3;
			return;
		case 4:
			state = 2;
			return;
		case 5:
			String status = (String) m.get("Status");
			// Status defaults to "1"; Skill must be present, since it is converted with toString.
			if (status == null) status = String.valueOf(1);
			String[] uinfo = { 
					id.toString(), // ActorNr
					(String) m.get("Username"), 									// Username
					status, 														// Status
					m.get("Skill").toString(),			 							// Skill 
				   (String) m.get("UserID"), 										// UserID
				   (String) m.get("Lobby") 											// Lobby
			};
			addRow(uinfo);
			return;
		case 53:
			int temp;
			// Negative values leave a setting unchanged; all three entries must be present as
			// Integers.
			if ((temp = ((Integer) m.get("PollFreq")).intValue()) >= 0) ClientCore.pollInterval = temp;
			if ((temp = ((Integer) m.get("PollIdle")).intValue()) >= 0) ClientCore.pollIdle = temp;
			if ((temp = ((Integer) m.get("PollMult")).intValue()) >= 0) ClientCore.pollMultiplier = temp;
			break;
		default:
			break;
		}
	}

	// --- commands -----------------------------------------------------------
	/**
	 * Queues a kick request for the backed room.
	 */
	public final void sendKick() {
		// The session's URL and data are taken at call time; the command is only appended, and
		// checkTimeouts sends it later.
		Request r = new Request(session.url, session.sessionData, (byte) 30);
		r.setParameter(ClientCore.roomNameKey, name);
		ClientCore.queue.addElement(r);
	}

	/**
	 * Queues a mute request for the backed room.
	 */
	public final void sendMute() {
		Request r = new Request(session.url, session.sessionData, (byte) 27);
		r.setParameter(ClientCore.roomNameKey, name);
		ClientCore.queue.addElement(r);
	}

	/**
	 * Queues a ban request for the backed room.
	 */
	public final void sendBan() {
		Request r = new Request(session.url, session.sessionData, (byte) 31);
		r.setParameter(ClientCore.roomNameKey, name);
		ClientCore.queue.addElement(r);
	}

	public final void sendSetProperty(Object prop, int propID) {
		Request r = new Request(session.url, session.sessionData, (byte) 28);

		// Item descriptor
		r.setParameter(ClientCore.roomNameKey, name);
		// The property id goes under indexKey and its value under objectKey, next to the room
		// name.
		r.setParameter(ClientCore.indexKey, new Integer(propID));
		r.setParameter(ClientCore.objectKey, prop);
		ClientCore.queue.addElement(r);
	}
}
