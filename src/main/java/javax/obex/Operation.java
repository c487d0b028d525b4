package javax.obex;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * One PUT or GET: its headers, its response code and the streams of its body.
 */
public interface Operation extends StreamConnection {
	public HeaderSet getReceivedHeaders() throws IOException;

	/**
	 * On the server, this is CONTINUE until a final code is set.
	 */
	public int getResponseCode() throws IOException;
}
