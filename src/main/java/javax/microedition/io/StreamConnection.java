/*
 * Declares a connection's input and output byte streams along with their Data forms;
 * ServerConnection and ObexOperation build each Data form by wrapping the matching plain stream.
 */
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection with an input and an output stream.
 */
public interface StreamConnection extends Connection {
	public InputStream openInputStream() throws IOException;

	public DataInputStream openDataInputStream() throws IOException;

	public OutputStream openOutputStream() throws IOException;

	public DataOutputStream openDataOutputStream() throws IOException;
}
