/*
 * Splits a server URL without its scheme into a Hashtable of strings. A localhost URL gives
 * ADDRESS localhost and a UUID that must parse as javax.bluetooth.UUID; any other gives a
 * 12-hex-digit ADDRESS and a numeric CHANNEL. Each key=value parameter after a semicolon is stored
 * under its trimmed key, and the security flags are then set to the string true or false.
 */
package unnamed;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.bluetooth.UUID;

public class ServerUrlParser {

	public static Hashtable parseUrl(String url) throws IllegalArgumentException {

		Hashtable result = new Hashtable();
		url = url.trim();
		int colonIndex = url.indexOf(":");
		int parameterIndex = url.indexOf(";");

		String address = null;

		String serviceId = null;

		if (colonIndex == -1) {
			throw new IllegalArgumentException("Invalid server URL String. Full colon missing " + url);
		}

		if (url.length() < colonIndex + 1) {
			throw new IllegalArgumentException("Invalid server URL String. UUID missing " + url);
		}

		// Example: localhost:1106;name=FTP stores ADDRESS localhost, UUID 1106, name FTP, and
		// authorize, master, encrypt and authenticate as false.
		if (url.startsWith("localhost:")) {
			String tmp = url.substring(colonIndex + 1);

			int parameterIndexDelimiterIndex = tmp.indexOf(";");
			if (parameterIndexDelimiterIndex == -1) {
				serviceId = tmp.trim();
			} else {
				serviceId = tmp.substring(0, parameterIndexDelimiterIndex).trim();
			}

			try {
				// The UUID is built only to validate the string; any failure becomes
				// IllegalArgumentException.
				if (serviceId.length() > 8)
					new UUID(serviceId, false);
				else
					new UUID(serviceId, true);
				result.put("ADDRESS", "localhost");
				result.put("UUID", serviceId);
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid UUID: " + e.getMessage());
			}

			if (parameterIndexDelimiterIndex != -1) {
				String parameters = tmp.substring(parameterIndexDelimiterIndex + 1);
				StringTokenizer st = new StringTokenizer(parameters, ";");
				while (st.hasMoreTokens()) {
					String nextToken = st.nextToken();
					int equalsIndex = nextToken.indexOf("=");
					if (equalsIndex == -1) {
						throw new IllegalArgumentException("Equals sign missing in key-value pair " + nextToken);
					}

					// A repeated key keeps its last value; keys are case-sensitive, so only
					// lower-case flag names are set below.
					result.put(nextToken.substring(0, equalsIndex).trim(), nextToken.substring(equalsIndex + 1).trim());
				}

			}

			// authorize is filled in only for localhost URLs; the other three flags for both
			// forms.
			defaultToFalse(result, "authorize");
		} else {
			address = url.substring(0, colonIndex);
			if (address.length() != 12) {
				throw new IllegalArgumentException("Invalid address length: " + address);
			}
			if (!BtUtils.isHexString(address)) {
				throw new IllegalArgumentException("Invalid address . Not hexadecimal string: " + address);
			}

			// tmp starts at the colon, so the channel runs from just after it up to the first
			// semicolon. Example: 0123456789AB:5;encrypt=true gives CHANNEL 5 and encrypt true.
			String tmp = url.substring(colonIndex);
			int lastColonIndex = tmp.indexOf(":");
			parameterIndex = tmp.indexOf(";");

			String channel = null;

			if (parameterIndex == -1) {
				channel = tmp.substring(lastColonIndex + 1);
			} else {
				channel = tmp.substring(lastColonIndex + 1, parameterIndex);
			}
			channel = channel.trim();

			try {
				Integer.parseInt(channel);
				result.put("ADDRESS", address);
				result.put("CHANNEL", channel);

			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Invalid server channel. Not a number: " + channel);
			}

			if (parameterIndex != -1) {
				String parameters = tmp.substring(parameterIndex + 1);
				StringTokenizer st = new StringTokenizer(parameters, ";");
				while (st.hasMoreTokens()) {
					String nextToken = st.nextToken();
					int equalsIndex = nextToken.indexOf("=");
					if (equalsIndex == -1) {
						throw new IllegalArgumentException("Equals sign missing in key-value pair " + nextToken);
					}

					result.put(nextToken.substring(0, equalsIndex).trim(), nextToken.substring(equalsIndex + 1).trim());
				}
			}

		}

		defaultToFalse(result, "master");
		defaultToFalse(result, "encrypt");
		defaultToFalse(result, "authenticate");

		return result;
	}

	/**
	 * A missing key, or any value other than true in any letter case, becomes false; a true value
	 * is kept as written, so TRUE stays TRUE.
	 */
	private static void defaultToFalse(Hashtable result, String key) {
		Object test = result.get(key);
		if (test == null) {
			result.put(key, "false");
		} else if (!((String) test).equalsIgnoreCase("true")) {
			result.put(key, "false");
		}
	}

}
