package unnamed;

import java.util.Hashtable;

import javax.bluetooth.UUID;

/**
 * Provides a method to parse RFCOMM connection URLs.
 * The parser returns the parts of a connection URL in a Hashtable whose values are always Strings.
 *
 * NOTE: The "master", "encrypt" and "authenticate" keys (and "authorize" for localhost URLs) are always present and
 * default to "false"; other keys are only present if they were given in the URL.
 */
public class GoepUrlParser {
	/**
	 * Parses and returns the key values and their results for a connection URL.
	 * A valid URL should be of the format:
	 * [BT_ADDRESS]:[SERVER_CHANNEL];key1=value1;key2=value2... OR:
	 * localhost:[UUID];key1=value1;key2=value2....
	 * <p>
	 * The returned keys are:
	 * <table>
	 *	<tr><td>UUID</td><td>The service UUID (localhost URLs only).</td></tr>
	 *	<tr><td>CHANNEL</td><td>The server channel (address URLs only).</td></tr>
	 *  <tr><td>ADDRESS</td><td>The address of the remote device, or "localhost".</td></tr>
	 *  <tr><td>master</td><td>Whether or not to connect as Master</td></tr>
	 *  <tr><td>encrypt</td><td>Whether or not the connection should use encryption.</td></tr>
	 *  <tr><td>authenticate</td><td>Whether or not to use authentication.</td></tr>
	 * </table>
	 * plus every other key=value pair of the URL, with key and value trimmed.
	 *
	 * @param connectionUrl A String formatted as specified above.
	 * @return Returns a Hashtable with the parsed keys and values.
	 * @exception IllegalArgumentException if the string could not be parsed properly, for example colon missing, invalid address, UUID or channel
	 */
	public static Hashtable parseConnectionUrl (String connectionUrl) throws IllegalArgumentException {
		// Parsing looks like this:
		// 1. If the url starts with localhost: then it names a local service by UUID.
		// 2. If the url doesnt start with localhost, then we can assume it starts with a valid device address. Get the address and the server channel.
		// 3. Get the final keyname value options.

		// The parsed values.
		Hashtable returner = new Hashtable ();

		// Strip surrounding whitespace.
		connectionUrl = connectionUrl.trim ();

		// rfcomm urls always have a colon in them, so make sure one exists.
		int semiColon = connectionUrl.indexOf ( ";" );
		// Only the first colon matters; the address or "localhost" is what comes before it.
		int fullColon = connectionUrl.indexOf (":");
		// A null URL fails earlier, at trim, with a NullPointerException.
		if (!(fullColon != -1)) throw new IllegalArgumentException ("Invalid server URL String. Full colon missing " + connectionUrl);
		// This never throws, since fullColon is at most length - 1; an empty UUID or channel is
		// caught later.
		if (connectionUrl.length () < (fullColon + 1)) throw new IllegalArgumentException ("Invalid server URL String. UUID missing " + connectionUrl);

		// Make sure the connection url is terminated correctly - specifically put a semicolon if we dont have one.
		if (!connectionUrl.endsWith (";")) connectionUrl += ";";

		// Now, if we are connecting to a UUID server, then the target must be "localhost" which acts as a marker that we are looking
		// for a UUID registration. Otherwise, the target must be a device address of 12 hex chars.
		if (connectionUrl.startsWith ("localhost:")) {
			String uuid = null;
			// [SUBSTRING] from the full colon until the first semicolon, if they exist.
			String to = connectionUrl.substring (fullColon + 1);
			// Any semicolon is found after the colon here; the semicolon found in the whole URL is
			// overwritten.
			semiColon = to.indexOf (";");
			// if semicolon is -1, then the UUID is the whole string minus localhost:
			if (semiColon == -1) {
				// Never reached, because a semicolon was appended to the URL above.
				uuid = to.trim ();
			} else uuid = to.substring (0, semiColon).trim ();
			// Validate the UUID: more than 8 characters is a long UUID, otherwise a short one.
			try {
				// The objects are built only to validate the text; for example, "1101" is parsed
				// as a short UUID and a 32-digit string as a long one.
				if (uuid.length () > 8) new UUID (uuid, false); else new UUID (uuid, true);
				returner.put ("ADDRESS", "localhost");
				returner.put ("UUID", uuid);
			} catch (Exception ex) {
				// Whatever exception UUID parsing throws becomes an IllegalArgumentException with
				// the original message.
				throw new IllegalArgumentException ("Invalid UUID: " + ex.getMessage ());
			}
			if (semiColon != -1) {
				// Holds every pair, each ending in a semicolon thanks to the one appended above.
				String subSub = to.substring (semiColon + 1);
				// Look through substring to find all the key=value parts (semicolon terminated)
				int x = 0;
				int mark = subSub.indexOf ( ";", x);
				// Empty text between two semicolons has no equals sign, so ";;" makes the URL
				// invalid.
				while (mark != -1) {
					// GET the pair as a string - between x and mark
					String b = subSub.substring (x, mark);
					// Find the = sign; the key is before it, the value after it.
					int eqMark = b.indexOf ("=");
					// For example, "encrypt" with no "=" makes the whole URL invalid.
					if (eqMark == -1) throw new IllegalArgumentException ("Equals sign missing in key-value pair " + b);
					// Only the first "=" splits the pair, so "a=b=c" gives key "a" and value
					// "b=c".
					String keyValue = b.substring ((eqMark + 1));
					String keyName = b.substring (0, eqMark);
					// Store the trimmed pair.
					returner.put (keyName.trim (), keyValue.trim ());
					x = mark + 1;
					mark = subSub.indexOf (";", x);
				}
			}
			// authorize is defaulted only for localhost URLs, so address URLs leave it out unless
			// given.
			defaultToFalse (returner, "authorize");
		} else {
			// The first part before the colon will be the mac address.
			String mac = connectionUrl.substring (0, fullColon);
			// The address must be exactly 12 hex digits with no separators, for example
			// 001122AABBCC.
			if (mac.length () != 12) throw new IllegalArgumentException ("Invalid address length: " + mac);
			if (!BtUtils.isHexString (mac)) throw new IllegalArgumentException ("Invalid address . Not hexadecimal string: " + mac);
			// [SUBSTRING] from the full colon on.
			String to = connectionUrl.substring (fullColon);
			// Get the offset of the first colon and semicolon
			int colon = to.indexOf (":");
			// The string starts at the colon, so the colon is found at 0 and the channel begins at
			// 1.
			semiColon = to.indexOf (";");
                        // if semicolon is -1, then channel is the rest of the string after the colon
                        String channel = null;
			// Never true, since a semicolon was appended; the channel always ends at the first
			// semicolon.
			if (semiColon == -1) {
				// Channel is up until end of string, stripped from a colon
				channel = to.substring (colon + 1);
                        } else channel = to.substring ((colon + 1), semiColon);
                        // Only the channel is trimmed; spaces inside the address make it fail the
                        // length or hex check.
                        channel = channel.trim ();
			// Check that the channel is a number.
			try { Integer.parseInt (channel); // Just test to see if this doesnt throw a NumberFormatException.
				// The address is stored as given, keeping its letter case.
				returner.put ("ADDRESS", mac);
				returner.put ("CHANNEL", channel);
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException ("Invalid server channel. Not a number: " + channel);
			}
			if (semiColon != -1) {
				// The same pair rules apply as in the localhost case.
				String subSub = to.substring (semiColon + 1);
				// Look through substring to find all the key=value parts (semicolon terminated)
				int x = 0;
				int mark = subSub.indexOf ( ";", x);
				while (mark != -1) {
					// GET the pair as a string - between x and mark
					String b = subSub.substring (x, mark);
					// Find the = sign; the key is before it, the value after it.
					int eqMark = b.indexOf ("=");
					// A pair without "=" makes the whole URL invalid.
					if (eqMark == -1) throw new IllegalArgumentException ("Equals sign missing in key-value pair " + b);
					// Only the first "=" splits the pair.
					String keyValue = b.substring ((eqMark + 1));
					String keyName = b.substring (0, eqMark);
					// Store the trimmed pair.
					returner.put (keyName.trim (), keyValue.trim ());
					x = mark + 1;
					mark = subSub.indexOf (";", x);
				}
			}
		}
		// Finally, make sure the boolean keys are present, defaulting to false.
		defaultToFalse (returner, "master");
		// Any value other than "true" in any letter case becomes "false".
		defaultToFalse (returner, "encrypt");
		// After these calls all three keys are always present, holding "true" or "false".
		defaultToFalse (returner, "authenticate");
		return returner;
	}

	/**
	 * Used for the boolean keywords of the Hashtable result of parseConnectionUrl.
	 * If the value is missing or is not "true" (ignoring case), it is set to "false".
	 */
	private static void defaultToFalse (Hashtable keySet, String keyName) {
		// Every value in the table is a String, so this cast cannot fail.
		Object b = keySet.get (keyName);
		if (b == null) {
			// A missing key is added as "false", so callers never get null for it.
			keySet.put (keyName, "false");
		} else if (!(((String)b).toLowerCase ()).equals ("true"))
			keySet.put (keyName, "false");
	}
}
