package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

/**
 * A second device for the tests: a JVM of its own on the tests' bt.air. Run as a program, it is
 * discoverable and offers an echo service over btspp and a store over btgoep; "update" on its input
 * adds attribute 0x0300 to both records.
 */
public class Peer {
	static final String ECHO_UUID = "4e0c0ffee0a14b2c8d3e5f60718293a4";

	static final String STORE_UUID = "5705e0ffee0a14b2c8d3e5f607182935";

	/**
	 * Given to the Peer JVM as bt.class; DiscoveryTest checks its major-class bits, 0x0400.
	 */
	static final int DEVICE_CLASS = 0x200404;

	private final Process process;

	private final BufferedReader out;

	final String address;

	/**
	 * The first line on the Peer's output must be the ready line; any line printed before it makes
	 * the start fail.
	 */
	private Peer(Process process, String ready) throws IOException {
		this.process = process;
		this.out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.startsWith(ready))
			throw new IOException("Peer did not start: " + line);
		address = line.substring(ready.length()).trim();
	}

	/**
	 * Starts the main class in a second JVM with the tests' class path and bt.air, and waits for
	 * the line it prints when ready, which ends with its address.
	 */
	static Peer start(String ready, String mainClass, String... args) throws IOException {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Seven fixed slots, followed by the program's own arguments.
		String[] command = new String[7 + args.length];
		command[0] = java;
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		// Both JVMs use the same bt.air, which is what lets them see each other.
		command[3] = "-Dbt.air=" + System.getProperty("bt.air");
		command[4] = "-Dbt.name=Peer";
		command[5] = "-Dbt.class=" + DEVICE_CLASS;
		command[6] = mainClass;
		System.arraycopy(args, 0, command, 7, args.length);
		// Stderr is inherited so that a failing Peer shows its errors, while stdout stays piped
		// for the ready line and the replies.
		return new Peer(new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start(), ready);
	}

	static Peer start() throws IOException {
		return start("ready", Peer.class.getName());
	}

	/**
	 * The Peer must answer each command with exactly one line, or every later reply is read out of
	 * step.
	 */
	String send(String command) throws IOException {
		OutputStream in = process.getOutputStream();
		in.write((command + "\n").getBytes());
		in.flush();
		return out.readLine();
	}

	void stop() throws InterruptedException {
		process.destroy();
		// Waits for the JVM to end, so the next test does not still see it running.
		process.waitFor();
	}

	/**
	 * Ends the JVM without letting it withdraw its entry from the range.
	 */
	void kill() throws InterruptedException {
		process.destroyForcibly();
		process.waitFor();
	}

	public static void main(String[] args) throws Exception {
		LocalDevice local = LocalDevice.getLocalDevice();
		local.setDiscoverable(DiscoveryAgent.GIAC);
		final StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open(
				"btspp://localhost:" + ECHO_UUID + ";name=PeerEcho");
		ServiceRecordImpl record = (ServiceRecordImpl) local.getRecord(server);
		Thread acceptor = new Thread(() -> {
			try {
				while (true)
					echo(server.acceptAndOpen());
			} catch (IOException e) {
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		final SessionNotifier store = (SessionNotifier) Connector.open(
				"btgoep://localhost:" + STORE_UUID + ";name=PeerStore");
		ServiceRecordImpl storeRecord = (ServiceRecordImpl) local.getRecord(store);
		Thread storer = new Thread(() -> {
			try {
				while (true)
					store.acceptAndOpen(new ServerRequestHandler());
			} catch (IOException e) {
			}
		});
		storer.setDaemon(true);
		storer.start();
		// Only after both records are registered does the Peer print "ready", so searches from the
		// tests can find them.
		while (!ConnectionRegistry.hasRecord(record) || !ConnectionRegistry.hasRecord(storeRecord))
			Thread.sleep(10); // registered on the first acceptAndOpen
		PrintStream console = System.out;
		// The address after "ready " is what the Peer constructor takes as the address.
		console.println("ready " + local.getBluetoothAddress());
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
		// End of input, which happens when the test JVM closes the pipe, ends the loop.
		for (String line; (line = commands.readLine()) != null;) {
			if (line.equals("update")) {
				record.setAttributeValue(0x0300, new DataElement(DataElement.STRING, "updated"));
				local.updateRecord(record);
				storeRecord.setAttributeValue(0x0300, new DataElement(DataElement.STRING, "updated"));
				local.updateRecord(storeRecord);
				console.println("updated");
			}
		}
		// The exit is needed because echo threads are not daemons and would otherwise keep the JVM
		// alive.
		System.exit(0);
	}

	private static void echo(final StreamConnection conn) {
		// Each connection gets its own thread, so the accept loop can take the next client at
		// once.
		new Thread(() -> {
			try (InputStream in = conn.openInputStream(); OutputStream out = conn.openOutputStream()) {
				for (int b; (b = in.read()) != -1;)
					out.write(b);
			} catch (IOException e) {
			}
		}).start();
	}
}
