/*
 * Abstract serial port contract: open with line settings, blocking or timed byte reads, writes,
 * queue size and clearing, and listeners for sent and received traffic. The enums describe line
 * settings without tying them to any library.
 */
package com.ftdi.io;

import java.util.concurrent.TimeoutException;

public abstract class SerialPort {
	public enum DATABITS {
		DATABITS_8,
		DATABITS_7,
		DATABITS_6,
		DATABITS_5
	};
	
	public enum STOPBITS {
		STOPBITS_1,
		STOPBITS_1_5,
		STOPBITS_2
	};
	
	public enum PARITY {
		PARITY_NONE,
		PARITY_ODD,
		PARITY_EVEN,
		PARITY_MARK,
		PARITY_SPACE
	};
		
	public abstract void open(String portName, int baudRate, DATABITS dataBits, STOPBITS stopBits, PARITY parity);
	public abstract void close();
	public abstract byte read();
	public abstract byte read(int timeout) throws TimeoutException;
	public abstract void write(byte b);
	public abstract void write(String s);
	public abstract int available();
	public abstract void clear();
	public abstract void flush();
	
	public abstract void addReceiveListener(SerialPortListener spl);
	public abstract void addTransmitListener(SerialPortListener spl);
}
