package javax.obex;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The server side of OBEX: each accepted client is served by the given handler.
 */
public interface SessionNotifier extends Connection {
	/**
	 * The handler's methods return the response code of each reply.
	 */
	public Connection acceptAndOpen(ServerRequestHandler handler) throws IOException;

	public Connection acceptAndOpen(ServerRequestHandler handler, Authenticator auth) throws IOException;
}
