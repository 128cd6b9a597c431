package com.ftdi;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs the chip's stand-in (stubs/ft90x-bridge) on a port of the tests' own.
 */
public class StandIn {
	public static final String PORT = "/dev/ttyUSB9";
	private static Process process;

	public static void start() throws Exception {
		process = new ProcessBuilder("stubs/ft90x-bridge", PORT).start();
		// The stand-in says so on stderr once it reads the port.
		BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		String line = err.readLine();
		if (line == null || !line.contains("ready"))
			throw new IllegalStateException("stand-in did not start: " + line);
	}

	public static void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
