package javax.microedition.io;

import java.io.IOException;

import unnamed.GoepConnectionFactory;
import unnamed.SppConnection;

/**
 * Opens the connections of this implementation by the scheme of their url: btspp and btgoep.
 */
public class Connector {
	/**
	 * The modes are bit flags: READ_WRITE is READ | WRITE.
	 */
	public static final int READ = 1;

	public static final int WRITE = 2;

	public static final int READ_WRITE = 3;

	private Connector() {
	}

	public static Connection open(String name) throws IOException {
		return open(name, READ_WRITE, false);
	}

	public static Connection open(String name, int mode) throws IOException {
		return open(name, mode, false);
	}

	/**
	 * The part of the url after the scheme, starting with "//", goes to the connection of that
	 * scheme.
	 */
	public static Connection open(String name, int mode, boolean timeouts) throws IOException {
		// Without a colon, the whole name becomes the scheme, and open throws below.
		int colon = name.indexOf(':');
		String scheme = (colon == -1) ? name : name.substring(0, colon);
		// The rest keeps its leading "//", which ConnectionBase expects.
		String rest = name.substring(colon + 1);
		if (scheme.equals("btspp")) {
			// A btspp connection opens itself. A btgoep connection comes from a factory, which
			// decides the type of connection returned.
			SppConnection connection = new SppConnection();
			connection.openConnection(rest, mode, timeouts);
			return connection;
		} else if (scheme.equals("btgoep")) {
			return new GoepConnectionFactory().openConnection(rest, mode, timeouts);
		}
		// Every scheme other than btspp and btgoep is refused.
		throw new IOException("Unsupported connection scheme: " + scheme);
	}
}
