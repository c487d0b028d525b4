/*
 * Opens a Connection from a URL, access mode and timeout flag.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface ConnectionFactory {
	public Connection openConnection(String url, int mode, boolean timeouts) throws IOException;
}
