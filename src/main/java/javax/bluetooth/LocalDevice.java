/*
 * Gives one shared LocalDevice whose queries and discoverability calls go through a static LD
 * handle that the private constructor fetches, while getProperty uses the BCC reference set when
 * the class loads. getRecord maps a server notifier to its local service record. updateRecord
 * checks a changed record against the one held by ConnectionRegistry, calls r1 and then r on an SH
 * handle, and keeps the handle that r returns. Instance methods read static fields, so
 * getLocalDevice must have built the instance first.
 */
package javax.bluetooth;

import com.jsrsoft.bt.bcc.BCC;
import com.jsrsoft.eb.nw.EBException;
import com.jsrsoft.eb.nw.LD;
import com.jsrsoft.eb.nw.SH;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.obex.SessionNotifier;

import unnamed.BluetoothConstants;
import unnamed.BtUtils;
import unnamed.ConnectionRegistry;
import unnamed.RecordNotifierConnection;
import unnamed.ServiceRecordImpl;
import unnamed.SppConnection;

public class LocalDevice {
	
	private static LocalDevice cLocalDevice;
	private static LD ifEBLocalDevice;
	private static BCC iBCC = BCC.getBluetoothControlCenter();

	private LocalDevice() throws Exception{
		ifEBLocalDevice = LD.gld();
		iBCC = BCC.getBluetoothControlCenter();
	}

	
   /**
   * Returns the local device instance
   *
   * @exception BluetoothStateException if the Bluetooth system cannot be
   *            initialized
   * @return the local <CODE>LocalDevice</CODE> object
   */
	public static LocalDevice getLocalDevice() throws BluetoothStateException {
		// The same instance is returned on each later call. If construction throws, cLocalDevice
		// stays null, so the next call tries again; only the exception's message reaches the
		// BluetoothStateException.
		if(cLocalDevice!=null)
			return cLocalDevice;
		try{
			cLocalDevice = new LocalDevice();
			return cLocalDevice;
		}catch(Exception e){
			throw new BluetoothStateException(e.getMessage());
		}
	}
	
	public DiscoveryAgent getDiscoveryAgent(){
		return DiscoveryAgent.cfDiscoveryAgentInstance;
	}
	public String getFriendlyName(){
		return ifEBLocalDevice.getFa();
	}
	public DeviceClass getDeviceClass(){
		return new DeviceClass(ifEBLocalDevice.getDc());
	}
	/**
	 * Accepts NOT_DISCOVERABLE, GIAC, LIAC or any code from LIAC up to 0x9E8B3F, and rejects
	 * anything else before the device is touched. Only a boolean reaches setID: every accepted
	 * code other than NOT_DISCOVERABLE becomes true, so LIAC and GIAC both send true and the
	 * particular code is not passed on.
	 */
	public boolean setDiscoverable(int val) throws BluetoothStateException{
		// valid access codes lie in the range 0x9E8B00..0x9E8B3F
		if ((val != DiscoveryAgent.GIAC &&
			val != DiscoveryAgent.NOT_DISCOVERABLE &&
			val != DiscoveryAgent.LIAC) &&
			((val  < DiscoveryAgent.LIAC) || (val  > 0x9E8B3F)))
			throw new IllegalArgumentException("Invalid Mode");
		try{
			return ifEBLocalDevice.setID(val != DiscoveryAgent.NOT_DISCOVERABLE);
		}catch(EBException ex){
			throw new BluetoothStateException(ex.getMessage());
		}
	}
	

	/**
	 * Static, and answers before getLocalDevice() has been called too.
	 */
	public static String getProperty(String property) {
		return iBCC.getProperty(property);
	}
	public int getDiscoverable(){
		// Only the boolean from isID() is known here, so a device set with LIAC or another access
		// code still reads back as GIAC.
		if(ifEBLocalDevice.isID())
			return DiscoveryAgent.GIAC;
		else
			return DiscoveryAgent.NOT_DISCOVERABLE;
	}
	
	public String getBluetoothAddress(){
		return ifEBLocalDevice.gba();
	}
	
	public ServiceRecord getRecord(Connection notifier){
		 if(notifier==null)
			 throw new NullPointerException("Notifier is null");
		 if(!(notifier instanceof L2CAPConnectionNotifier) && 
		 		!(notifier instanceof StreamConnectionNotifier) && 
		 		!(notifier instanceof SessionNotifier ))
			 throw new IllegalArgumentException("Not a bluetooth Notifier");
		 
		 if(notifier instanceof StreamConnectionNotifier && !(notifier instanceof SppConnection))
			 throw new IllegalArgumentException("StreamConnectionNotifier with scheme other than btspp.");
		 
		 // RecordNotifierConnection is tested first, so an object of both kinds takes its record
		 // from that type; an L2CAPConnectionNotifier or SessionNotifier of neither kind reaches
		 // the final exception.
		 if(notifier instanceof RecordNotifierConnection)
			 return((RecordNotifierConnection)notifier).getServiceRecord();
		 else if(notifier instanceof SppConnection)
			 return ((SppConnection) notifier).getServiceRecord();
		 else
			 throw new IllegalArgumentException("Unknown Notifier Type");
	}
	public void updateRecord(ServiceRecord r) throws ServiceRegistrationException{
		if(r==null)
			throw new NullPointerException("Service record is null");
		// Any ServiceRecord that is not a ServiceRecordImpl fails here with ClassCastException; a
		// record with a host device is rejected just below.
		ServiceRecordImpl ser = (ServiceRecordImpl)r;
		if(ser.getHostDevice()!=null)
			throw new IllegalArgumentException("This is not a local service record.");
		// If the connection corresponding the service record isnt available anymore, then
		//	just discard the update and return...
		if(!ConnectionRegistry.hasRecord(ser))
			return;
		
		// For these three schemes the record must still hold the protocol descriptor list, class
		// ID list and handle, and its channel must match the registered record found by that
		// handle; other schemes skip every check.
		String protoScheme = ser.getProtocolScheme();
		if(protoScheme.startsWith("btl2cap") || 
			protoScheme.startsWith("btspp") || 
			protoScheme.startsWith("btgoep") ){
			if(ser.getAttributeValue(BluetoothConstants.PROTOCOL_DESCRIPTOR_LIST)==null)
				throw new IllegalArgumentException("Protocol descriptor list is missing in the service record" );
			if(ser.getAttributeValue(BluetoothConstants.SERVICE_CLASS_ID_LIST)==null)
				throw new IllegalArgumentException("Service Class ID list is missing in the service record");
			DataElement handleData = r.getAttributeValue(BluetoothConstants.SERVICE_RECORD_HANDLE);
			if(handleData==null)
				throw new IllegalArgumentException("Service record Handle missing in the service record");
			ServiceRecordImpl tmpServiceRec = ConnectionRegistry.getRecord(handleData.getLong());
			// Check if the PSM / Channel information is altered, if so, throw an exception
			if(tmpServiceRec.getChannel()!=ser.getChannel())
				throw new IllegalArgumentException("Attempt to change psm/channel number value of service record.");
		}
		int recordHandle = ser.getRecordHandle();
		
		try{	
			int channel = ser.getServerChannel();
			UUID ui = ser.getUuid();

			// The service name attribute must be present and hold a String. Otherwise the cast or the
			// getValue call fails with an unchecked exception, not ServiceRegistrationException.
			SH sh = SH.gsh();
			String serviceName = BtUtils.normalizeName((String)ser.getAttributeValue(BluetoothConstants.SERVICE_NAME).getValue());
			
			// Unregister the record...
			sh.r1(recordHandle, ser.toByteArray(), channel, ui.to128ByteArray(), serviceName );
			//Register the record after modification
			int handle = sh.r(ser.toByteArray(), channel, ui.to128ByteArray(), serviceName );
			// The record keeps the handle from the new registration, so a later update passes that
			// handle to r1 rather than the old one.
			ser.setServiceInfo(handle, channel, ui);
			ConnectionRegistry.updateRecord(ser);
		}catch(IOException ex){
			// An IOException from either call skips the registry update inside the try and the one
			// after it.
			throw new ServiceRegistrationException(ex.getMessage());
		}
		// replace old service record 
		ConnectionRegistry.updateRecord(ser);
	}

}
