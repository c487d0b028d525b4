package javax.microedition.io;

import java.io.IOException;

/**
 * A server connection that waits for clients and gives a StreamConnection for each.
 */
public interface StreamConnectionNotifier extends Connection {
	/**
	 * SppServerConnection throws here once it has been closed.
	 */
	public StreamConnection acceptAndOpen() throws IOException;
}
