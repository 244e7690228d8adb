package de.telbelix.neutron.client;

import java.util.Hashtable;

/**
 * Receives callbacks from ClientCore. They are called on the worker thread that handled the
 * response, not on the thread that queued the request.
 */
public interface ClientListener {

	/**
	 * Called for each received event.
	 * 
	 * @param code
	 *            Code of the event.
	 * @param eventParams
	 *            Parameters of the event.
	 */
	void onEvent(int code, Hashtable eventParams);

	/**
	 * Gets a retry notice (0), a server-busy notice (503), or a final failure code once retries
	 * run out.
	 */
	void onStatus(int status);

	void onOperation(int code);

	void onError(int code);

	void onJoined();

	void onPlayers();

	void onMessage();

	void onRoomState(int state);
	
	void onCreated();
	
	void onRoomUpdate();

	/**
	 * The flags are 0 for opcode 18, and for opcode 65 they come from the response.
	 */
	void onAction(int code, byte flags);

	void onResult(int code);

	void onFull();

	void onUnsubscribe();

	void onClose();

	void onReset();

	void onInit();

	void onAuthenticated();

	void onSync();

	void onFlush();

	void onEnd();

	void onPause();

	void onLost();

	void onSkip();

	void onAbort();

}
