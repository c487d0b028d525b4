/*
 * Serves OBEX over an RFCOMM server connection. The constructor builds a btspp URL for localhost
 * from the service UUID, the optional name and four security flags, opens it through Connector and
 * prepares a file-transfer service record for the server channel it got. The first acceptAndOpen
 * passes that record, the channel and the 128-bit UUID to sdpHandler, stores the handle it returns
 * in the record and adds the record to ConnectionRegistry. Every accept then wraps the client
 * stream in a started ObexServerConnection, which takes the raw stream's place in the registry.
 */
package unnamed;

import com.jsrsoft.bt.bcc.BCC;
import com.jsrsoft.eb.nw.SH;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.obex.Authenticator;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public class BtSessionNotifier implements SessionNotifier, RecordNotifierConnection {
	private String serviceId = null;

	private String serviceName = null;

	private boolean authenticate = false;

	private boolean encrypt = false;

	private boolean master = false;

	private boolean authorize = false;

	/**
	 * Set once by close; from then on acceptAndOpen throws and close does nothing.
	 */
	private boolean closed = false;

	/**
	 * False until the first acceptAndOpen has handed the record to sdpHandler, so that happens
	 * once however many clients connect.
	 */
	private boolean started = false;

	private ServiceRecordImpl serviceRecord = null;

	private StreamConnectionNotifier notifier = null;

	private int recordHandle = 0;

	private SH sdpHandler = null;

	private UUID uuid = null;

	/**
	 * Stays -1 until the first accept reads the server channel, which lets close tell whether the
	 * record step ran.
	 */
	private int channel = -1;

	public BtSessionNotifier(String serviceUuid, boolean authorize,
			String serviceName, boolean permAuth, boolean permEncrypt,
			boolean permMaster) throws IOException {
		this.serviceId = serviceUuid;
		this.authorize = authorize;
		this.serviceName = BtUtils.normalizeName(serviceName);
		this.authenticate = permAuth;
		this.encrypt = permEncrypt;
		this.master = permMaster;

		sdpHandler = SH.gsh();

		String obex = "register=false";

		String url;
		if (this.serviceName == null) {
			url = "btspp://localhost:" + serviceUuid
					+ ";authenticate=" + permAuth + ";authorize=" + authorize
					+ ";encrypt=" + permEncrypt + ";master=" + permMaster;

		} else {
			url = "btspp://localhost:" + serviceUuid
					+ ";name=" + this.serviceName + ";authenticate=" + permAuth
					+ ";authorize=" + authorize
					+ ";encrypt=" + permEncrypt + ";master=" + permMaster;
		}

		url = url + ";" + obex;

		Connection con = Connector.open(url);
		if (con == null) {
			throw new IOException("RFCOMM Layer missing.");
		}
		// The opened connection must be both a StreamConnectionNotifier and an SppConnection, or a
		// cast fails.
		notifier = (StreamConnectionNotifier) con;

		int scn = ((SppConnection) con).getServerChannel();

		// More than 8 characters is read as a full 128-bit UUID, otherwise as a short one, the
		// same split ServerUrlParser uses.
		if (serviceUuid.length() > 8) {
			uuid = new UUID(serviceUuid, false);
		} else {
			uuid = new UUID(serviceUuid, true);
		}

		serviceRecord = ServiceRecordFactory.createFileTransferRecord(uuid, this.serviceName,
				scn);
	}

	public Connection acceptAndOpen(ServerRequestHandler handler)
			throws IOException {
		return acceptAndOpen(handler, null);
	}

	public Connection acceptAndOpen(ServerRequestHandler handler,
			Authenticator auth) throws IOException {

		if (closed) {
			throw new IOException(
					"Cannot accept connections. This notifier has already been closed.");
		}

		// register the service record on the first accept
		if (!started) {
			byte[] blankRecord = serviceRecord.toByteArray();
			channel = ((SppConnection) notifier).getServerChannel();
			recordHandle = sdpHandler.r(blankRecord, channel, uuid
					.to128ByteArray(), serviceName);

			serviceRecord.setServiceInfo(recordHandle, channel, uuid);
			ConnectionRegistry.addRecord(serviceRecord);
			started = true;
		}

		StreamConnection conn = notifier.acceptAndOpen();
		// Looked up with the raw stream, before the OBEX wrapper replaces it in the registry.
		RemoteDevice dev = ConnectionRegistry.findDevice(conn);
		boolean authenticated = false;
		if (authorize) {
			// without a listener to ask, the connection is not authorized
			if (BCC.getAuthorizationListener() == null) {
				authenticated = false;
			} else {
				authenticated = BCC.getAuthorizationListener()
						.authorizeConnectionRequest(dev, serviceRecord);
			}
			// The raw stream is closed before throwing, so the refused client does not keep it
			// open.
			if (!authenticated) {
				conn.close();
				throw new IOException("Authorization Failed.");
			}

		}
		ObexServerConnection obc = new ObexServerConnection(conn, handler,
				serviceRecord);
		ConnectionRegistry.addDeviceConnection(dev, obc);
		ConnectionRegistry.removeDeviceConnection(dev, conn);
		obc.start();
		return obc;

	}

	/**
	 * closed is set only after notifier.close returns, so if that throws, a later call runs the
	 * whole close again, record step included.
	 */
	public void close() throws IOException {
		if (!closed) {
			if (channel != -1) {
				sdpHandler.r1(serviceRecord.getRecordHandle(), serviceRecord.toByteArray(),
						channel, uuid.to128ByteArray(), serviceName);
				ConnectionRegistry.removeRecord(serviceRecord);
			}
			notifier.close();
			closed = true;
		}
	}

	public ServiceRecordImpl getServiceRecord() {
		return serviceRecord;
	}
}
