/*
 * Adapts the jssc library to the SerialPort contract. open configures the port and registers a
 * SerialPortReader; jssc calls the reader as data and line events arrive. The reader puts each
 * received byte into a blocking queue and notifies the receive listeners, and the read methods
 * take bytes from that queue. Writes go straight to the port, then transmit listeners are told.
 * The reader gets the receive listener list by reference, so listeners added after open still get
 * events.
 */
package com.ftdi.io;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class JSSCSerialPort extends SerialPort {
	private jssc.SerialPort serialPort = null;
	/**
	 * Created by open and set to null by close; null means no port is open, and the read, size and
	 * clear methods check for it.
	 */
	private BlockingQueue<Byte> readq;
	
	private ArrayList<SerialPortListener> txListeners = new ArrayList<SerialPortListener>();
	private ArrayList<SerialPortListener> rxListeners = new ArrayList<SerialPortListener>();
	
	/**
	 * Opens and closes every port that jssc lists; any port whose open or close throws is left out
	 * of the result.
	 */
	public static String[] listPorts() {
		ArrayList<String> availablePorts = new ArrayList<String>();
		String [] allPorts = SerialPortList.getPortNames();
		for (String port : allPorts) {
			jssc.SerialPort sp = new jssc.SerialPort(port);
			try {
				sp.openPort();
				sp.closePort();
				availablePorts.add(port);
			} catch (SerialPortException ex) {
			}
		}

		return availablePorts.toArray(new String[availablePorts.size()]);
	}

	@Override
	public void open(String portname, int baud, SerialPort.DATABITS databits, SerialPort.STOPBITS stopbits, SerialPort.PARITY parity) {
		serialPort = new jssc.SerialPort(portname);

		// Failures are thrown unchecked, so the caller never goes on with a port that is not open.
		try {
			serialPort.openPort();
			
			// Each enum value maps to the jssc constant of the same meaning; the default branches
			// pick 8 data bits, 1 stop bit and no parity.
			int _dataBits;
			switch (databits) {
				case DATABITS_5:
					_dataBits = jssc.SerialPort.DATABITS_5;
					break;
					
				case DATABITS_6:
					_dataBits = jssc.SerialPort.DATABITS_6;
					break;
					
				case DATABITS_7:
					_dataBits = jssc.SerialPort.DATABITS_7;
					break;
					
				case DATABITS_8:
				default:
					_dataBits = jssc.SerialPort.DATABITS_8;
					break;
			}
			
			int _stopBits;
			switch (stopbits) {
				case STOPBITS_1_5:
					_stopBits = jssc.SerialPort.STOPBITS_1_5;
					break;
					
				case STOPBITS_2:
					_stopBits = jssc.SerialPort.STOPBITS_2;
					break;
					
				case STOPBITS_1:
				default:
					_stopBits = jssc.SerialPort.STOPBITS_1;
					break;
			}

			int _parity;
			switch (parity) {
				case PARITY_EVEN:
					_parity = jssc.SerialPort.PARITY_EVEN;
					break;
					
				case PARITY_MARK:
					_parity = jssc.SerialPort.PARITY_MARK;
					break;
					
				case PARITY_ODD:
					_parity = jssc.SerialPort.PARITY_ODD;
					break;
					
				case PARITY_SPACE:
					_parity = jssc.SerialPort.PARITY_SPACE;
					break;
					
				case PARITY_NONE:
				default:
					_parity = jssc.SerialPort.PARITY_NONE;
					break;
			}
			
			serialPort.setParams(baud, _dataBits, _stopBits, _parity);

			// The queue exists before the listener is registered, because the reader puts bytes
			// into it as soon as they arrive.
			readq = new LinkedBlockingQueue<Byte>();

			// Only events in this mask reach SerialPortReader; a receive event carries the number
			// of bytes waiting.
			serialPort.setEventsMask(jssc.SerialPort.MASK_RXCHAR | jssc.SerialPort.MASK_DSR | jssc.SerialPort.MASK_CTS | jssc.SerialPort.MASK_RING | jssc.SerialPort.MASK_BREAK);
			serialPort.addEventListener(new SerialPortReader(serialPort, readq, rxListeners));
		} catch (SerialPortException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void close() {
		// Works when open was never called: nothing is closed, and clear finds a null queue and
		// does nothing.
		if (serialPort != null && serialPort.isOpened() == true) {
			try {
				serialPort.closePort();
			} catch (SerialPortException e) {
				e.printStackTrace();
			} finally {
				serialPort = null;
			}
		}

		clear();
		readq = null;
	}

	/**
	 * Blocks until a byte is queued. It returns 0 at once when no port is open and 0 when
	 * interrupted, so a 0 result does not prove that a 0 byte arrived.
	 */
	@Override
	public byte read() {
		byte b = 0;

		try {
			if (readq != null) {
				b = readq.take();
			}
		} catch (InterruptedException ex) {}
		
		return b;
	}

	@Override
	public byte read(int timeout) throws TimeoutException {
		// The timeout is in milliseconds. When the port is not open it times out at once. If the
		// wait is interrupted, this returns 0 instead of throwing.
		Byte b = 0;

		try {
			if (readq == null || (b = readq.poll(timeout, TimeUnit.MILLISECONDS)) == null) {
				throw new TimeoutException("SerialPort.read: timeout expired");
			}
		} catch (InterruptedException ex) {}

		return b;
	}

	@Override
	public void write(byte b) {
		try {
			// Transmit listeners are told only after writeByte returns without throwing.
			serialPort.writeByte(b);
			for (SerialPortListener l : txListeners) {
				l.byteTransfered(b);
			}
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void write(String s) {
		try {
			if (s != null) {
				serialPort.writeString(s);
				// Listeners get one callback for each byte of s in the platform default charset.
				for (byte b : s.getBytes()) {
					for (SerialPortListener l : txListeners) {
						l.byteTransfered(b);
					}
				}
			}
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts bytes received but not yet read; 0 when no port is open.
	 */
	@Override
	public int available() {
		int sz = 0;

		if (readq != null) {
			sz = readq.size();
		}

		return sz;
	}

	@Override
	public void clear() {
		if (readq != null) {
			readq.clear();
		}
	}

	@Override
	public void flush() {
		
	}
	
	@Override
	public void addReceiveListener(SerialPortListener spl) {
		rxListeners.add(spl);
	}

	@Override
	public void addTransmitListener(SerialPortListener spl) {
		txListeners.add(spl);
	}

	static class SerialPortReader implements SerialPortEventListener {
		private final jssc.SerialPort serialPort;
		private final BlockingQueue<Byte> queue;
		private final List<SerialPortListener> listeners;

		public SerialPortReader(jssc.SerialPort serialPort, BlockingQueue<Byte> queue, List<SerialPortListener> listeners) {
			this.serialPort = serialPort;
			this.queue = queue;
			this.listeners = listeners;
		}

		@Override
		public void serialEvent(SerialPortEvent ev) {
			if (ev.isRXCHAR()) {
				try {
					// One event can bring several bytes; each one is queued before its listeners
					// are notified.
					byte buffer[] = serialPort.readBytes(ev.getEventValue());
					for (byte b : buffer) {
						queue.put(b);
						for (SerialPortListener l : listeners) {
							l.byteTransfered(b);
						}
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				} catch (SerialPortException ex) {
					ex.printStackTrace();
				}
			} else if (ev.isBREAK()) {
				for (SerialPortListener l : listeners) {
					l.onBreak();
				}
			} else if (ev.isCTS()) {
				for (SerialPortListener l : listeners) {
					l.onCTS();
				}
			} else if (ev.isDSR()) {
				for (SerialPortListener l : listeners) {
					l.onDSR();
				}
			} else if (ev.isRING()) {
				for (SerialPortListener l : listeners) {
					l.onRing();
				}
			}
		}
	}
}
