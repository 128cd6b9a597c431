// Stand-in for the FT90x chip and its UART bridge firmware, for running and testing without the
// device. Run by stubs/ft90x-bridge on the far end of a pseudo-terminal; talks on stdin/stdout.

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BridgeFirmware {
	private static final int NUM_GPIOS = 67;

	private static boolean[] isOutput = new boolean[NUM_GPIOS];
	private static boolean[] level = new boolean[NUM_GPIOS];
	private static boolean[] pullups = new boolean[NUM_GPIOS];
	private static boolean echo;

	public static void main(String[] args) throws IOException {
		InputStream in = System.in;
		OutputStream out = System.out;
		StringBuilder line = new StringBuilder();

		reset();
		System.err.println("BridgeFirmware: ready");
		int c;
		while ((c = in.read()) != -1) {
			if (echo) {
				out.write(c);
				out.flush();
			}
			if (c == '\n') {
				String answer = run(line.toString().trim());
				if (answer != null) {
					out.write((answer + "\r\n").getBytes());
					out.flush();
				}
				line.setLength(0);
			} else if (c != '\r') {
				line.append((char) c);
			}
		}
	}

	private static void reset() {
		for (int i = 0; i < NUM_GPIOS; ++i) {
			isOutput[i] = false;
			level[i] = false;
			pullups[i] = false;
		}
		echo = true;
	}

	/**
	 * Carries out one command line; returns the answer to send, or null. What it doesn't
	 * understand is ignored.
	 */
	private static String run(String cmd) {
		if (cmd.equals("#")) {
			reset();
			return null;
		} else if (cmd.equals("E") || cmd.equals("e")) {
			echo = cmd.equals("E");
			return null;
		} else if (cmd.isEmpty()) {
			return null;
		}

		int pin;
		try {
			pin = Integer.parseInt(cmd.substring(1).trim());
		} catch (NumberFormatException ex) {
			return null;
		}
		if (pin < 0 || pin >= NUM_GPIOS)
			return null;

		switch (cmd.charAt(0)) {
			case 'O': isOutput[pin] = true; break;
			case 'I': isOutput[pin] = false; break;
			case 'H': level[pin] = true; break;
			case 'L': level[pin] = false; break;
			case 'P': pullups[pin] = true; break;
			case 'p': pullups[pin] = false; break;
			case '?': return (isOutput[pin] ? level[pin] : pullups[pin]) ? "1" : "0";
		}
		return null;
	}
}
