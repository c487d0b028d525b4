/*
 * Stand-in for the vendor's native Bluetooth stack (see README): a failure of the radio.
 */
package com.jsrsoft.eb.nw;

import java.io.IOException;

public class EBException extends IOException {
	public EBException(String msg) {
		super(msg);
	}
}
