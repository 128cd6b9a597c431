package com.ftdi.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's settings, loaded once from /app.properties on the class path.
 */
public class AppProperties {
	private static Properties props = null;

	public static synchronized Properties getProperties() {
		if (props == null) {
			props = new Properties();
			try (InputStream in = AppProperties.class.getResourceAsStream("/app.properties")) {
				props.load(in);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return props;
	}
}
