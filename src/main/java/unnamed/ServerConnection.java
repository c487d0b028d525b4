/*
 * Wraps one RFCOMM link named by an integer id. The client constructor gets the id from a call
 * made with the address and channel. The server constructor takes an id and a record from
 * SppServerConnection and marks the object as server side. Every stream opened is a new object on
 * the same id.
 */
package unnamed;

import com.jsrsoft.eb.nw.CH;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * One RFCOMM link: opened by a client to an address and channel, or accepted by an
 * SppServerConnection, which hands it its service record.
 */
public class ServerConnection implements StreamConnection {

	private int linkId = 0;

	private boolean serverSide = false;

	private boolean closed = false;

	private ServiceRecordImpl serviceRecord = null;

	public ServerConnection(String address, int channel, boolean authenticate,
			boolean encrypt, boolean master) throws IOException {
		linkId = CH.gch().connect(address, channel);
	}

	public ServerConnection(int linkId, ServiceRecordImpl serviceRecord) {
		this.linkId = linkId;
		this.serviceRecord = serviceRecord;
		this.serverSide = true;
	}

	public InputStream openInputStream() throws IOException {
		return new ConnectionInputStream(linkId);
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		return new ConnectionOutputStream(linkId);
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public void close() throws IOException {
		// The flag is set before the release, so a second close does nothing even if the first one
		// threw.
		if (!closed) {
			closed = true;
			CH.gch().close(linkId);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isServerSide() {
		return serverSide;
	}

	public ServiceRecordImpl getServiceRecord() {
		return serviceRecord;
	}
}
