/*
 * Opens a btgoep URL by checking and dropping the leading "//", parsing the rest into named
 * parameters, and reading the security flags and the channel. It builds a BtSessionNotifier when
 * the address begins with "localhost", and a ClosableConnection to the remote address otherwise.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;

public class GoepConnectionFactory implements ConnectionFactory {

	private boolean getBooleanParam(String paramName, Hashtable parameters) {
		String s = (String) parameters.get(paramName);
		// Only the exact string "true" gives true; any other value, such as "TRUE", gives false.
		if (s.equals("true"))
			return true;
		else
			return false;
	}

	/**
	 * An absent parameter gives 0, and a present value that is not a decimal number throws
	 * NumberFormatException.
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
					"Invalid btgoep url. Slashes missing from the url");
		}
		remainingUrl = remainingUrl.substring(2);

		Hashtable parameters = GoepUrlParser.parseConnectionUrl(remainingUrl);
		String address = (String) parameters.get("ADDRESS");
		boolean authenticate = getBooleanParam("authenticate", parameters);
		boolean encrypt = getBooleanParam("encrypt", parameters);
		boolean master = getBooleanParam("master", parameters);
		int channel = getIntParam("CHANNEL", parameters);

		// The "localhost" prefix selects the server side, which takes UUID, authorize and name
		// instead of the channel.
		if (address.startsWith("localhost")) {
			String uuid = (String) parameters.get("UUID");
			boolean authorize = getBooleanParam("authorize", parameters);
			String name = (String) parameters.get("name");
			socket = new BtSessionNotifier(uuid, authorize, name,
					 authenticate, encrypt, master);
		} else {
			socket = new ClosableConnection(address, channel, authenticate,
					encrypt, master);
		}

		return socket;
	}
}
