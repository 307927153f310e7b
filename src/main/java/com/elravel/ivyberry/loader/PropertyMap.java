package com.elravel.ivyberry.loader;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Parses config text into a map of key-value pairs.
 */
public final class PropertyMap {
	/* A map / collection of key-value pairs. */

	private final Map<String, String> map;


	public PropertyMap() {
		this.map = new HashMap<String, String>();
	}

	public final String getProperty(String key) {
		return map.get(key);
	}

	@Override
	public final String toString() {
		String separator = "|";
		String properties = "";
		for (Map.Entry<String, String> p : map.entrySet()) {
			properties += p.getKey() + separator;
			properties += p.getValue() + separator;
		}
		return properties;
	}

	/**
	 * Parses the given string into a set of {@link PropertyMap} key-value pairs.
	 * @param toMap The string which represents the map (key-value)
	 * @param delims Are used to delimit the string during parsing.
	 * @return The string parsed into the {@link PropertyMap} object.
	 */
	public static PropertyMap parse(String toMap, String delims) {
		PropertyMap map = new PropertyMap();
		StringTokenizer parser = new StringTokenizer(toMap, delims);
		while (parser.hasMoreTokens()) {
			try {
				String key = parser.nextToken();
				String value = parser.nextToken();
				if (value == null)
					throw new RuntimeException("A property cannot be null!");
				if (map.map.get(key) != null) {
					map.map.remove(key);
				}
				map.map.put(key, value);
			} catch (NoSuchElementException ex) {
			}
		}
		return map;
	}
}
