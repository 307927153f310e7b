/*
 * Holds string key/value settings parsed from one delimited string, where tokens alternate key
 * then value, and offers string and int lookups plus a pipe-joined dump of every pair.
 */
package com.elravel.ivyberry.loader;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class ConfigMap {
    private final Map<String, String> values;

    public ConfigMap() {
        this.values = new HashMap<String, String>();
    }

    public final String getValue(String key) {
        return values.get(key);
    }

    /**
     * Returns 0 when the key is missing or its value is empty; any other value goes through
     * Integer.valueOf, so a non-numeric value such as "abc" throws NumberFormatException.
     */
    public final int getInt(String key) {
        String value = getValue(key);
        Integer parsed = null;
        if (value != null) {
            parsed = value.equalsIgnoreCase("") ? null : Integer.valueOf(value);
        }
        return (parsed == null) ? 0 : parsed;
    }

    public final String toString() {
        String result = "";
        String delimiter = "|";
        for (Map.Entry<String, String> entry : values.entrySet()) {
            result = result + entry.getKey() + delimiter;
            result = result + entry.getValue() + delimiter;
        }
        return result;
    }

    /**
     * Tokens are taken in pairs, so "a;1;b;2" with ";" gives a=1 and b=2; a repeated key keeps its
     * last value, and a trailing key with no value is dropped when the second nextToken throws.
     */
    public static ConfigMap parse(String str, String delim) {
        ConfigMap result = new ConfigMap();
        StringTokenizer tok = new StringTokenizer(str, delim);
        while (tok.hasMoreTokens()) {
            try {
                String key = tok.nextToken();
                String value = tok.nextToken();
                if (value == null) {
                    throw new RuntimeException("A property cannot be null!");
                }
                if (result.values.get(key) != null) {
                    result.values.remove(key);
                }
                result.values.put(key, value);
            } catch (NoSuchElementException ignored) {
            }
        }
        return result;
    }
}
