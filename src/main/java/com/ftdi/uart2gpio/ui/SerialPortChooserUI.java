package com.ftdi.uart2gpio.ui;

import com.ftdi.io.JSSCSerialPort;

import javax.swing.JOptionPane;

/**
 * Asks the user for one of the serial ports that can be opened right now.
 */
public class SerialPortChooserUI {
	private final String title;

	public SerialPortChooserUI(String title) {
		this.title = title;
	}

	/**
	 * @return the chosen port's name, or null on Cancel or when there is no port to choose
	 */
	public String getChosenPort() {
		String[] ports = JSSCSerialPort.listPorts();
		if (ports.length == 0) {
			JOptionPane.showMessageDialog(null, "No serial port found.", this.title, JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return (String) JOptionPane.showInputDialog(null, "Serial port:", this.title,
			JOptionPane.QUESTION_MESSAGE, null, ports, ports[0]);
	}
}
