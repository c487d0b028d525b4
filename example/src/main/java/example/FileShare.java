/*
 * Shares one folder between devices over OBEX. The server opens a btgoep notifier under
 * SERVICE_UUID and serves clients one after another, without end. It stores each PUT body as a
 * file in its folder and answers each GET with a file's bytes. A client finds that service by its
 * UUID, connects and runs one PUT or GET. It then prints the response code and closes down. The
 * NAME header is what ties a client's file to the server's file.
 */
package example;

import com.jsrsoft.bt.bcc.BCC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

/**
 * An application of the library: shares the files of a folder over OBEX.
 * <pre>
 * server DIR   offers DIR: a PUT stores a file in it, a GET of a name gives the file back
 * put FILE     finds the service and puts FILE into its folder
 * get NAME     finds the service and prints the file NAME of its folder
 * </pre>
 */
public class FileShare {
	/**
	 * The server url and the client search both use this UUID, so the two sides find each other
	 * only while it is the same on both.
	 */
	private static final String SERVICE_UUID = "5a1f0e5e4c3b4d2a9e8f7a6b5c4d3e2f";

	public static void main(String[] args) throws IOException {
		if (args.length == 2 && args[0].equals("server")) {
			serve(new File(args[1]));
		} else if (args.length == 2 && args[0].equals("put")) {
			put(new File(args[1]));
		} else if (args.length == 2 && args[0].equals("get")) {
			get(args[1]);
		} else {
			System.out.println("usage: FileShare server DIR | put FILE | get NAME");
		}
	}

	private static void serve(final File dir) throws IOException {
		// The folder must exist before a PUT can create a file in it; a folder that already exists
		// is left as it is.
		dir.mkdirs();
		LocalDevice local = LocalDevice.getLocalDevice();
		local.setDiscoverable(DiscoveryAgent.GIAC);
		// The url below asks for authorization, and this listener grants it for every device and
		// record.
		BCC.setAuthorizationListener((device, record) -> true);
		SessionNotifier notifier = (SessionNotifier) Connector.open("btgoep://localhost:" + SERVICE_UUID
				+ ";name=FileShare;authorize=true");
		System.out.println("Serving " + dir + " on " + local.getBluetoothAddress());
		// Each call serves one client with a fresh handler; the loop ends only by an exception.
		while (true) {
			notifier.acceptAndOpen(new ServerRequestHandler() {
				public int onPut(Operation op) {
					try (InputStream in = op.openInputStream();
							OutputStream out = new FileOutputStream(new File(dir, name(op)))) {
						in.transferTo(out);
						return ResponseCodes.OBEX_HTTP_OK;
					} catch (IOException e) {
						return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
					}
				}

				public int onGet(Operation op) {
					try (OutputStream out = op.openOutputStream()) {
						File file = new File(dir, name(op));
						// A name that is not a regular file in the folder is answered with
						// NOT_FOUND.
						if (!file.isFile())
							return ResponseCodes.OBEX_HTTP_NOT_FOUND;
						out.write(read(file));
						return ResponseCodes.OBEX_HTTP_OK;
					} catch (IOException e) {
						return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
					}
				}
			});
		}
	}

	private static String name(Operation op) throws IOException {
		return (String) op.getReceivedHeaders().getHeader(HeaderSet.NAME);
	}

	private static byte[] read(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Finds the service and connects to it, or gives null when no device offers it.
	 */
	private static ClientSession connect() throws IOException {
		// No authentication, no encryption and no master role are asked for; a null url means no
		// device in range offered the UUID.
		String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
				new UUID(SERVICE_UUID, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		if (url == null) {
			System.out.println("No FileShare service in range");
			return null;
		}
		ClientSession session = (ClientSession) Connector.open(url);
		// CONNECT is sent without headers; its code is only printed, and the session is returned
		// whatever that code was.
		System.out.println("Connect: " + session.connect(null).getResponseCode());
		return session;
	}

	private static void put(File file) throws IOException {
		if (!file.isFile()) {
			System.out.println("No such file: " + file);
			return;
		}
		ClientSession session = connect();
		if (session == null)
			return;
		HeaderSet headers = session.createHeaderSet();
		// Only the last part of the path is sent, so the server stores the file directly in its
		// folder.
		headers.setHeader(HeaderSet.NAME, file.getName());
		Operation op = session.put(headers);
		// Closing the stream ends the body, so the response code read below is the server's answer
		// to the whole PUT.
		try (OutputStream out = op.openOutputStream()) {
			out.write(read(file));
		}
		System.out.println("Put: " + op.getResponseCode());
		op.close();
		session.disconnect(null);
		session.close();
	}

	private static void get(String name) throws IOException {
		ClientSession session = connect();
		if (session == null)
			return;
		HeaderSet headers = session.createHeaderSet();
		headers.setHeader(HeaderSet.NAME, name);
		Operation op = session.get(headers);
		// The whole body is kept in memory and printed as text in the platform charset.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try (InputStream in = op.openInputStream()) {
			in.transferTo(content);
		}
		System.out.println("Get: " + op.getResponseCode());
		System.out.println(content.toString());
		op.close();
		session.disconnect(null);
		session.close();
	}
}
