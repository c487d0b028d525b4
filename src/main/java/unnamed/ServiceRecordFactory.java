package unnamed;

import javax.bluetooth.DataElement;
import javax.bluetooth.UUID;

/**
 * Convenience class for creating ServiceRecords
 */
public class ServiceRecordFactory implements BluetoothConstants {

	/**
	 * The first handle given out is 0x10001, because the counter is increased before it is
	 * returned.
	 */
	private static long nextRecordHandle = 0x10000;

	/**
	 * Allocates a ServiceRecord handle. This method is not threadsafe.
	 */
	private static long allocateRecordHandle() {
		// Unsynchronized, so two threads creating records at once can receive the same handle.
		return ++nextRecordHandle;
	}

	/**
	 * Constructs a new ServiceRecord from a specification.
	 * @param serviceClassUuid service Class UUID
	 * @param serviceName service name
	 * @param channelNumber service's channel number
	 *
	 * @return ServiceRecord
	 */
	public static ServiceRecordImpl createSerialPortRecord(UUID serviceClassUuid, String serviceName, int channelNumber) {

		// Every attribute of the record is filled in below; nothing is taken from the constructor.
		ServiceRecordImpl record = new ServiceRecordImpl(null);

		// allocate record handle
		long handle = allocateRecordHandle();

		// ServiceRecordHandle (0x0000)
		record.putAttribute(
			SERVICE_RECORD_HANDLE,
			new DataElement(DataElement.U_INT_4, handle) );

		// fill 'ServiceClassIDList' attribute (0x0001)
		DataElement serviceClassList = new DataElement(DataElement.DATSEQ);
		// The service class UUID comes first in the class list, followed by the serial port UUID.
		serviceClassList.addElement(new DataElement(DataElement.UUID, serviceClassUuid));
		serviceClassList.addElement(new DataElement(DataElement.UUID, SERIAL_PORT_UUID));
		record.putAttribute(SERVICE_CLASS_ID_LIST, serviceClassList);

		// ProtocolDescriptorList (0x0004)
		DataElement protocolDescriptorList = new DataElement(DataElement.DATSEQ);
		DataElement l2capProtocolDescriptorList = new DataElement(DataElement.DATSEQ);
			// The protocol list holds an L2CAP entry, then RFCOMM followed by the channel number,
			// where clients read it to connect.
			l2capProtocolDescriptorList.addElement(new DataElement(DataElement.UUID, L2CAP_UUID));
			protocolDescriptorList.addElement(l2capProtocolDescriptorList);
			DataElement rfcommProtocolDescriptorList = new DataElement(DataElement.DATSEQ);
			rfcommProtocolDescriptorList.addElement(new DataElement(DataElement.UUID, RFCOMM_UUID));
			// U_INT_1 holds 0 to 255, so a channel number outside that range fails when the
			// element is built.
			rfcommProtocolDescriptorList.addElement(new DataElement(DataElement.U_INT_1, channelNumber));
			protocolDescriptorList.addElement(rfcommProtocolDescriptorList);
		record.putAttribute(PROTOCOL_DESCRIPTOR_LIST, protocolDescriptorList);

		// ServiceName
		DataElement name = new DataElement(DataElement.STRING, serviceName);
		// 0x0100 is the attribute ID of the service name in the primary language.
		record.putAttribute( SERVICE_NAME, name);

		// BrowseGroupList (0x0005)
		DataElement browseGroupList = new DataElement(DataElement.DATSEQ);
		// Listing the public browse group lets clients find the record by browsing.
		browseGroupList.addElement(new DataElement(DataElement.UUID, PUBLIC_BROWSE_UUID));
		record.putAttribute(BROWSE_GROUP_LIST, browseGroupList);

		return record;
	}

	/**
	 * Constructs a new ServiceRecord from a specification.
	 * @param serviceClassUuid service Class UUID
	 * @param serviceName service name
	 * @param channelNumber service's channel number
	 *
	 * @return ServiceRecord
	 */
	public static ServiceRecordImpl createObexServiceRecord(UUID serviceClassUuid, String serviceName, int channelNumber) {

		ServiceRecordImpl record = new ServiceRecordImpl(null);

		// allocate record handle
		long handle = allocateRecordHandle();

		// ServiceRecordHandle (0x0000)
		record.putAttribute(
			SERVICE_RECORD_HANDLE,
			new DataElement(DataElement.U_INT_4, handle) );

		// fill 'ServiceClassIDList' attribute (0x0001)
		DataElement serviceClassList = new DataElement(DataElement.DATSEQ);
		// The service class UUID comes first in the class list, followed by the serial port UUID.
		serviceClassList.addElement(new DataElement(DataElement.UUID, serviceClassUuid));
		serviceClassList.addElement(new DataElement(DataElement.UUID, SERIAL_PORT_UUID));
		record.putAttribute(SERVICE_CLASS_ID_LIST, serviceClassList);

		// ProtocolDescriptorList
		DataElement protocolDescriptorList = new DataElement(DataElement.DATSEQ);

		// dataelement for l2cap
		DataElement l2capProtocolDescriptorList = new DataElement(DataElement.DATSEQ);
		// This L2CAP entry carries no protocol parameters.
		l2capProtocolDescriptorList.addElement(new DataElement(DataElement.UUID, BluetoothConstants.L2CAP_UUID));

		// add L2CAP protocol descriptor list to protocol
		protocolDescriptorList.addElement(l2capProtocolDescriptorList);

		// add RFCOMM protocol descriptor list to protocol
		DataElement rfcommProtocolDescriptorList = new DataElement(DataElement.DATSEQ);
		// The channel number belongs with the RFCOMM entry, since clients read it from there to
		// connect.
		rfcommProtocolDescriptorList.addElement(new DataElement(DataElement.UUID, BluetoothConstants.RFCOMM_UUID));
		// The channel must fit in an unsigned byte, 0 to 255.
		rfcommProtocolDescriptorList.addElement(new DataElement(DataElement.U_INT_1, channelNumber));
		protocolDescriptorList.addElement(rfcommProtocolDescriptorList);

		// add OBEX protocol descriptor list to protocol
		DataElement obexProtocolDescriptorList = new DataElement(DataElement.DATSEQ);
		obexProtocolDescriptorList.addElement(new DataElement(DataElement.UUID, BluetoothConstants.OBEX_UUID));
		protocolDescriptorList.addElement(obexProtocolDescriptorList);

		// The protocol list holds the L2CAP, RFCOMM and OBEX entries, lowest layer first.
		record.putAttribute(PROTOCOL_DESCRIPTOR_LIST, protocolDescriptorList);

		// ServiceName
		DataElement name = new DataElement(DataElement.STRING, serviceName);
		// The name is stored under 0x0100, the same ID used by the other record types.
		record.putAttribute( SERVICE_NAME, name);

		// BrowseGroupList (0x0005)
		DataElement browseGroupList = new DataElement(DataElement.DATSEQ);
		browseGroupList.addElement(new DataElement(DataElement.UUID, PUBLIC_BROWSE_UUID));
		record.putAttribute(BROWSE_GROUP_LIST, browseGroupList);

		return record;
	}


	/**
	 * Constructs a new ServiceRecord from a specification.
	 * @param serviceClassUuid service Class UUID
	 * @param serviceName service name
	 * @param channelNumber service's channel number
	 *
	 * @return ServiceRecord
	 */
	public static ServiceRecordImpl createFileTransferRecord(UUID serviceClassUuid, String serviceName, int channelNumber) {

		ServiceRecordImpl record = new ServiceRecordImpl(null);

		// allocate record handle
		long handle = allocateRecordHandle();

		// ServiceRecordHandle (0x0000)
		record.putAttribute(
			SERVICE_RECORD_HANDLE,
			new DataElement(DataElement.U_INT_4, handle) );

		// fill 'ServiceClassIDList' attribute (0x0001)
		DataElement serviceClassList = new DataElement(DataElement.DATSEQ);
		// The service class UUID comes first, and the OBEX UUID also appears in the class list.
		serviceClassList.addElement(new DataElement(DataElement.UUID, serviceClassUuid));
		serviceClassList.addElement(new DataElement(DataElement.UUID, OBEX_UUID));
		record.putAttribute(SERVICE_CLASS_ID_LIST, serviceClassList);

		// ProtocolDescriptorList
		DataElement protocolDescriptorList = new DataElement(DataElement.DATSEQ);

		// dataelement for l2cap
		DataElement l2capProtocolDescriptorList = new DataElement(DataElement.DATSEQ);
		l2capProtocolDescriptorList.addElement(new DataElement(DataElement.UUID, L2CAP_UUID));

		// add L2CAP protocol descriptor list to protocol
		protocolDescriptorList.addElement(l2capProtocolDescriptorList);

		// add RFCOMM protocol descriptor list to protocol
		DataElement rfcommProtocolDescriptorList = new DataElement(DataElement.DATSEQ);
		// The channel number travels with the RFCOMM entry, between L2CAP and OBEX.
		rfcommProtocolDescriptorList.addElement(new DataElement(DataElement.UUID, RFCOMM_UUID));
		rfcommProtocolDescriptorList.addElement(new DataElement(DataElement.U_INT_1, channelNumber));
		protocolDescriptorList.addElement(rfcommProtocolDescriptorList);

		// add OBEX protocol descriptor list to protocol
		DataElement obexProtocolDescriptorList = new DataElement(DataElement.DATSEQ);
		// The OBEX entry tops the stack and carries no parameters.
		obexProtocolDescriptorList.addElement(new DataElement(DataElement.UUID, OBEX_UUID));
		protocolDescriptorList.addElement(obexProtocolDescriptorList);

		// The protocol list holds three layers in order: L2CAP, RFCOMM, OBEX.
		record.putAttribute(PROTOCOL_DESCRIPTOR_LIST, protocolDescriptorList);

		// ServiceName
		DataElement name = new DataElement(DataElement.STRING, serviceName);
		record.putAttribute( SERVICE_NAME, name);

		// BrowseGroupList (0x0005)
		DataElement browseGroupList = new DataElement(DataElement.DATSEQ);
		browseGroupList.addElement(new DataElement(DataElement.UUID, PUBLIC_BROWSE_UUID));
		record.putAttribute(BROWSE_GROUP_LIST, browseGroupList);

		return record;
	}

}
