/*
 * Represents a remote device by its address, held both as a long and as a 12-digit hex string, and
 * optionally backed by an RD handle that getFriendlyName, authenticate and isAuthenticated depend
 * on. getRemoteDevice, authorize and isAuthorized look a connection up in ConnectionRegistry and,
 * in the last two, match its device to this one by address. authorize adds each granted connection
 * to ConnectionRegistry, and isAuthorized answers from that same registry, so the two share state
 * there.
 */
package javax.bluetooth;

import com.jsrsoft.bt.bcc.AuthorizationListener;
import com.jsrsoft.bt.bcc.BCC;
import com.jsrsoft.eb.nw.RD;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.obex.SessionNotifier;

import unnamed.ClosableConnection;
import unnamed.ConnectionRegistry;
import unnamed.ObexServerConnection;
import unnamed.ServerConnection;

public class RemoteDevice {

	/**
	 * Null for devices built from an address, which then have no friendly name and are never
	 * reported as authenticated.
	 */
	private RD iEBRemoteDevice=null;
	private long iAddress;
	private String iAddressAsString=null;
	private static BCC iBCC = BCC.getBluetoothControlCenter();
	private String iFriendlyName=null;
	
	/**
	 * Pads the lowercase hex form to 12 digits, e.g. 0x1A2B gives 000000001a2b; a value needing
	 * more than 12 digits is kept at full length here.
	 */
	public RemoteDevice(long address){
		iAddress = address;
		iAddressAsString = Long.toHexString(iAddress);
		while(iAddressAsString.length()<12)
			iAddressAsString = "0" + iAddressAsString;
	}

	/**
	 * The trimmed string must have exactly 12 characters and parse as hex; it is stored as given,
	 * so its letter case may differ from the lowercase form the other constructors build.
	 */
	public RemoteDevice(String address){
		if(address==null)
			throw new NullPointerException("Address cant be null");
		address = address.trim();
		if(address.length()!=12)
			throw new IllegalArgumentException("Address should be a 12 digit hex string");			
		try{
			iAddress = Long.parseLong(address, 16);
			iAddressAsString = address;
		}catch(NumberFormatException ex){
			throw new IllegalArgumentException("Address should be a 12 digit hex string");	
		}
	}
	
	public RemoteDevice(RD ebRd){
		iEBRemoteDevice = ebRd;
		iAddress = iEBRemoteDevice.ga();
		iAddressAsString = Long.toHexString(iAddress);
		while(iAddressAsString.length()<12)
			iAddressAsString = "0" + iAddressAsString;
		// Keeps the first 12 characters, so for a value wider than 48 bits the string drops the
		// low-order digits while iAddress keeps the full value.
		if(iAddressAsString.length()>12)
			iAddressAsString = iAddressAsString.substring(0,12);
	}
	
	public long getAddressAsLong(){
		return iAddress;
	}
	
	public boolean isTrustedDevice(){
		return isAuthenticated();
	}
	
	/**
	 * The name is cached after a lookup and alwaysAsk forces a fresh one; without an RD handle
	 * null is returned and nothing is cached.
	 */
	public String getFriendlyName(boolean alwaysAsk)  throws IOException {
		if(iFriendlyName!=null && !alwaysAsk )
			return iFriendlyName;
		if(iEBRemoteDevice!=null){
			iFriendlyName = iEBRemoteDevice.gf();
			return iFriendlyName;
		}else
			return null;

	}
	
	public final String getBluetoothAddress(){ 
		return iAddressAsString;
	}
	
	/**
	 * Equality and the hash rest on the numeric address alone, so devices built from a long, a
	 * string or an RD handle with the same address are equal; hashCode keeps the low 32 bits.
	 */
	public boolean equals(Object obj){
		if(obj instanceof RemoteDevice){
			RemoteDevice tmp = (RemoteDevice)obj;
			if(this.iAddress==tmp.iAddress)
				return true;
			else
				return false;
		}else
			return false;
	}
	
	public int hashCode(){
		return (int)iAddress;
	}

	public static RemoteDevice getRemoteDevice(Connection conn)throws IOException{
		if(conn==null)
			throw new NullPointerException("Connection is null");
		if(!(conn instanceof ServerConnection)&&
				!(conn instanceof ObexServerConnection))
			throw new IllegalArgumentException("Not a bluetooth connection.");
		// A connection counts as closed if either its ServerConnection or its ClosableConnection
		// view reports it so.
		boolean isClosed = false;
		if(conn instanceof ServerConnection && ((ServerConnection)conn).isClosed())
			isClosed = true;
		if(conn instanceof ClosableConnection && ((ClosableConnection)conn).isClosed())
			isClosed = true;
		if(isClosed)
			throw new IOException("Connection is already closed");
		RemoteDevice rd = ConnectionRegistry.findDevice(conn);
		if(rd==null)
			throw new IllegalArgumentException("No such connection found in connection list.");
		else
			return rd;
	}

	/**
	 * Without an RD handle the static call is given the stored address instead.
	 */
	public boolean authenticate() throws IOException{
		if(iEBRemoteDevice!=null)
			return iEBRemoteDevice.ae(null);
		else
			return RD.ad(iAddress,0,null);
	}
	
	public boolean authorize(Connection conn) throws IOException{
		ServiceRecord r=null;
		RemoteDevice rd = ConnectionRegistry.findDevice(conn);
		if(rd==null)
			throw new IllegalArgumentException("Connection specified is not a connection to this RemoteDevice");
		// Compared ignoring case because an address built from a string may be uppercase.
		if(!rd.getBluetoothAddress().equalsIgnoreCase(getBluetoothAddress()))
			throw new IllegalArgumentException("Connection specified is not a connection to this RemoteDevice");
		if(	(conn instanceof L2CAPConnectionNotifier) ||
			(conn instanceof StreamConnectionNotifier) ||
			(conn instanceof SessionNotifier ))
			throw new IllegalArgumentException("Connection is a Notifier");
		// An L2CAPConnection that is not also a ServerConnection passes this test but is rejected
		// by the final else below.
		if(!(conn instanceof L2CAPConnection)&&
			!(conn instanceof ServerConnection)&&	
			!(conn instanceof ObexServerConnection)	)
			throw new IllegalArgumentException("Not a bluetooth connection");
		// Find ServiceRecord. This will be used for Authorization
		if(conn instanceof ServerConnection){
			ServerConnection sc = (ServerConnection)conn;
			if(sc.isClosed())
				throw new IOException("Connection is closed");
			else{
				// Connections this device opened are rejected; only server-side ones are
				// authorized.
				if(!sc.isServerSide())
					throw new IllegalArgumentException("Local device initiated the connection.");
				r = sc.getServiceRecord();
			}
		}else if(conn instanceof ObexServerConnection){
			ObexServerConnection osc = (ObexServerConnection)conn;
			if(osc.isClosed())
				throw new IOException("Connection is closed");
			r = osc.getServiceRecord();
		}else
			throw new IllegalArgumentException("Not a connection from a bluetooth client.");
		
		// iF the connection is already authorized, then return true, w/o asking anyone...
		if(isAuthorized(conn))
			return true;

		// check if remote device is not authenticated, then first authenticate remote device
		boolean state = false;
		// A device that fails to authenticate is not authorized, and no listener is asked.
		if(!isAuthenticated() && !authenticate())
			return state;

	
		
		// With no listener registered the state stays false, so the connection is refused and not
		// recorded.
		AuthorizationListener al = BCC.getAuthorizationListener();
		if(al!=null)
			state = al.authorizeConnectionRequest(this, r);
		
		// Add the connection to authorized connection list, if the connection is authorized...
		if(state)
			ConnectionRegistry.addConnection(conn);
		// return the state...
		return state;
	}
	/**
	 * Always throws, whatever the arguments.
	 */
	public boolean encrypt(Connection conn, boolean on) throws IOException{
		throw new RuntimeException("Feature not supported");
	}
	public boolean isAuthenticated(){
		if(iEBRemoteDevice!=null)
			return iEBRemoteDevice.i1a();
		else
			return false;
	}
	/**
	 * Repeats the validation done in authorize, then answers from the registry that authorize adds
	 * granted connections to.
	 */
	public boolean isAuthorized(Connection conn)throws IOException{
		RemoteDevice rd = ConnectionRegistry.findDevice(conn);
		if(rd==null)
			throw new IllegalArgumentException("Connection specified is not a connection to this RemoteDevice");
		if(!rd.getBluetoothAddress().equalsIgnoreCase(getBluetoothAddress()))
			throw new IllegalArgumentException("Connection specified is not a connection to this RemoteDevice");
		
		// If the connection is a Connection Notifier then throw exception
		if(	(conn instanceof L2CAPConnectionNotifier) ||
			(conn instanceof StreamConnectionNotifier) ||
			(conn instanceof SessionNotifier ))
			throw new IllegalArgumentException("Connection is a Notifier");
		
		// If the connection is not a L2CAPConnection, ServerConnection or ObexServerConnection
		//	then throw exception
		if(!(conn instanceof L2CAPConnection)&&
			!(conn instanceof ServerConnection)&&	
			!(conn instanceof ObexServerConnection)	)
			throw new IllegalArgumentException("Not a bluetooth connection");
		// If the connection is a ServerConnection
		if(conn instanceof ServerConnection){
			if(((ServerConnection)conn).isClosed())
				throw new IOException("Connection is closed");
		}
		else if(conn instanceof ObexServerConnection){
			if(((ObexServerConnection)conn).isClosed())
				throw new IOException("Connection is closed");				
		}else
			throw new IllegalArgumentException("Not a connection from a bluetooth client.");
		return ConnectionRegistry.containsConnection(conn);
	}
	
	public boolean isEncrypted(){
		return false;
	}
}
