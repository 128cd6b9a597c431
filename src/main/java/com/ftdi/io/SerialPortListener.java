/*
 * Callbacks for each byte sent or received and for line-state events.
 */
package com.ftdi.io;

public interface SerialPortListener {
	void byteTransfered(byte b);
	void onDSR();
	void onRing();
	void onCTS();
	void onBreak();
}
