package unnamed;

import com.jsrsoft.bt.bcc.AuthorizationListener;
import com.jsrsoft.bt.bcc.BCC;
import com.jsrsoft.eb.nw.CH;
import com.jsrsoft.eb.nw.SH;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * A btspp server: it listens on a server channel of its own and offers its service under a record
 * whose protocol list is L2CAP, then RFCOMM with that channel. The record is registered on the first
 * acceptAndOpen, unless the url said register=false.
 */
public class SppServerConnection implements StreamConnectionNotifier {
	/**
	 * The largest packet this side sends, the default MTU of L2CAP.
	 */
	private static final int TRANSMIT_MTU = 672;

	private String serviceName = null;

	private boolean authorize = false;

	private boolean register = true;

	/**
	 * Set on the first acceptAndOpen. close undoes the registration only when this is set.
	 */
	private boolean registered = false;

	private boolean closed = false;

	private int channel = 0;

	private UUID uuid = null;

	private ServiceRecordImpl serviceRecord = null;

	public SppServerConnection(String serviceUuid, boolean authorize, String serviceName,
			boolean authenticate, boolean encrypt, boolean master, boolean register)
			throws IOException {
		this.authorize = authorize;
		this.serviceName = serviceName;
		this.register = register;
		// Up to 8 hex digits make a short UUID. Longer strings are taken as 128-bit.
		if (serviceUuid.length() > 8) {
			uuid = new UUID(serviceUuid, false);
		} else {
			uuid = new UUID(serviceUuid, true);
		}
		// The channel is taken at construction, so the record can name it before any accept.
		channel = CH.gch().listen();
		// The record is built here, so getServiceRecord works before registration.
		serviceRecord = ServiceRecordFactory.createSerialPortRecord(uuid, serviceName, channel);
	}

	public StreamConnection acceptAndOpen() throws IOException {
		if (closed) {
			throw new IOException(
					"Cannot accept connections. This notifier has already been closed.");
		}
		// Registration happens once, on the first accept. register=false skips both the SH call
		// and the ConnectionRegistry entry.
		if (register && !registered) {
			int handle = SH.gsh().r(serviceRecord.toByteArray(), channel,
					uuid.to128ByteArray(), serviceName);
			// The handle returned is stored in the record. close passes it back.
			serviceRecord.setServiceInfo(handle, channel, uuid);
			ConnectionRegistry.addRecord(serviceRecord);
			registered = true;
		}
		int linkId = CH.gch().accept(channel);
		ServerConnection conn = new ServerConnection(linkId, serviceRecord);
		RemoteDevice dev = new RemoteDevice(CH.gch().getPeer(linkId));
		// The connection is recorded under its peer before authorization is asked.
		ConnectionRegistry.addDeviceConnection(dev, conn);
		// Authorization comes after accept, since the peer is known only then.
		if (authorize) {
			AuthorizationListener listener = BCC.getAuthorizationListener();
			// without a listener to ask, the connection is not authorized
			if (listener == null || !listener.authorizeConnectionRequest(dev, serviceRecord)) {
				// The refused link is closed. The notifier stays open for the next accept.
				conn.close();
				throw new IOException("Authorization Failed.");
			}
		}
		return conn;
	}

	public void close() throws IOException {
		if (!closed) {
			closed = true;
			CH.gch().closeServer(channel);
			// The record is unregistered only if it was registered.
			if (registered) {
				SH.gsh().r1(serviceRecord.getRecordHandle(), serviceRecord.toByteArray(),
						channel, uuid.to128ByteArray(), serviceName);
				ConnectionRegistry.removeRecord(serviceRecord);
			}
		}
	}

	public ServiceRecordImpl getServiceRecord() {
		return serviceRecord;
	}

	public int getServerChannel() {
		return channel;
	}

	/**
	 * A fixed value, not negotiated per link.
	 */
	public int getTransmitMtu() {
		return TRANSMIT_MTU;
	}
}
