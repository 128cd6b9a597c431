/*
 * Loads icons from class-path resources relative to this class and caches each one by path, so
 * later calls reuse the same Icon.
 */
package com.ftdi.swing;

import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconStore {
	private static final HashMap<String, Icon> icons = new HashMap<String, Icon>();

	public static Icon LoadIcon(String path) {
		Icon icon = icons.get(path);

		if (icon == null) {
			icon = new ImageIcon(IconStore.class.getResource(path));
			icons.put(path, icon);
		}

		return icon;
	}
}
