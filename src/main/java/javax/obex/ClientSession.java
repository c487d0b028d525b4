/*
 * Declares the client's OBEX requests. FileShare calls them in the order connect, put or get, then
 * disconnect, and closes the session last; put and get give an Operation whose streams carry the
 * body.
 */
package javax.obex;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The client side of an OBEX session.
 */
public interface ClientSession extends Connection {
	public void setAuthenticator(Authenticator auth);

	public HeaderSet createHeaderSet();

	public void setConnectionID(long id);

	public long getConnectionID();

	public HeaderSet connect(HeaderSet headers) throws IOException;

	public HeaderSet disconnect(HeaderSet headers) throws IOException;

	public HeaderSet setPath(HeaderSet headers, boolean backup, boolean create) throws IOException;

	public HeaderSet delete(HeaderSet headers) throws IOException;

	public Operation get(HeaderSet headers) throws IOException;

	public Operation put(HeaderSet headers) throws IOException;
}
