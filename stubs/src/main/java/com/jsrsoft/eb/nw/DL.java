/*
 * Stand-in for the vendor's native Bluetooth stack (see README): what an inquiry reports devices
 * to, and a service search records. Returning false stops the reports.
 */
package com.jsrsoft.eb.nw;

public interface DL {
	public boolean dd(RD rd);

	public boolean sd(long trans, byte[] record);
}
