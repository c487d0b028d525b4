/*
 * Wraps either a server notifier or a client connection for a btspp URL, as chosen by
 * openConnection, and forwards each call to whichever side exists. openConnection must run first,
 * because until then both fields are null and the stream methods and acceptAndOpen throw
 * RuntimeException. The stream methods need the client side and acceptAndOpen needs the server
 * side, and calling either on the other side also throws RuntimeException. getServiceRecord,
 * getServerChannel and getTransmitMtu call the server directly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class SppConnection implements ConnectionBase, StreamConnection, StreamConnectionNotifier {

	/**
	 * Set only when the address begins with "localhost"; otherwise client is set instead.
	 */
	private SppServerConnection server = null;
	private ServerConnection client = null;

	/**
	 * A missing parameter gives false, and only the exact value "true" gives true.
	 */
	private boolean getBooleanParam(String paramName, Hashtable parameters) {
		Object param = parameters.get(paramName);
		if (param == null)
			return false;
		String s = (String) param;
		if (s.equals("true"))
			return true;
		else
			return false;
	}

	private boolean hasParam(String paramName, Hashtable parameters) {
		if (parameters.get(paramName) == null)
			return false;
		else
			return true;
	}

	/**
	 * An absent parameter gives 0, and a non-numeric value throws NumberFormatException.
	 */
	private int getIntParam(String paramName, Hashtable parameters) {
		Object param = parameters.get(paramName);
		if (param == null)
			return 0;
		else {
			String s = (String) param;
			return Integer.parseInt(s);
		}
	}

	public void openConnection(String url, int openMode, boolean toTimeouts)
			throws IOException {
		String remainingUrl = url;
		if (!remainingUrl.startsWith("//")) {
			throw new IOException(
					"Invalid btspp url. Slashes missing from the url");
		}
		// The two slashes are dropped before parsing, so the parser receives only the URL text
		// that follows them.
		remainingUrl = remainingUrl.substring(2);

		Hashtable parameters = ServerUrlParser.parseUrl(remainingUrl);
		String address = (String) parameters.get("ADDRESS");
		boolean authenticate = getBooleanParam("authenticate", parameters);
		boolean encrypt = getBooleanParam("encrypt", parameters);
		boolean master = getBooleanParam("master", parameters);
		int channel = getIntParam("CHANNEL", parameters);
		// Registration defaults to true and is turned off only by a register parameter whose value
		// is not "true"; with no register entry it stays true.
		boolean register = true;
		if (hasParam("register", parameters))
			register = getBooleanParam("register", parameters);
		// The server side takes UUID, authorize and name and ignores CHANNEL, while the client
		// side takes the address and CHANNEL.
		if (address.startsWith("localhost")) {
			String uuid = (String) parameters.get("UUID");
			boolean authorize = getBooleanParam("authorize", parameters);
			String name = (String) parameters.get("name");
			// start the server connection notifier here
			server = new SppServerConnection(uuid, authorize, name,
					authenticate, encrypt, master, register);
		} else {
			client = new ServerConnection(address, channel, authenticate,
					encrypt, master);
		}
	}

	/**
	 * Closes whichever side was created; with neither side set it does nothing.
	 */
	public void close() throws IOException {
		if (server != null)
			server.close();
		if (client != null) {
			client.close();
		}
	}

	public DataInputStream openDataInputStream() throws IOException {
		if (client == null)
			throw new RuntimeException(
					"This method can only be called by spp clients");
		return client.openDataInputStream();
	}

	public InputStream openInputStream() throws IOException {
		if (client == null)
			throw new RuntimeException(
					"This method can only be called by spp clients");
		return client.openInputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		if (client == null)
			throw new RuntimeException(
					"This method can only be called by spp clients");
		return client.openDataOutputStream();
	}

	public OutputStream openOutputStream() throws IOException {
		if (client == null)
			throw new RuntimeException(
					"This method can only be called by spp clients");
		return client.openOutputStream();
	}

	public StreamConnection acceptAndOpen() throws IOException {
		if (server == null)
			throw new RuntimeException(
					"This method can only be called by spp servers");
		return server.acceptAndOpen();
	}

	public ServiceRecordImpl getServiceRecord() {
		return server.getServiceRecord();
	}

	public int getServerChannel() {
		return server.getServerChannel();
	}

	public int getTransmitMtu() {
		return server.getTransmitMtu();
	}

}
