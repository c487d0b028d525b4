package unnamed;

import com.jsrsoft.bt.bcc.BCC;
import com.jsrsoft.eb.nw.DA;
import com.jsrsoft.eb.nw.DL;
import com.jsrsoft.eb.nw.EBException;
import com.jsrsoft.eb.nw.RD;

import java.util.HashSet;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;

/**
 * One thread runs one inquiry for one listener; devices found by any inquiry are collected in a
 * set shared by all instances.
 */
public class InquiryThread extends Thread implements DL {
	/**
	 * A <code>HashSet</code> of discovered <code>RemoteDevice</code> objects.
	 */
	private static HashSet discoveredDevices = new HashSet();
	
	/**
	 * A DA used to perform the actual device discovery.
	 */
	private static DA discoveryAgent = DA.gda();
	
	/**
	 * Control center.
	 */
	private BCC controlCenter = BCC.getBluetoothControlCenter();
	
	/**
	 * The listener that this thread will use to listen for discovered
	 * devices and it will report back to when the inquiry completes.
	 */
	private DiscoveryListener listener = null;
	
	/**
	 * If <code>true</code>, then inquiry has been cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Creates a new <code>InquiryThread</code> object. The constructor
	 * will immediately exit and <code>run</code> must be executed to start
	 * the thread.
	 * 
	 * @param listener The <code>DiscoveryListener</code> to be used and 
	 * notified of discovered devices.
	 */
	public InquiryThread(DiscoveryListener listener){
		//Register and save the <code>DiscoveryListener</code>
		this.listener = listener;
	}

	/**
	 * <p>Invoked by <code>Thread.start()</code> to start a new 
	 * device discovery session.</p>
	 * <p>Use the <code>DA</code> to discover the initial
	 * set of devices from an inquiry. Devices are returned
	 * one at a time by an asynchronous call to the <code>dd()</code>
	 * method.</p>
	 */
	public void run() {
		// The rd call blocks until the inquiry ends, so the listener is told of completion only
		// after it returns.
		try {
			//Register with the DA to be notified of discovered devices
			InquiryThread.discoveryAgent.rd(this, 
			this.controlCenter.getDeviceDiscoveryTimeout());
        	//Inquiry is done. Notify the listener.
 			if (!cancelled){
 				// The cancelled flag is read only after rd returns, so a cancel during the inquiry
 				// reports INQUIRY_TERMINATED here.
 				this.listener.inquiryCompleted(DiscoveryListener.INQUIRY_COMPLETED);
 			}
 			else{
 				this.listener.inquiryCompleted(DiscoveryListener.INQUIRY_TERMINATED);
 			}
		} 
		catch (EBException e) {
			//An exception was thrown, thus
			//the inquiry did not complete normally.
			this.listener.inquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
		}
		//Clear out the device discovery state
		DiscoveryAgent.deviceDiscoveryCompleted();
		
	}

	/**
	 * Cancels the inquiry if the given DiscoveryListener is the one
	 * used by this thread.
	 * @param listener a <code>DiscoveryListener</code> that
	 * must be checked to determine whether it is the listener of this inquiry
	 * @return true if the inquiry has been cancelled, false otherwise
	 */
	public boolean cancel(DiscoveryListener listener){
		// Only the listener that started this inquiry can cancel it; another listener gets back
		// the current state unchanged.
		if(this.listener == listener){
			cancelled = true;
		}
		// Returns true for any caller once the inquiry has been cancelled, even if this caller's
		// listener did not match.
		return cancelled;
	}

	/**
	 * Returns all devices discovered so far.
	 */
	public static RemoteDevice[] getDiscoveredDevices(){
		// The set is static and is never cleared here, so devices from earlier inquiries are
		// returned too.
		return (RemoteDevice[]) discoveredDevices.toArray(new RemoteDevice[] {});
	}

	/**
	 * The <code>DL</code> calls this method asynchronously when
	 * to report a discovered device.
	 * <p>This method performs two tasks:</p>
	 * <p>It adds the given <code>rd</code> to the discovered
	 * devices list held by this <code>InquiryThread</code> and
	 * then it calls the <code>deviceDiscovered(RemoteDevice, DeviceClass)</code>
	 * method of the <code>DiscoveryListener</code>  registered with the
	 * <code>InquiryThread</code> method constructor.</p>
	 * @param rd the discovered device value
	 * @return <code>true</code> meaning to continue, if not
	 * cancelled; <code>false</code> if the thread has been cancelled. 
	 */
	public boolean dd(RD rd) {
		// After cancellation, later reports are dropped and the listener is not told of them.
		if(!cancelled){
			//Create the new RemoteDevice
			RemoteDevice remoteDevice = new RemoteDevice(rd);
			//Add it to the discoveredDevices HashSet
			InquiryThread.discoveredDevices.add(remoteDevice);
			//Call the listeners deviceDiscovered method
			this.listener.deviceDiscovered(remoteDevice, new DeviceClass(rd.gc()));
		}
		// Returning false asks the DA to stop reporting further devices.
		return !cancelled;
	}

	/**
	 * This InquiryThread does not do service discovery and always returns false.
	 */
	public boolean sd(long trans, byte[] responseCode) {
		// Returning false means no service results are ever accepted by this thread.
		return false;
	}
}
