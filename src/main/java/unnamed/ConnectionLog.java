package unnamed;

import java.io.PrintStream;

/**
 * This class provides logging functionality for Bluetooth Connections for J2ME.
*/

public class ConnectionLog {
	
	/**
	 * Verbose logging flag.
	 */
	public static final boolean VERBOSE = false;
	
	/**
	 * Debug logging flag.
	 */
	public static final boolean DEBUG = true;
	
	/**
	 * Trace logging flag.
	 */
	public static final boolean TRACE = false;
	
	/**  
	 * To disable the console logging
	 * @see #setLevel(int)
	 */
	public static final int LEVEL_NONE = 0x0;
	
	/**  
	 * To enable console logging for all levels
	 * @see #setLevel(int)
	 */
	public static final int LEVEL_ALL = 0xFFFF;
	/**  
	 * To enable error messages.
	 * @see #setLevel(int)
	 */
	public static final int LEVEL_ERROR=0x0001;
	/**  
	 * To enable warning messages.
	 * @see #setLevel(int)
	 */
	public static final int LEVEL_WARN=0x0002;
	/**  
	 * To enable info messages.
	 * @see #setLevel(int)
	 */
	public static final int LEVEL_INFO=0x0004;
	/**  
	 * To enable debug messages.
	 * @see #setLevel(int)
	 */
	public static final int LEVEL_DEBUG=0x0008;
	/**  
	 * To enable trace messages.
	 * @see #setLevel(int)
	 */
	public static final int LEVEL_TRACE=0x0010;
	/**  
	 * To enable data messages.
	 * @see #setLevel(int)
	 */
	public static final int LEVEL_DATA=0x0020;
	/**  
	 * To enable packet messages.
	 * @see #setLevel(int)
	 */
	public static final int LEVEL_PACKET=0x0040;
	/**  
	 * To enable io messages.
	 * @see #setLevel(int)
	 */
	public static final int LEVEL_IO=0x0080;
	/**  
	 * To enable extra messages.
	 * @see #setLevel(int)
	 */
	public static final int LEVEL_EXTRA=0x0100;

	/**
	 * Logging stays off until setOutput or initDefault is called and a level other than LEVEL_NONE
	 * is set.
	 */
	private static int level=LEVEL_NONE;
	private static PrintStream out=null;
	private static boolean initialized=false;
	
	/**  
	 * Call this method to make the logger initialize with the default settings.
	 * The console output will be set to standard out.
	 */
	public static void initDefault() {
		setOutput(System.out);
	}
	
	/**
	 * Any call marks the logger initialized, so a null stream here causes NullPointerException on
	 * the first enabled log call.
	 */
	public static void setOutput(PrintStream out) {
		ConnectionLog.out = out;
		ConnectionLog.initialized = true;
	}
	
	/**  
	 * Call this method to make the logger show the messages of the specified level.
	 * @param level the level for which to show messages. 
	 * Multiple levels can be specified when the levels are first OR-ed.
	 * For example: ConnectionLog.setLevel(ConnectionLog.LEVEL_DATA | ConnectionLog.LEVEL_TRACE | ConnectionLog.LEVEL_INFO)
	 * @see #LEVEL_NONE
	 * @see #LEVEL_INFO
	 * @see #LEVEL_DATA
	 * @see #LEVEL_IO
	 */
	public static void setLevel(int level) {
		ConnectionLog.level = level;
	}
	
	/**  
	 * Call this method to print a message to the set output stream. The message will only be sent
	 * out if the set logging level is enabled for the given level.
	 * @param level the level for this message.
	 * @see #LEVEL_NONE
	 * @see #LEVEL_INFO
	 * @see #LEVEL_DATA
	 * @see #LEVEL_IO
	 */
	public static void log(int level, String str) {
		if (!ConnectionLog.initialized)
			return;
		// A message prints when any of its level bits is set in the current level; for example, a
		// level of 0x0003 shows both ERROR and WARN messages.
		int flag=ConnectionLog.level & level;
		if(flag!=0) {
			out.println(str);
			out.flush();
		}
	}
	
	/**  
	 * Used to check whether some level of logging is enabled. It can be used to avoid creating
	 * the message string if there is no need for it.
	 * @return true if any level of logging is enabled.
	 */
	public static boolean isAnyLevelEnabled() {
		// Only checks that some level is set; it ignores whether an output stream has been given.
		if (ConnectionLog.level == ConnectionLog.LEVEL_NONE)
			return false;
		else
			return true;
	}
	
	/**  
	 * Call this method to print the stack trace to the set output stream. The trace will only be sent
	 * out if the set logging level is enabled for the given level.
	 * @param level the level for this logging operation.
	 * @see #LEVEL_NONE
	 * @see #LEVEL_INFO
	 * @see #LEVEL_DATA
	 * @see #LEVEL_IO
	 */
	public static void logThrowable(int level, Throwable t) {
		if (!ConnectionLog.initialized)
			return;
		// Uses the same bit test as log, so a throwable is printed when any of its level bits is
		// enabled.
		int flag=ConnectionLog.level & level;
		if(flag!=0) {
			t.printStackTrace(out);
			out.flush();
		}
	}
}
