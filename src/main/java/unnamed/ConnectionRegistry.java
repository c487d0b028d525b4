package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.bluetooth.DataElement;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connection;

/**
 * Static tables that every thread shares without synchronization; service records are keyed by
 * their handle, attribute 0x0000.
 */
public class ConnectionRegistry {
	private static HashMap connectionsByDevice = new HashMap();
	private static ArrayList connections = new ArrayList();
	private static HashMap recordsByHandle = new HashMap();

	/**
	 * A record without a handle attribute is never stored, so it always gives false here.
	 */
	public static boolean hasRecord(ServiceRecordImpl record) {
		DataElement handle = record.getAttributeValue(BluetoothConstants.SERVICE_RECORD_HANDLE);
		if (handle != null) {
			long h = handle.getLong();
			return recordsByHandle.containsKey(new Long(h));
		} else {
			return false;
		}
	}

	/**
	 * A second record with the same handle replaces the first one; a record without a handle is
	 * ignored.
	 */
	public static void addRecord(ServiceRecordImpl record) {
		DataElement handle = record.getAttributeValue(BluetoothConstants.SERVICE_RECORD_HANDLE);
		if (handle != null) {
			long h = handle.getLong();
			recordsByHandle.put(new Long(h), record);
		}
	}

	public static void removeRecord(ServiceRecordImpl record) {
		DataElement handle = record.getAttributeValue(BluetoothConstants.SERVICE_RECORD_HANDLE);
		if (handle != null) {
			long h = handle.getLong();
			recordsByHandle.remove(new Long(h));
		}
	}

	public static void updateRecord(ServiceRecordImpl record) {
		DataElement handle = record.getAttributeValue(BluetoothConstants.SERVICE_RECORD_HANDLE);
		if (handle != null) {
			long h = handle.getLong();
			recordsByHandle.put(new Long(h), record);
		}
	}

	public static ServiceRecordImpl getRecord(long handle) {
		return (ServiceRecordImpl) recordsByHandle.get(new Long(handle));
	}

	public static void addConnection(Connection conn) {
		connections.add(conn);
	}

	public static boolean containsConnection(Connection conn) {
		return connections.contains(conn);
	}

	/**
	 * Associates a connection with a RemoteDevice.
	 * 
	 * @param dev
	 *            the device the connection belongs to
	 * @param conn
	 *            the connection to associate with the device
	 * @return always false
	 */
	public static boolean addDeviceConnection(RemoteDevice dev, Connection conn) {
		boolean wasRegistered = false;
		ArrayList list = null;
		// Adding the same connection twice puts it in the device list twice, and
		// removeDeviceConnection takes out one copy at a time.
		if (connectionsByDevice.containsKey(dev)) {
			list = (ArrayList)connectionsByDevice.get(dev);
		} else {
			list = new ArrayList();
		}
		list.add(conn);
		connectionsByDevice.put(dev, list);
		return wasRegistered;
	}
	
	/**
	 * Removes a connection of a device.
	 * @param dev the device of the connection
	 * @param conn the connection to be removed
	 */
	public static void removeDeviceConnection(RemoteDevice dev, Connection conn) {
		if (!connectionsByDevice.containsKey(dev)) {
			// the device had no open connection
			return;
		} 
		ArrayList list = (ArrayList)connectionsByDevice.get(dev);
		list.remove(conn);
		// Drops the device key once it has no connections left, so findDevice never scans empty
		// lists.
		if (list.isEmpty()) {
			connectionsByDevice.remove(dev);
		}
	}
	
	/**
	 * Find the remote device associated with an open Bluetooth connection.
	 * @param conn the connection the device should be found for
	 * @return the remote device the connection is associated with, or null
	 * if no such device was found.
	 */
	public static RemoteDevice findDevice(Connection conn) {
		// Scans every device in turn, so the time grows with the number of devices; the first
		// device found that lists conn is returned.
		Iterator iter = connectionsByDevice.keySet().iterator();
		RemoteDevice dev = null;
		while (iter.hasNext()) {
			dev = (RemoteDevice)iter.next();
			ArrayList conns = (ArrayList)connectionsByDevice.get(dev);
			if (conns.contains(conn)) {
				return dev;
			}
		}
		return null;
	}
}
