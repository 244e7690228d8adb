/*
 * Holds a user's login state and builds the requests a client queues. The constructor registers
 * itself and the listener in ClientCore's static fields, reads Serial and MIDlet-Version from the
 * application descriptor, loads the stored client id, seeds the shared request counter and
 * prepares a pending request. The request methods each build a Request with byte-keyed parameters
 * and append it to ClientCore.queue without sending it. handleResult reads a finished request's
 * reply and persists a changed client id.
 */
package de.telbelix.neutron.client;

import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class Session {

	String clientId;

	String serialNumber = "";
	public String userId;
	public String password;
	public String userData;
	public String gameData;
	public String appData;
	public static String targetName;

	public PlayerList playerList;

	/**
	 * Passed as the data argument to new requests; while null they carry no data parameter.
	 */
	byte[] sessionData;
	static byte[] routeData = new byte[0];

	String url;
	String serviceUrl;
	private String serviceToken;

	public String clientVersion;

	public Session(MIDlet gateway, String serviceUrl, String serviceToken, ClientListener handler) {
		url = "http://gameserver.example/router/";

		ClientCore.session = this;
		ClientCore.listener = handler;

		this.clientId = "";

		if(gateway.getAppProperty("Serial") != null)
			this.serialNumber = gateway.getAppProperty("Serial");
		if(gateway.getAppProperty("MIDlet-Version") != null)
			this.clientVersion = gateway.getAppProperty("MIDlet-Version");

		// Replaces the empty id set above with the stored one.
		clientId = ClientCore.loadFromStore();

		// A random start makes invocation ids begin at a different point each run; the int is
		// truncated to short.
		ClientCore.requestCounter = (short) (new Random().nextInt());
		// sessionData is still null at this point, so the pending request has no data parameter.
		ClientCore.pendingRequest = new Request(url, sessionData, (byte) 22);

		this.serviceToken = serviceToken;
		this.serviceUrl = serviceUrl;
	}

	/**
	 * The pending request is updated too; requests already queued keep the URL they were built
	 * with.
	 */
	public final void setRouterUrl(String url) {
		this.url = url;
		if(ClientCore.pendingRequest != null)
			ClientCore.pendingRequest.url = url;
	}

	/**
	 * force empties the whole queue; the failed flag is reset either way.
	 */
	public static void clearPending(boolean force) {
		if(force)
			ClientCore.queue.removeAllElements();
		ClientCore.failed = false;
	}

	public final void requestLogin(String nickUser, String pass, String sessionName) {
		this.userId = nickUser;
		this.password = pass;
		// A null session name is sent as "-".
		targetName = (sessionName == null ? "-" : sessionName);

		queueOperation((byte) 47);
	}

	public final void requestRegister(String nickUser, String pass, String sessionName) {
		this.userId = nickUser;
		this.password = pass;
		targetName = (sessionName == null ? "-" : sessionName);

		queueOperation((byte) 62);
	}

	/**
	 * Clears playerList, then sends identification and credentials; the optional data, platform
	 * and version fields are added only when non-null.
	 */
	private void queueOperation(byte operationCode) {
		playerList = null;
		String platformId = System.getProperty("microedition.platform");
		new StringBuffer("PlatformID: ").append(platformId).toString();
		Request request = new Request(url, null, operationCode);

		request.setParameter(ClientCore.serviceUrlKey, serviceUrl);
		request.setParameter(ClientCore.clientIdKey, clientId);
		request.setParameter(ClientCore.serviceTokenKey, serviceToken);
		request.setParameter(ClientCore.serialKey, serialNumber);
		request.setParameter(ClientCore.libraryVersionKey, "3.0.1.0.J2ME");

		request.setParameter(ClientCore.sessionNameKey, targetName);
		request.setParameter(ClientCore.loginUserKey, userId);
		request.setParameter(ClientCore.passwordKey, password);
		if(userData != null)
			request.setParameter(ClientCore.userDataKey, userData);
		if(gameData != null)
			request.setParameter(ClientCore.gameDataKey, gameData);
		if(appData != null)
			request.setParameter(ClientCore.appDataKey, appData);
		if(platformId != null)
			request.setParameter(ClientCore.platformKey, platformId);
		if(clientVersion != null)
			request.setParameter(ClientCore.clientVersionKey, clientVersion);

		ClientCore.queue.addElement(request);
	}

	final void handleResult(Request request) {
		Integer ret;
		// Counts as success only when the reply holds a return-code entry equal to 0; the id is
		// saved to the store only when it differs from the current one.
		if ((ret = (Integer) request.get(ClientCore.returnCodeKey)) != null && ret.intValue() == 0) {// success
				String newClientId = (String)request.get(ClientCore.clientIdKey);
				if (!clientId.equals(newClientId)) {
					clientId = newClientId;
					ClientCore.saveToStore(clientId);
				}
			}
	}

	final void setUserName(String name) {
		userId = name;
	}

	public final void queueRequest() {
		Request request = new Request(url, sessionData, (byte) 20);
		ClientCore.queue.addElement(request);
	}

	/**
	 * mode, eventId and playerId are boxed as Integer and control as Byte so writeValue tags them
	 * 'i' and 'b'; a null playList omits the players parameter.
	 */
	private void queueGameRequest(String[] playList, int mode, int eventId, String callbackTag, int playerId, byte control) {
		Request request = new Request(url, sessionData, (byte) 65);
		if (playList != null)
			request.setParameter(ClientCore.playersKey, playList);
		request.setParameter(ClientCore.countKey, new Integer(mode));
		request.setParameter(ClientCore.limitKey, new Integer(eventId));
		request.setParameter(ClientCore.optionsKey, callbackTag);
		request.setParameter(ClientCore.actorKey, new Integer(playerId));
		request.setParameter(ClientCore.controlKey, new Byte(control));
		request.setParameter(ClientCore.tagKey, "{n}$${un}$${s}$${k}$${ui}$${ul}");
		ClientCore.queue.addElement(request);
	}


	public final void queueGameRequestBasic(int mode, int eventId, String callbackTag)
	{
		queueGameRequest(null, mode, eventId, callbackTag, 0, (byte) 0);
	}

	/**
	 * A nonzero code is returned as is; a zero code first calls the listener's onUnsubscribe and
	 * then returns 0.
	 */
	static protected int getReturnCode(Request request)
	{
		if(request.returnCode != 0)
			return request.returnCode;
		ClientCore.listener.onUnsubscribe();
		return 0;
	}

}
