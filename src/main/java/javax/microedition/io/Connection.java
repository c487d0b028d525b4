package javax.microedition.io;

import java.io.IOException;

/**
 * The most basic type of connection; every connection that Connector opens is one.
 */
public interface Connection {
	/**
	 * In ServerConnection and SppServerConnection, a second call has no effect.
	 */
	public void close() throws IOException;
}
