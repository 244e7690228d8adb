/*
 * Drives a single request pipeline over shared static state. Callers append Request objects to
 * queue, and repeated checkTimeouts calls hand the head of queue to an OperationThread. That
 * thread calls handleResponse, which updates the Session, notifies the ClientListener by operation
 * code, then removes the head and clears connecting so the next request can go. When the queue is
 * empty, pendingRequest is re-queued as a poll once nextPollAt has passed. Events carried by
 * responses are buffered in pendingList and passed one at a time to the player list and the
 * listener, and one string can be kept in the device record store.
 */
package de.telbelix.neutron.client;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Client Core class: sends queued requests, polls for events and passes
 * responses and events to the ClientListener.
 */
public final class ClientCore {


	/**
	 * Keys under which values are set on and read from a Request's parameters here and in
	 * PlayerList; changing a byte value changes which entry every reader and writer uses.
	 */
	final static Byte returnCodeKey = new Byte((byte)0);
	
	final static Byte userNameKey = new Byte((byte)2);
	final static Byte dataKey = new Byte((byte)3);
	final static Byte roomNameKey = new Byte((byte)4);
	final static Byte countKey = new Byte((byte)5);
	final static Byte limitKey = new Byte((byte)6);

	final static Byte optionsKey = new Byte((byte)8);
	final static Byte indexKey = new Byte((byte)9);
	final static Byte tagKey = new Byte((byte)10);
	final static Byte playersKey = new Byte((byte)11);
	final static Byte tokenKey = new Byte((byte)13);
	final static Byte serialKey = new Byte((byte)16);
	final static Byte clientIdKey = new Byte((byte)17);

	final static Byte settingsKey = new Byte((byte)24);
	final static Byte enabledKey = new Byte((byte)26);

	final static Byte listKey = new Byte((byte)30);
	
	final static Byte infoKey = new Byte((byte)33);

	final static Byte valueKey = new Byte((byte)35);

	final static Byte sessionNameKey = new Byte((byte)38);
	
	final static Byte resultKey = new Byte((byte)41);
	final static Byte objectKey = new Byte((byte)42);

	final static Byte loginUserKey = new Byte((byte)44);
	final static Byte passwordKey = new Byte((byte)45);
	final static Byte stateKey = new Byte((byte)46);
	
	final static Byte serviceTokenKey = new Byte((byte)48);

	final static Byte shortKey = new Byte((byte)53);
	final static Byte sourceKey = new Byte((byte)54);
	final static Byte targetKey = new Byte((byte)55);
	final static Byte flagsKey = new Byte((byte)56);
	final static Byte actorKey = new Byte((byte)57);
	final static Byte reasonKey = new Byte((byte)58);
	final static Byte routeKey = new Byte((byte)61);
	final static Byte paramsKey = new Byte((byte)63);
	final static Byte userDataKey = new Byte((byte)66);
	final static Byte gameDataKey = new Byte((byte)71);
	final static Byte lobbyKey = new Byte((byte)73);
	final static Byte userIdKey = new Byte((byte)74);
	final static Byte controlKey = new Byte((byte)75);
	final static Byte platformKey = new Byte((byte)79);
	final static Byte libraryVersionKey = new Byte((byte)81);
	final static Byte clientVersionKey = new Byte((byte)82);
	final static Byte appDataKey = new Byte((byte)83);
	final static Byte serviceUrlKey = new Byte((byte)84);

	/**
	 * Only passed to each new OperationThread; all other state is static, so it is shared by every
	 * caller in the process.
	 */
	protected static ClientCore instance = new ClientCore();
	/**
	 * Requests waiting to be sent, oldest first; the head stays at index 0 while it is in flight
	 * and is removed only by handleResponse, so a retry resends the same object.
	 */
	static Vector queue = new Vector();
	static OperationThread thread = null;
	static Session session = null;
	static ClientListener listener; 

	/**
	 * Current retry count of the sent request. Once it reaches 3, onStatus()
	 * is called with a timeout code.
	 */
	public static int retryCount;
	/**
	 * Source of invocation ids: it is post-incremented when a poll or a re-queued request is added
	 * and pre-incremented when a request is resent after return code 129; as a short it wraps from
	 * 32767 to -32768.
	 */
	static short requestCounter;
	public static long elapsed;
	public static short peerCounter;

	public static boolean enabled = true;
	/**
	 * Time the current request was sent
	 */
	public static long startedAt;
	static boolean connecting; // true while a request is being sent
	/**
	 * Once true, checkTimeouts returns at its first line, so neither queued requests nor polls are
	 * sent any more.
	 */
	static boolean failed; // set once a request failed 3 times
	
	/**
	 * Delays in milliseconds. After each response the next poll is due currentTimeout*pollFactor
	 * later, or pollInterval later in slowMode. PlayerList sets currentTimeout to pollInterval,
	 * several response codes restore defaultTimeout, and one sets shortTimeout.
	 */
	public static int defaultTimeout = 30000;
	public static int shortTimeout = 8000;
	public static int pollInterval = 4000;
	/**
	 * With 0, pollFactor is never changed by scheduleBatch; a positive value is how many empty
	 * replies make one step of slow-down, capped at pollMultiplier.
	 */
	public static int pollIdle = 0;
	public static int pollMultiplier = 3;
	public static int currentTimeout = defaultTimeout;
	public static boolean pollingEnabled = true;
	/**
	 * When false, scheduleBatch still buffers events in pendingList but dispatches none of them.
	 */
	static boolean dispatching = true;
	
	static int pollFactor = 1;
	static int idleCount;
	static long nextPollAt;
	static boolean slowMode;
	static Hashtable currentParams;
	static int currentOpCode;
	/**
	 * Reused for every poll: queueRequest refreshes its room, data and id and appends the same
	 * object, and it dereferences it without a check, so it has to be assigned before the first
	 * poll can run.
	 */
	static Request pendingRequest;
	static Vector pendingList = new Vector();
	static Object tmp;
	

	private ClientCore() {
		// instance reference needed for the worker thread
	}
	
	/**
	 * Sends the next queued request or a polling request when it is due, and
	 * retries a request that got no response within 20 seconds.
	 */
	public static void checkTimeouts() {
		// failed is set only after the third timeout below.
		if (ClientCore.failed) return;
		
		if (!connecting) { // more queued messages to send?
			synchronized (ClientCore.queue) {
				if (ClientCore.queue.size() > 0) {
					// Resetting here gives each newly sent head its own count of tries.
					retryCount = 0;
					sendNext();
				}
				else if (pollingEnabled) {
					// poll when the next polling time is reached
					if (ClientCore.nextPollAt < System.currentTimeMillis()) {
						// The poll is only appended here; connecting is still false, so the next
						// checkTimeouts call sends it.
						queueRequest();
					}
				}
			}
		}
		else if (ClientCore.connecting && thread.currentCode == -1) {
			// no response yet: resend after 20 seconds, give up after 3 tries
			elapsed = System.currentTimeMillis() - ClientCore.startedAt;
			// currentCode is still -1 while send() blocks, so this only times out requests with no
			// answer yet. Example: sent at t=0, it is resent after 20 s with retryCount 1 and
			// again 20 s later with 2; the third expiry reaches 3 and reports failure.
			if (elapsed > 20000) {
				retryCount++;
				if (retryCount < 3) {
					// stop() only sets a flag: the old worker skips handleResponse for a late
					// answer, and sendNext starts a fresh thread because stopped is now true.
					if (thread.busy) thread.stop();
					sendNext();
					ClientCore.listener.onStatus(0);
				}
				else {
					ClientCore.connecting = false;
					ClientCore.failed = true;
					if (thread.busy) thread.stop();
					
					// 202 is reported while no session data has been received, 200 otherwise.
					int status;
					if (ClientCore.session.sessionData == null)
						status = 202;
					else
						status = 200;

					ClientCore.listener.onStatus(status);
				}
			}
		}
	}

	/**
	 * Marks a send in progress and hands the queue head to the worker without removing it. Route
	 * data waiting in Session is attached and then cleared, so it goes with one request only. An
	 * idle running worker is reused through setPending and picks the request up within its 50 ms
	 * loop.
	 */
	private static void sendNext() {
		ClientCore.connecting = true;
		ClientCore.startedAt = System.currentTimeMillis();
		Request r = (Request)ClientCore.queue.elementAt(0); 
		if (Session.routeData.length > 0) {
			r.setParameter(ClientCore.routeKey, Session.routeData);
			Session.routeData = new byte[0];
		}
		// a new worker thread is started when none is running
		if (ClientCore.thread == null || ClientCore.thread.stopped) {
			ClientCore.thread = new OperationThread(ClientCore.instance);
		}
		
		thread.setPending(r);
	}

	/**
	 * Does nothing until a response has supplied sessionData, so polling starts only after that.
	 * The room name is the current player list's name, or an empty string outside a room.
	 */
	private static void queueRequest() {
		if (ClientCore.session.sessionData == null)
			return;
		
		pendingRequest.setParameter(ClientCore.roomNameKey, session.playerList == null ? "" : session.playerList.getName());
		pendingRequest.setParameter(ClientCore.dataKey, ClientCore.session.sessionData);
		pendingRequest.parameters.remove(ClientCore.routeKey);//no route during polling
		// Post-increment: this poll takes the current value and the next request gets one higher.
		pendingRequest.invocationId = requestCounter++;
		ClientCore.queue.addElement(pendingRequest);
	}

	/**
	 * Runs after every handled response with that response's event list. It sets the next poll
	 * time, adapts pollFactor, appends the events to pendingList and dispatches them in order.
	 */
	private static void scheduleBatch(Vector eventBatch) {
		
		// Example: currentTimeout 4000 and pollFactor 3 make the next poll due 12000 ms from now;
		// in slowMode the line below replaces this with now plus pollInterval.
		nextPollAt = System.currentTimeMillis() + currentTimeout*pollFactor;
		if (slowMode) nextPollAt = System.currentTimeMillis() + pollInterval;
		
		if (pollIdle > 0 && pollingEnabled) {
			if (eventBatch == null || eventBatch.size() == 0) { // Empty reply to a polling call? 
				idleCount++;
				// Example with pollIdle 2 and pollMultiplier 3: idleCount 1 gives 0+1=1, 2 gives
				// 2, 3 gives 2, 4 gives 3, and 6 gives 4, which the cap turns into 3.
				pollFactor = (idleCount / pollIdle) + 1; //slowly grow pollfactor
			    if (pollFactor > pollMultiplier)
			    	pollFactor = pollMultiplier;
			}
			else { //Data is pending, don't slow down 
				pollFactor = 1;
				idleCount = 0;
			}
		}

		if (eventBatch != null && eventBatch.size() > 0) {
			// An empty pendingList is replaced by the batch Vector itself; otherwise the events
			// are appended in order and the batch is emptied.
			if (ClientCore.pendingList.size() == 0) 
				ClientCore.pendingList = eventBatch; 
			else {// add the result to pendingList queue
				int count = eventBatch.size();
				for (int i = 0; i < count; i++)
					ClientCore.pendingList.addElement(eventBatch.elementAt(i));
				eventBatch.removeAllElements();
			}
		}
		
		// If dispatching is false, or becomes false during a handler, the remaining events stay in
		// pendingList.
		while (dispatching && pendingList.size() > 0) {
			dispatchNext();
		}	
	}

	/**
	 * Reads the head event without removing it and takes its byte code from the "Code" entry,
	 * which must be a Byte. The player list applies the event before the listener sees it, and
	 * only then is the head removed. Returns whether more events remain.
	 */
	private static boolean dispatchNext() {
		if (pendingList.size() == 0) 
			return false;
		else { //process next
			currentParams = (Hashtable) ClientCore.pendingList.elementAt(0);
			currentOpCode = ((Byte) currentParams.get("Code")).byteValue();
			
			// back to the default timeout on these events
			if (slowMode && currentOpCode == 70 || (currentOpCode == 71)) {
				currentTimeout = defaultTimeout;
				slowMode = false;
			}
			
			if (ClientCore.session.playerList != null)
				ClientCore.session.playerList.handleEvent(currentOpCode, currentParams); // let the player list update itself
			
			ClientCore.listener.onEvent(currentOpCode, currentParams);
								
			if (pendingList.size() > 0)	//can be cleared in handler
				pendingList.removeElementAt(0);
			
			if (pendingList.size() > 0) {
				return true;
			}
			else return false;
		}
	}


	/**
	 * Handles the response to a sent Request and calls the matching
	 * ClientListener methods.
	 * 
	 * @param response
	 *            The answered request.
	 */
	protected static void handleResponse(Request response) {
		// Runs on the worker thread after send() returns. Returned data replaces sessionData,
		// which queueRequest then sends with every poll.
		tmp = response.get(ClientCore.dataKey);
		if (tmp != null)
			ClientCore.session.sessionData = (byte[]) tmp;
		tmp = response.get(ClientCore.userNameKey);
		if (tmp != null) {
			// For requestType 6 the name is kept on the response only, and the session's user name
			// is left as it was.
			if (response.requestType != 6)
				ClientCore.session.setUserName((String) tmp);
			response.userName = (String) tmp;
		}
		// The request gets a new id and cleared response data and stays at the head of the queue.
		// With connecting cleared, the next checkTimeouts sends it again; no listener is called
		// and no events are scheduled.
		if (response.returnCode == 129) {
			// resend the request with a new id
			requestCounter++;
			response.invocationId = requestCounter;
			response.responseData.clear();
			response.returnCode = 0;
			ClientCore.connecting = false;
			return;
		}
		if (response.returnCode == HttpConnection.HTTP_UNAVAILABLE) {
			ClientCore.listener.onStatus(HttpConnection.HTTP_UNAVAILABLE);
		}

		// requestType 6 reports onLost in place of the per-operation switch; its events are still
		// scheduled below.
		if (response.requestType == 6)
			ClientCore.listener.onLost();
		else {			
			// Codes not listed call no listener method but still reach scheduleBatch.
			switch (response.operationCode) {
			case 0:
				ClientCore.listener.onInit();
				break;

			case 2:
			case 6:
				response.get(ClientCore.tokenKey);
				ClientCore.listener.onPlayers();
				break;

			case 5:
				response.get(ClientCore.settingsKey);
				ClientCore.listener.onRoomUpdate();
				break;

			case 8:
			case 9:
			case 10:
				response.get(ClientCore.resultKey);
				ClientCore.listener.onRoomState(response.returnCode);
				break;

			case 11:
				if (response.returnCode == 0)
					((Integer)response.get(ClientCore.valueKey)).intValue();
				ClientCore.listener.onCreated();
				break;

			case 12:
			case 21:
			case 28:
			case 29:
			case 51:
			case 52:
				ClientCore.listener.onResult(response.returnCode);
				break;

			case 14:
				response.get(ClientCore.optionsKey);
				// falls through
			case 54:
				ClientCore.listener.onResult(response.returnCode);
				break;

			case 15:
			case 16:
				response.get(ClientCore.infoKey);
				ClientCore.listener.onJoined();
				break;

			case 17:
			case 31:
				// A successful reply leaves the room: the player list is dropped and polls wait
				// defaultTimeout*pollFactor again.
				if (response.returnCode == 0) {
					ClientCore.session.playerList = null;
					currentTimeout = defaultTimeout;
				}
				ClientCore.listener.onReset();
				break;

			case 18:
				// Building the PlayerList also sets currentTimeout to pollInterval.
				if (response.returnCode == 0)
					ClientCore.session.playerList = new PlayerList(response, ClientCore.session);
				response.get(ClientCore.paramsKey);
				ClientCore.listener.onAction(response.returnCode, (byte) 0);
				break;

			case 20:
				// With sessionData cleared, queueRequest stops polling until a later response
				// brings new data.
				ClientCore.session.playerList = null;
				ClientCore.session.sessionData = null;
				ClientCore.listener.onError(response.returnCode);
				break;

			case 22:
				// Only return codes 113 and 108 reach the listener; other codes end the case with
				// no callback.
				if (response.returnCode != 113 && response.returnCode != 108)
					break;
				ClientCore.listener.onResult(response.returnCode);
				break;

			case 27:
				ClientCore.session.playerList.state = 3;
				break;

			case 30:
				if (response.returnCode == 0)
					ClientCore.session.playerList.state = 2;
				break;

			case 33:
				if (Session.getReturnCode(response) != 0)
					ClientCore.listener.onClose();
				break;

			case 34:
			case 48:
				response.get(ClientCore.stateKey);
				ClientCore.listener.onUnsubscribe();
				break;

			case 36:
			case 37:
				if (response.returnCode == 0)
					((Integer)response.get(ClientCore.actorKey)).intValue();
				ClientCore.listener.onFlush();
				break;

			case 38:
				currentTimeout = defaultTimeout;
				if (response.returnCode == 0)
					((Boolean)response.get(ClientCore.enabledKey)).booleanValue();
				ClientCore.listener.onPause();
				break;

			case 41:
				ClientCore.listener.onEnd();
				break;

			case 42:
				tmp = response.get(ClientCore.listKey);
				// A list of at least defaultMax (15) entries appends the same request again with a
				// new id in place of onFull. Because the head is removed below, it moves to the
				// back of the queue. Example: 15 entries re-queue, 14 report onFull.
				if (response.returnCode == 0 && ((Vector) tmp).size() >= PlayerList.defaultMax.intValue()) {
					// queue the request again
					response.invocationId = requestCounter++;
					ClientCore.queue.addElement(response);
					break;
				}
				ClientCore.listener.onFull();
				break;

			case 44:
				if (response.returnCode == 0) {
					((Byte)response.get(ClientCore.sourceKey)).byteValue();
					((Byte)response.get(ClientCore.targetKey)).byteValue();
				}
				response.get(ClientCore.actorKey);
				response.get(ClientCore.playersKey);
				response.get(ClientCore.flagsKey);
				response.get(ClientCore.lobbyKey);
				response.get(ClientCore.userIdKey);
				ClientCore.listener.onAuthenticated();
				break;

			case 45:
				response.get(ClientCore.loginUserKey);
				if (response.returnCode == 0)
					((Byte)response.get(ClientCore.flagsKey)).byteValue();
				response.get(ClientCore.lobbyKey);
				response.get(ClientCore.userIdKey);
				response.get(ClientCore.paramsKey);
				ClientCore.listener.onSync();
				break;

			case 47:
			case 62:
			case 68:
			case 70: {
				ClientCore.session.handleResult(response); 
				// Flags default to 0 when absent, and operation 62 forces 1. A value of 1 turns
				// slowMode on, so scheduleBatch below makes the next poll due pollInterval later.
				byte conState = response.get(ClientCore.flagsKey)  != null ? 
					((Byte)response.get(ClientCore.flagsKey)).byteValue() : 0;
				if (response.operationCode == 62)
					conState=1;
				currentTimeout = defaultTimeout;
				if (conState == 1) slowMode = true;
				ClientCore.listener.onOperation(response.returnCode);
				break;
			}

			case 53:
				response.get(ClientCore.tokenKey);
				response.get(ClientCore.paramsKey); 
				ClientCore.listener.onMessage();
				break;

			case 58:
				if (response.returnCode == 0) {
					response.get(ClientCore.reasonKey);
					ClientCore.listener.onSkip();
					break;
				}
				ClientCore.listener.onSkip();
				break;

			case 59:
				ClientCore.listener.onAbort();
				break;

			case 63:
				if (response.get(ClientCore.flagsKey)  != null)
					((Byte)response.get(ClientCore.flagsKey)).byteValue();
				break;

			case 65: {
				byte flags = 0;
				if (response.returnCode == 0) {
					((Short)response.get(ClientCore.shortKey)).shortValue();
					// Flags 0 build a new PlayerList; any other value keeps the current room and
					// shortens the poll timeout. onAction gets the flags, or 0 when the return
					// code is not 0.
					if ((flags = ((Byte)response.get(ClientCore.flagsKey)).byteValue()) == 0)
						ClientCore.session.playerList = new PlayerList(response, ClientCore.session);
					else
						currentTimeout = shortTimeout;
				}
				response.get(ClientCore.paramsKey);
				ClientCore.listener.onAction(response.returnCode, flags);
				break;
			}

			case 69:
				response.get(ClientCore.passwordKey);
				break;

			case 101:
			case 103:
				ClientCore.listener.onClose();
				break;

			default:
				break;
			}
		}
		
		// Events under listKey are dispatched after the callback for the response itself.
		scheduleBatch((Vector)response.get(ClientCore.listKey));		

		// For requestType 5 the head stays queued and connecting stays true, so checkTimeouts
		// still treats it as in flight.
		if (response.requestType != 5) {
			if (ClientCore.queue.size() > 0)
				ClientCore.queue.removeElementAt(0);
			ClientCore.connecting = false;
		}
	}

	/**
	 * Stores a String as the first record of the library's RecordStore.
	 * 
	 * @param data
	 *            the String to store
	 */
	protected static void saveToStore(String data) {
		// Overwrites record 1 when the store holds any record and adds one otherwise. Store errors
		// are ignored and the store is closed in every path. The text is encoded with the platform
		// default, as loadFromStore decodes it.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Neutron.Client.Lib", true);
			int numRecords = store.getNumRecords();

			// overwrite the first record or add it
			byte[] b = data.getBytes();
			if (numRecords > 0)
			{
				store.setRecord(1, b, 0, b.length);
			}
			else {
				// add new
				store.addRecord(b, 0, b.length);
			}
		}
		catch (RecordStoreException e) {
		}
		finally {
			closeStore(store);
		}
	}

	/**
	 * Reads the String stored by saveToStore from the library's RecordStore.
	 * 
	 * @return the stored String, or an empty String if there is none
	 */
	protected static String loadFromStore() {
		// Stays empty when there is no record or a RecordStoreException occurs.
		String stored = "";
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Neutron.Client.Lib", true);
			int numRecords = store.getNumRecords();

			// load saved record
			if (numRecords > 0) {
				stored = new String(store.getRecord(1));
			}
		}
		catch (RecordStoreException e) {
		}
		finally {
			closeStore(store);
		}
		return stored;
	}

	/**
	 * A null store, left by a failed open, is skipped, and errors on close are ignored.
	 */
	private static void closeStore(RecordStore store) {
		try {
			if (store != null)
				store.closeRecordStore();
		}
		catch (RecordStoreException e) {
		}
	}
} // ClientCore
