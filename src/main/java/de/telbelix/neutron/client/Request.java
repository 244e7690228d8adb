/*
 * Sends one operation to a server over HTTP and decodes the reply into a table of byte-keyed
 * values. Callers fill parameters with setParameter, then send() serializes them into a binary
 * body (header, operation code, parameter count, then key and tagged-value pairs), POSTs it, and
 * decodes the response body into responseData with the mirror-image tagged reader, where get()
 * exposes it. The output and input fields hold the stream that the write and read helpers share,
 * so those helpers only work inside serializeParameters and readResponse. The static activeCount
 * and progress counters are shared by all instances and updated by send() as it goes.
 */
package de.telbelix.neutron.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Request {

	/**
	 * Selects the body format and error mapping: 0 and 6 make send() POST a body and read the
	 * reply, 4 makes serializeParameters use the short header, and 3 maps security and I/O
	 * failures to 404.
	 */
	byte requestType;

	/**
	 * When false, an HTTP 200 reply makes send() return 0 without opening or reading the body.
	 */
	private boolean readBody = true;
	protected String url = null;
	private String errorMessage = null;

	/**
	 * Maps Byte keys to values of the kinds writeValue handles; any other value type makes
	 * serialization throw IllegalStateException.
	 */
	Hashtable parameters = new Hashtable();
	Hashtable responseData = new Hashtable();

	/**
	 * Local codes set by send(): 40 no URL, 41 server sent an error message, 42 other HTTP status
	 * or I/O failure, 203 security exception, 404 failures when requestType is 3, 503 unavailable;
	 * on success it is replaced by the server's code.
	 */
	int returnCode;

	byte operationCode;
	short invocationId;
	String hint;
	String userName;


	private DataOutputStream output = null;
	private DataInputStream input = null;

	// "EGN" signature followed by protocol bytes
	private static final byte[] REQUEST_HEADER = {
		(byte)0x45,
		(byte)0x47,
		(byte)0x4E,
		1,
		3,
		1,
		3,
		0,
		0,
		6 };

	/**
	 * Written in place of the full header plus the peerCounter and invocationId fields when
	 * requestType is 4.
	 */
	private static final byte[] SHORT_HEADER = {
		(byte)0xFE, 0x00, 0x00, 0x00, 0x00, 0x01
	};

	/**
	 * Incremented once send() passes the URL check and decremented in its finally block, so it
	 * counts sends in progress across all instances.
	 */
	public static int activeCount = 0;
	/**
	 * Reset to 0 at the start of each send() and bumped per step, including steps of 10 inside
	 * serializeParameters; concurrent sends overwrite each other's value.
	 */
	public static int progress = 0;

	public Request(String url, byte[] bytes, byte operationCode) {
		this.url = url;
		this.operationCode = operationCode;
		// Post-increments the shared counter; as a short it wraps from 32767 to -32768.
		this.invocationId = ClientCore.requestCounter++;
		// A null array adds no data parameter at all rather than an empty one.
		if (bytes!=null)
			this.setParameter(ClientCore.dataKey, bytes);
	}


	public final void setParameter(Byte code, Object value) {
		parameters.put(code, value);
	}

	public final Object get(Byte code) {
		return responseData.get(code);
	}

	/**
	 * Blocks until the exchange ends and returns 0 or a code as described on returnCode; the
	 * connection and both streams are closed in finally on every path, including the early
	 * returns.
	 */
	public final int send() {
		byte[] requestBodyBytes = null;
		returnCode = 0;

		// Returns before touching activeCount or progress.
		if(url == null) {
			returnCode = 40;
			return returnCode;
		}

		activeCount++;
		progress = 0;

		int responseCode = 0;
		HttpConnection client = null;
		OutputStream outputConnection = null;
		InputStream inputConnection = null;

		try {
			client = (HttpConnection) Connector.open(url);
			progress++;

			switch(requestType) {
			case 0:
			case 6:
				// The body is serialized completely up front because its length must be known for
				// the Content-Length header.
				requestBodyBytes = this.serializeParameters();
				progress++;

				client.setRequestMethod(HttpConnection.POST);
				client.setRequestProperty("Content-Length", Integer.toString(requestBodyBytes.length));
				if(ClientCore.enabled)
					client.setRequestProperty("Connection", "Keep-Alive");
				progress++;

				outputConnection = client.openOutputStream();
				progress++;

				outputConnection.write(requestBodyBytes);
				// Stamped right after the write, so peerCounter below measures the wait from end
				// of write to response status.
				OperationThread.lastCheck = System.currentTimeMillis();
				OperationThread.sequence += requestBodyBytes.length;
				progress++;
				break;
			default:
				break;
			}

			responseCode = client.getResponseCode();
			// Cast to short, so a wait over 32767 ms wraps: 40000 ms becomes 40000 - 65536 =
			// -25536.
			ClientCore.peerCounter = (short)(System.currentTimeMillis() - OperationThread.lastCheck);
			progress++;

			if(responseCode == HttpConnection.HTTP_OK) {
				if(!readBody) {
					returnCode = 0;
					return 0;
				} else {
					progress++;

					// HttpConnection.getLength returns -1 when the length is unknown, in which
					// case sequence is decreased by one.
					int responseBodyLength = (int)client.getLength();

					OperationThread.sequence += responseBodyLength;
					inputConnection = client.openInputStream();

					switch(requestType) {
					case 0:
					case 6:
						readResponse(inputConnection, responseData, true);
						break;
					default:
						break;
					}
					progress++;
				}
			} else if(responseCode == HttpConnection.HTTP_UNAVAILABLE) {
				// Returned directly, so the error-message check and the server return-code lookup
				// below are skipped.
				returnCode = HttpConnection.HTTP_UNAVAILABLE;
				return returnCode;
			} else {
				if(responseCode == HttpConnection.HTTP_NOT_FOUND)
					new StringBuffer("404 page: ").append(new String(requestBodyBytes)).toString();
				returnCode = 42;
			}
		} catch (SecurityException sex) {
			if(requestType == 3)
				returnCode = 404;
			else
				returnCode = 203;
		} catch (IOException ioex) {
			if(requestType == 3)
				returnCode = 404;
			else
				returnCode = 42;
		} finally {
			progress++;

			try {
				if (inputConnection != null) {
					inputConnection.close();
				}
			} catch (IOException ignore) {
			}

			try {
				if (outputConnection != null) {
					outputConnection.close();
				}
			} catch (IOException ignore) {
			}

			try {
				if (client != null) {
					client.close();
				}
			} catch (IOException ignore) {
			}
			activeCount--;
		}

		// A server-reported error message overrides a successful HTTP exchange with 41.
		if(errorMessage != null)
			returnCode = 41;

		if(returnCode != 0) {
			new StringBuffer("GPOp Error: ").append(returnCode)
				.append(" Http: ").append(responseCode)
				.append(" OPc: ").append(operationCode)
				.append(" Invoc: ").append(invocationId).append("/").append(ClientCore.retryCount)
				.append(" #S/#OP: ").append(OperationThread.threadCount).append("/").append(activeCount)
				.append(" hint: ").append(hint).toString();
		}
		// On success the result is the response entry under returnCodeKey, which must be an
		// Integer.
		if(returnCode == 0)
			returnCode = ((Integer)responseData.get(ClientCore.returnCodeKey)).intValue();

		return returnCode;
	}

	/**
	 * Example with requestType 0 and one String "ab" under key 5: 10 header bytes, 2 peerCounter,
	 * 1 byte 4, 2 invocationId, 1 0xFF, 1 opcode, 2 count, 1 key, 1 tag 's', 2 UTF length, 2
	 * characters, 25 bytes in all.
	 */
	private byte[] serializeParameters() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		output = new DataOutputStream(bout);
		progress += 10;

		// write the header
		if(requestType != 4) {
			output.write(REQUEST_HEADER);
			output.writeShort(ClientCore.peerCounter);
			output.write(4);
			output.writeShort(invocationId);
			output.write(0xFF);
		} else {
			output.write(SHORT_HEADER);
		}
		
		// instruct the server which operation to conduct
		output.write(operationCode);

		if(requestType == 4) {
			// The short-header format carries one extra zero byte after the operation code.
			output.write(0);
		}

		// send the parameters
		output.writeShort(parameters.size());
		progress += 10;

		// Hashtable enumeration order is unspecified, so pairs may go out in any order; each pair
		// carries its own key so order does not matter to the reader.
		Enumeration keys = parameters.keys();
		while(keys.hasMoreElements()) {
			Byte key = (Byte) keys.nextElement();
			output.write(key.byteValue());
			Object obj = parameters.get(key);
			writeValue(obj, true);
		}
		progress += 10;

		// close for good measure
		output.close();
		bout.close();
		progress += 10;

		// convert the byte outputstream into a byte array
		return bout.toByteArray();
	}

	/**
	 * forceWrite decides whether a one-byte type tag precedes the value; a null value fails every
	 * instanceof check and value.getClass() then throws NullPointerException.
	 */
	private void writeValue(Object value, boolean forceWrite) throws IOException {
		if (value instanceof String) {
			writeString((String) value, forceWrite);
		} else if (value instanceof String[]) {
			writeStringArray((String[]) value, forceWrite);
		} else if (value instanceof byte[]) {
			writeBytes((byte[]) value, forceWrite);
		} else if (value instanceof int[]) {
			writeIntArray((int[]) value, forceWrite);
		} else if (value instanceof Hashtable) {
			writeHashtable((Hashtable) value, forceWrite);
		} else if (value instanceof Vector) {
			writeVector((Vector) value, forceWrite);
		} else if (value instanceof Boolean) {
			writeBoolean((Boolean) value, forceWrite);
		} else if (value instanceof Byte) {
			writeByte((Byte) value, forceWrite);
		} else if (value instanceof Short) {
			writeShort((Short) value, forceWrite);
		} else if (value instanceof Integer) {
			writeInteger((Integer) value, forceWrite);
		} else if (value instanceof Long) {
			writeLong((Long) value, forceWrite);
		} else {
			throw new IllegalStateException("cannot serialize(): " + value.getClass());
		}
	}


	private void writeString(String value, boolean flag) throws IOException {
		if (flag) {
			output.writeByte('s');
		}
		output.writeUTF(value);
	}

	/**
	 * Elements are written without tags because all are strings; the count is a short.
	 */
	private void writeStringArray(String[] value, boolean flag) throws IOException {
		if (flag) {
			output.writeByte('a');
		}
		output.writeShort(value.length);
		for (int i = 0; i < value.length; i++) {
			writeString(value[i], false);
		}
	}

	/**
	 * The length is written as an int, unlike the short counts used for arrays of strings, tables
	 * and vectors.
	 */
	private void writeBytes(byte[] value, boolean flag) throws IOException {
		if (flag) {
			output.writeByte('x');
		}
		output.writeInt(value.length);
		output.write(value, 0, value.length);
	}

	private void writeIntArray(int[] value, boolean flag) throws IOException {
		if (flag) {
			output.writeByte('n');
		}
		output.writeInt(value.length);
		for (int i = 0; i < value.length; i++) {
			output.writeInt(value[i]);
		}
	}

	private void writeInteger(Integer value, boolean flag) throws IOException {
		if (flag) {
			output.writeByte('i');
		}
		output.writeInt(value.intValue());
	}

	/**
	 * Both keys and values are tagged because each may be of any supported type.
	 */
	private void writeHashtable(Hashtable value, boolean flag) throws IOException {
		if (flag) {
			output.writeByte('h');
		}
		output.writeShort(value.size());
		Enumeration eKey = value.keys();
		while (eKey.hasMoreElements()) {
			Object key = eKey.nextElement();
			writeValue(key, true);
			Object element = value.get(key);
			writeValue(element, true);
		}
	}

	private void writeVector(Vector value, boolean flag) throws IOException {
		if (flag) {
			output.writeByte('v');
		}
		output.writeShort(value.size());
		// Only the first element gets a type tag, so every element is written as if it had the
		// first one's type; readVector reads that single tag and applies it to all elements, and
		// an empty vector writes only its count.
		boolean writeType = true;
		for (Enumeration eElements = value.elements(); eElements.hasMoreElements();) {
			Object key = eElements.nextElement();
			writeValue(key, writeType);
			writeType = false;
		}
	}

	private void writeBoolean(Boolean value, boolean flag) throws IOException {
		if (flag) {
			output.writeByte('o');
		}
		output.writeBoolean(value.booleanValue());
	}

	private void writeShort(Short value, boolean flag) throws IOException {
		if (flag) {
			output.writeByte('k');
		}
		output.writeShort(value.shortValue());
	}

	private void writeLong(Long value, boolean flag) throws IOException {
		if (flag) {
			output.writeByte('l');
		}
		output.writeLong(value.longValue());
	}

	private void writeByte(Byte value, boolean flag) throws IOException {
		if (flag) {
			output.writeByte('b');
		}
		output.writeByte(value.byteValue());
	}

	/**
	 * Reads a leading boolean when readErrorFlag is set; if true, only a UTF error message follows
	 * and no pairs are read, otherwise a short pair count and byte-keyed tagged values follow.
	 */
	private void readResponse(InputStream input, Hashtable parameters, boolean readErrorFlag) throws IOException {
		this.input = new DataInputStream(input);
		boolean receivedError = false;
		if(readErrorFlag)
			receivedError = this.input.readBoolean();
		if (receivedError) {
			errorMessage = this.input.readUTF();
		} else {
			// readShort is signed, so a count above 32767 arrives negative and the loop reads
			// nothing.
			int numPairs = this.input.readShort();
			for (int i = 0; i < numPairs; i++) {
				byte key = this.input.readByte();
				Object value = readValue();
				if (value != null) {
					parameters.put(new Byte(key), value);
				}
			}
		}
		this.input.close();
		this.input = null;
	}

	private Object readValue() throws IOException {
		byte typeCode = this.input.readByte();
		return readValueOfType((char) typeCode);
	}

	/**
	 * Unknown tags throw IllegalStateException, which is not an IOException, so send() does not
	 * map it to a return code and it leaves send() after the finally block runs.
	 */
	private final Object readValueOfType(char typeCode) throws IOException {
		switch (typeCode) {
		case 's':
			return readString();
		case 'a':
			return readStringArray();
		case 'o':
			return readBoolean();
		case 'b':
			return readByte();
		case 'k':
			return readShort();
		case 'i':
			return readInteger();
		case 'l':
			return readLong();
		case 'x':
			return readBytes();
		case 'h':
			return readHashtable();
		case 'v':
			return readVector();
		case 'n':
			return readIntArray();
		default:
			throw new IllegalStateException("deserialize(): " + typeCode);
		}
	}

	private Integer readInteger() throws IOException {
		int value = this.input.readInt();
		return new Integer(value);
	}

	private String readString() throws IOException {
		return this.input.readUTF();
	}

	private String[] readStringArray() throws IOException {
		int n = this.input.readShort();
		String[] array = new String[n];
		for (int i = 0; i < n; i++) {
			array[i] = readString();
		}
		return array;
	}

	private byte[] readBytes() throws IOException {
		// readFully blocks until all length bytes arrive or throws EOFException if the stream ends
		// first.
		int length = this.input.readInt();
		byte[] array = new byte[length];
		this.input.readFully(array, 0, length);
		return array;
	}

	private int[] readIntArray() throws IOException {
		int n = this.input.readInt();
		int[] array = new int[n];
		for (int i = 0; i < n; i++) {
			array[i] = this.input.readInt();
		}
		return array;
	}

	private Hashtable readHashtable() throws IOException {
		int size = this.input.readShort();
		Hashtable h = new Hashtable(size);
		for (int i = 0; i < size; i++) {
			Object key = readValue();
			Object value = readValue();
			h.put(key, value);
		}
		return h;
	}

	private Vector readVector() throws IOException {
		int size = this.input.readShort();
		Vector vector = new Vector(size);
		// An empty vector carries no type byte, matching writeVector, which writes only the count.
		if (size > 0) {
			byte typeCode = this.input.readByte();
			for (int i = 0; i < size; i++) {
				Object value = readValueOfType((char) typeCode);
				vector.addElement(value);
			}
		}
		return vector;
	}

	private Boolean readBoolean() throws IOException {
		return new Boolean(this.input.readBoolean());
	}

	private Short readShort() throws IOException {
		return new Short(this.input.readShort());
	}

	private Long readLong() throws IOException {
		return new Long(this.input.readLong());
	}

	private Byte readByte() throws IOException {
		return new Byte(this.input.readByte());
	}
}
