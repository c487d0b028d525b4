package javax.bluetooth;

import javax.microedition.io.Connection;

/**
 * A server of L2CAP channels. This implementation opens none; the type is known for the checks on
 * notifiers.
 */
public interface L2CAPConnectionNotifier extends Connection {
}
