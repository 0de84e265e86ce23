package com.solvora;

import com.solvora.mime.Base64;

import java.awt.Rectangle;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Internally, maps preferences to/from <code>java.util.prefs.Preferences</code>; however the API does not allow storing
 * null values, so storing a null value removes the key instead.
 */
public class Settings {
	/**
	 * Returns the default instance of <code>Settings</code>. Note that this version <em>does</em> have the overhead of
	 * creating an exception, getting a stack trace, and then loading a class. The fastest way to obtain a
	 * <code>Settings</code> instance is to call {@link Settings#getInstance(Class)}.
	 * <p>
	 * If no default instance exists yet, one is created for the calling class; subsequent calls to this method return
	 * the default instance.
	 */
	public static synchronized Settings getInstance() throws ClassNotFoundException {
		if (defaultSettings == null) {
			// Element 0 of the stack trace is this method and element 1 is its caller, so the
			// caller's class picks the preferences node.
			Throwable t = new Throwable("");
			StackTraceElement[] ste = t.getStackTrace();
			Class<?> c = Class.forName(ste[1].getClassName());
			// defaultSettings is null here, so this call creates the instance and also makes it
			// the default.
			getInstance(c);
		}
		return defaultSettings;
	}

	public static synchronized Settings getInstance(Class<?> c) {
		if (c == null) {
			throw new IllegalArgumentException("Requires a non-null Class");
		}
		Settings s = instances.get(c);
		if (s == null) {
			s = new Settings(c);
			instances.put(c, s);
			// The first instance ever created becomes the default unless setDefaultSettings
			// replaces it later.
			if (defaultSettings == null) {
				defaultSettings = s;
			}
		}
		return s;
	}

	/**
	 * Replaces any existing default, reusing the instance already cached for the class if there is
	 * one.
	 */
	public static synchronized void setDefaultSettings(Class<?> clazz) {
		Settings s = instances.get(clazz);
		if (s == null) {
			s = new Settings(clazz);
			instances.put(clazz, s);
		}
		defaultSettings = s;
	}

	/**
	 * Stores a {@link List} of <code>String</code>s joined by the given separator. If the separator is null or empty, each
	 * <code>String</code> is Base64 encoded and the results are joined by commas.
	 */
	public void put(String key, List<String> value, String separator) {
		if (value == null) {
			prefs.remove(key);
		} else {
			StringBuilder sb = new StringBuilder();
			boolean isFirst = true;
			if (separator != null && separator.length() > 0) {
				for (String s : value) {
					if (isFirst) {
						isFirst = false;
					} else {
						sb.append(separator);
					}
					sb.append(s);
				}
			} else {
				for (String s : value) {
					if (isFirst) {
						isFirst = false;
					} else {
						sb.append(",");
					}
					// Each string is encoded as UTF-8 bytes and then Base64. The Base64 alphabet
					// has no comma, so the comma join can be split again without ambiguity.
					byte[] bytes = Base64.encode(s.getBytes(utf8));
					sb.append(new String(bytes));
				}
			}
			// An empty list is stored as an empty string. With a separator, get reads that back as
			// a list holding one empty string.
			prefs.put(key, sb.toString());
		}
	}

	/**
	 * Retrieves the value associated with the provided {@code key}. If a value is not found, the provided
	 * {@code defaultValue} is returned.
	 */
	public List<String> get(String key, List<String> defaultValue, String separator) {
		String tmp = prefs.get(key, null);
		if (tmp == null) {
			return defaultValue;
		}
		List<String> result = new ArrayList<>();
		int start = 0;
		int pos;
		// A null or empty separator selects Base64 decoding of comma-separated parts.
		if (separator != null && separator.length() > 0) {
			int len = separator.length();
			while ((pos = tmp.indexOf(separator, start)) > -1) {
				result.add(tmp.substring(start, pos));
				start = pos + len;
			}
			// The piece after the last separator is always added, so "a,,b" split on "," gives
			// ["a", "", "b"], and a trailing separator gives an empty last element.
			result.add(tmp.substring(start));
		} else {
			while ((pos = tmp.indexOf(",", start)) > -1) {
				byte[] bytes = Base64.decode(tmp.substring(start, pos).getBytes());
				result.add(new String(bytes, utf8));
				start = pos + 1;
			}
			byte[] bytes = Base64.decode(tmp.substring(start).getBytes());
			result.add(new String(bytes, utf8));
		}
		return result;
	}

	public void put(String key, String value) {
		if (value == null) {
			prefs.remove(key);
		} else {
			prefs.put(key, value);
		}
	}

	public String get(String key, String defaultValue) {
		return prefs.get(key, defaultValue);
	}

	public void put(String key, Rectangle rect) {
		if (rect == null) {
			prefs.remove(key);
		} else {
			// Stored as "x,y,width,height", for example "10,20,300,200".
			prefs.put(key, new StringBuilder(String.valueOf(rect.x)).append(",").append(rect.y).append(",").append(rect.width).append(",").append(rect.height).toString());
		}
	}

	public Rectangle get(String key, Rectangle defaultValue) {
		Rectangle result;
		String value = prefs.get(key, null);
		if (value == null) {
			result = defaultValue;
		} else {
			// A missing comma makes indexOf return -1 and substring throw, so any malformed value
			// ends in the catch and yields defaultValue.
			try {
				int prev, comma;
				comma = value.indexOf(',');
				int x = Integer.parseInt(value.substring(0, comma));
				prev = comma + 1;
				comma = value.indexOf(',', prev);
				int y = Integer.parseInt(value.substring(prev, comma));
				prev = comma + 1;
				comma = value.indexOf(',', prev);
				int w = Integer.parseInt(value.substring(prev, comma));
				prev = comma + 1;
				int h = Integer.parseInt(value.substring(prev));
				result = new Rectangle(x, y, w, h);
			} catch (Exception x) {
				x.printStackTrace();
				result = defaultValue;
			}
		}
		return result;
	}

	public void put(String key, Boolean value) {
		if (value == null) {
			prefs.remove(key);
		} else {
			prefs.putBoolean(key, value);
		}
	}

	public boolean get(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void put(String key, Double value) {
		if (value == null) {
			prefs.remove(key);
		} else {
			prefs.putDouble(key, value);
		}
	}

	public double get(String key, double defaultValue) {
		return prefs.getDouble(key, defaultValue);
	}

	public void put(String key, Integer value) {
		if (value == null) {
			prefs.remove(key);
		} else {
			prefs.putInt(key, value);
		}
	}

	public int get(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	private Settings(Class<?> c) {
		// All classes in one package share this node, so their keys share one namespace.
		prefs = Preferences.userNodeForPackage(c);
	}

	private final Preferences prefs;

	private static final Map<Class<?>, Settings> instances = new HashMap<>();

	private static Settings defaultSettings;

	private static final Charset utf8 = Charset.forName("UTF-8");
}
