package com.ftdi;

import com.ftdi.io.JSSCSerialPort;
import com.ftdi.io.SerialPort;
import com.ftdi.io.SerialPortListener;

import java.util.concurrent.TimeoutException;

/**
 * Drives the GPIO pins of an FT90x running the UART bridge firmware. Each command is one line
 * ended by "\r\n": a letter, then the pin number where the command takes one.
 */
public class FT90x {
	public enum DIRECTION {
		INPUT,
		OUTPUT
	};

	// Milliseconds to wait for each byte of an answer to "?"
	private static final int READ_TIMEOUT_MS = 500;

	private final SerialPort serial = new JSSCSerialPort();

	public FT90x(String port) {
		serial.open(port, 115200, SerialPort.DATABITS.DATABITS_8, SerialPort.STOPBITS.STOPBITS_1, SerialPort.PARITY.PARITY_NONE);
	}

	public static String getPinFunction(int gpio) {
		return "GPIO" + gpio;
	}

	public void reset() {
		command("#");
	}

	public void echo(boolean on) {
		command(on ? "E" : "e");
	}

	public void dir(int gpio, DIRECTION dir) {
		command((dir == DIRECTION.INPUT ? "I" : "O") + gpio);
	}

	public void set(int gpio, boolean high) {
		command((high ? "H" : "L") + gpio);
	}

	public void pullups(int gpio, boolean on) {
		command((on ? "P" : "p") + gpio);
	}

	/**
	 * @return the level of the pin, or false when the chip does not answer in time
	 */
	public boolean get(int gpio) {
		serial.clear();
		command("?" + gpio);
		try {
			// Echoed command lines, this one's and those still on their way, come before the
			// answer and are skipped.
			String line;
			do {
				line = readLine();
			} while (!line.equals("0") && !line.equals("1"));
			return line.equals("1");
		} catch (TimeoutException ex) {
			System.err.println("FT90x: no answer to ?" + gpio);
			return false;
		}
	}

	public void write(String s) {
		serial.write(s);
	}

	public void flush() {
		serial.flush();
	}

	public void clear() {
		serial.clear();
	}

	public void close() {
		serial.close();
	}

	public void addSerialReceiveListener(SerialPortListener spl) {
		serial.addReceiveListener(spl);
	}

	public void addSerialTransmitListener(SerialPortListener spl) {
		serial.addTransmitListener(spl);
	}

	private void command(String cmd) {
		serial.write(cmd + "\r\n");
	}

	private String readLine() throws TimeoutException {
		StringBuilder line = new StringBuilder();
		byte b;
		while ((b = serial.read(READ_TIMEOUT_MS)) != '\n') {
			if (b != '\r')
				line.append((char) b);
		}
		return line.toString();
	}
}
