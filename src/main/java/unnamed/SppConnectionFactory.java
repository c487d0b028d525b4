/*
 * Builds a btspp Connection from a URL by checking and dropping the "//" prefix and parsing the
 * rest into named parameters. An address beginning with "localhost" yields an SppServerConnection,
 * and any other address yields a ServerConnection to that address and channel. Missing flags read
 * as false, and registration stays on unless a register parameter says otherwise.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;

public class SppConnectionFactory implements ConnectionFactory {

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
	 * An absent CHANNEL gives 0, which is passed on as it is to ServerConnection for a remote
	 * address.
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

	public Connection openConnection(String url, int openMode, boolean toTimeouts)
			throws IOException {
		Connection socket = null;

		String remainingUrl = url;
		if (!remainingUrl.startsWith("//")) {
			throw new IOException(
					"Invalid btspp url. Slashes missing from the url");
		}
		remainingUrl = remainingUrl.substring(2);

		Hashtable parameters = ServerUrlParser.parseUrl(remainingUrl);
		String address = (String) parameters.get("ADDRESS");
		boolean authenticate = getBooleanParam("authenticate", parameters);
		boolean encrypt = getBooleanParam("encrypt", parameters);
		boolean master = getBooleanParam("master", parameters);
		int channel = getIntParam("CHANNEL", parameters);
		// With no register entry, register stays true; an entry of "false", or any other value
		// that is not "true", turns it off.
		boolean register = true;
		if (hasParam("register", parameters))
			register = getBooleanParam("register", parameters);
		if (address.startsWith("localhost")) {
			String uuid = (String) parameters.get("UUID");
			boolean authorize = getBooleanParam("authorize", parameters);
			String name = (String) parameters.get("name");
			socket = new SppServerConnection(uuid, authorize, name,
					authenticate, encrypt, master, register);
		} else {
			socket = new ServerConnection(address, channel, authenticate,
					encrypt, master);
		}

		return socket;
	}

}
