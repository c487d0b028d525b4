package unnamed;

import java.io.IOException;

/**
 * A connection that opens itself from a url with its leading "//".
 */
public interface ConnectionBase {
	/**
	 * The url starts with "//", as Connector passes it on.
	 */
	public void openConnection(String url, int mode, boolean timeouts) throws IOException;
}
