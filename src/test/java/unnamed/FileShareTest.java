/*
 * Runs the FileShare example end to end: a server in a second JVM serving a share directory, with
 * put and get run in this JVM through FileShare.main. Each client run's printed output is captured
 * and checked. 160 and 196 are the decimal values of the OBEX OK and Not Found response codes.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import example.FileShare;

/**
 * The example as its README runs it: a server in a second JVM, and put and get from this one.
 */
class FileShareTest {

	/**
	 * Runs FileShare.main with the given arguments and returns what it printed to System.out; the
	 * console is restored in finally, even if main throws.
	 */
	private static String run(String... args) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			FileShare.main(args);
		} finally {
			System.setOut(console);
		}
		return printed.toString();
	}

	@Test
	void aFilePutIntoTheShareComesBackWithGet() throws Exception {
		File dir = new File("target/share");
		File note = new File("target/note.txt");
		Files.write(note.toPath(), "hello from the test".getBytes());
		// The peer waits until the server prints a line starting with "Serving".
		Peer server = Peer.start("Serving", "example.FileShare", "server", dir.getPath());
		try {
			// A missing local file is reported without any output from a transfer.
			assertEquals("No such file: target/missing.txt\n", run("put", "target/missing.txt"));
			assertTrue(run("put", note.getPath()).endsWith("Put: 160\n"));
			assertEquals("hello from the test", new String(Files.readAllBytes(new File(dir, "note.txt").toPath())));
			assertTrue(run("get", "note.txt").endsWith("Get: 160\nhello from the test\n"));
			// A get of a missing file ends with an empty content line.
			assertTrue(run("get", "missing.txt").endsWith("Get: 196\n\n"));
		} finally {
			server.stop();
		}
	}
}
