package com.ftdi;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.rules.ExternalResource;

/**
 * Runs the chip's stand-in (stubs/ft90x-bridge) on a port of the tests' own, as a class rule.
 */
public class StandIn extends ExternalResource {
	public static final String PORT = "/dev/ttyUSB9";
	private Process process;

	@Override
	protected void before() throws Exception {
		process = new ProcessBuilder("stubs/ft90x-bridge", PORT).start();
		// The stand-in says so on stderr once it reads the port.
		BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		String line = err.readLine();
		if (line == null || !line.contains("ready"))
			throw new IllegalStateException("stand-in did not start: " + line);
	}

	@Override
	protected void after() {
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
}
