/*
 * A sample MIDlet that registers or logs in from startApp, joins a room once onOperation reports
 * 0, and prints the player list and sends room commands when the join action returns 0. It leaves
 * once both an end event (code 3) and a command result have arrived. A background thread calls
 * ClientCore.checkTimeouts every 100 ms until running turns false, then calls notifyDestroyed;
 * onError and any nonzero onOperation code set it false. Every callback prints its arguments with
 * the JAD user name in front.
 */
package de.telbelix.neutron.example;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import de.telbelix.neutron.client.ClientCore;
import de.telbelix.neutron.client.ClientListener;
import de.telbelix.neutron.client.PlayerList;
import de.telbelix.neutron.client.Session;

/**
 * Example game: does the caller's part and prints each callback. Its settings come from the JAD:
 * Router-Url, User, Password, Game-Tag, Seats, Register (true: register, else log in) and Leave
 * (ban: leave the room with sendBan before logging out).
 */
public class ExampleMIDlet extends MIDlet implements ClientListener, Runnable {
	private Session session;
	/**
	 * Volatile because a callback writes false while the run loop's thread reads it.
	 */
	private volatile boolean running;
	/**
	 * leave() acts only when both flags are true, so the end event and the result may arrive in
	 * either order.
	 */
	private boolean ended, answered; // the other player ended the game; our last command was answered

	protected void startApp() {
		session = new Session(this, "example", "", this);
		session.setRouterUrl(getAppProperty("Router-Url"));
		if ("true".equals(getAppProperty("Register")))
			session.requestRegister(getAppProperty("User"), getAppProperty("Password"), null);
		else
			session.requestLogin(getAppProperty("User"), getAppProperty("Password"), null);
		// Set before the thread starts; otherwise run() could read false and destroy the MIDlet at
		// once.
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			// This loop is the only caller of checkTimeouts here. An interrupt only cuts a sleep
			// short and the loop goes on.
			ClientCore.checkTimeouts();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		notifyDestroyed();
	}

	private void join() {
		// Seats must be a decimal number in the JAD; parseInt throws NumberFormatException on null
		// or other text.
		session.queueGameRequestBasic(Integer.parseInt(getAppProperty("Seats")), 0, getAppProperty("Game-Tag"));
	}

	private void print(String line) {
		System.out.println(getAppProperty("User") + ": " + line);
	}

	public void onOperation(int code) {
		print("onOperation " + code);
		// Code 0 means the login or registration succeeded; any other code stops the run loop and
		// so the MIDlet.
		if (code == 0)
			join();
		else
			running = false;
	}

	public void onAction(int code, byte flags) {
		print("onAction " + code + " flags " + flags);
		PlayerList list = session.playerList;
		// A nonzero code or a missing list (room not yet full) means there is nothing to print or
		// command yet.
		if (code != 0 || list == null)
			return;
		print("room " + list.getName() + ", " + list.countActive() + " active");
		// Walks the actors in ring order and stops on -1 or on coming back to the first; with
		// actors 1, 2 and 3 it prints 1, 2, 3, and findActorNr(3) gives 1, which ends the loop.
		int first = list.firstActorNr(), nr = first;
		while (nr != -1) {
			print("player " + nr + " " + list.getNameById(nr));
			if ((nr = list.findActorNr(nr)) == first)
				break;
		}
		list.sendKick();
		list.sendMute();
		list.sendSetProperty(getAppProperty("User"), 1);
	}

	private void leave() {
		if (!ended || !answered)
			return;
		// Any value other than "ban" takes the queueRequest path.
		if ("ban".equals(getAppProperty("Leave")))
			session.playerList.sendBan();
		else
			session.queueRequest();
	}

	private String state() {
		PlayerList list = session.playerList;
		return list == null ? "" : ", list state " + list.state + ", " + list.countActive() + " active";
	}

	public void onEvent(int code, Hashtable params) {
		print("onEvent " + code + " " + params + state());
		if (code == 5 && session.playerList == null)
			join(); // the room filled up: ask again for the list
		// Event 3 marks the other player's end of the game; leave() still waits for our own
		// command's result.
		if (code == 3) {
			ended = true;
			leave();
		}
	}

	public void onReset() {
		print("onReset");
		session.queueRequest();
	}

	public void onError(int code) {
		print("onError " + code);
		running = false;
	}

	public void onStatus(int status) {
		print("onStatus " + status);
		// Other statuses are only printed.
		if (status == 200 || status == 202)
			Session.clearPending(false); // try the same request again
	}

	public void onResult(int code) {
		print("onResult " + code + state());
		// Set before leave() so a result that comes after the end event triggers leaving.
		answered = true;
		leave();
	}

	public void onJoined() { print("onJoined"); }
	public void onPlayers() { print("onPlayers"); }
	public void onMessage() { print("onMessage"); }
	public void onRoomState(int state) { print("onRoomState " + state); }
	public void onCreated() { print("onCreated"); }
	public void onRoomUpdate() { print("onRoomUpdate"); }
	public void onFull() { print("onFull"); }
	public void onUnsubscribe() { print("onUnsubscribe"); }
	public void onClose() { print("onClose"); }
	public void onInit() { print("onInit"); }
	public void onAuthenticated() { print("onAuthenticated"); }
	public void onSync() { print("onSync"); }
	public void onFlush() { print("onFlush"); }
	public void onEnd() { print("onEnd"); }
	public void onPause() { print("onPause"); }
	public void onLost() { print("onLost"); }
	public void onSkip() { print("onSkip"); }
	public void onAbort() { print("onAbort"); }

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
