package javax.bluetooth;

import javax.microedition.io.Connection;

/**
 * An L2CAP channel. This implementation opens none; the type is known for the checks on
 * connections.
 */
public interface L2CAPConnection extends Connection {
}
