package com.solvora;

import com.solvora.mime.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The file-backed twin of {@link Settings}: the same signatures and list encoding, kept in a plain
 * <code>java.util.Properties</code> file that a person can edit. A missing file reads as defaults;
 * every put writes the file, and storing a null value removes the key.
 */
public class Config {
	public Config(File file, String comment) {
		this.file = file;
		this.comment = comment;
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException missing) {
			// No file yet: every get answers its default.
		}
	}

	/**
	 * Stores a {@link List} of <code>String</code>s joined by the given separator. If the separator is null or empty, each
	 * <code>String</code> is Base64 encoded and the results are joined by commas.
	 */
	public void put(String key, List<String> value, String separator) {
		if (value == null) {
			put(key, (String) null);
		} else if (separator != null && separator.length() > 0) {
			put(key, String.join(separator, value));
		} else {
			List<String> encoded = new ArrayList<>();
			for (String s : value) {
				encoded.add(new String(Base64.encode(s.getBytes(utf8))));
			}
			put(key, String.join(",", encoded));
		}
	}

	/**
	 * A null or empty separator selects Base64 decoding of comma-separated parts, as in {@link Settings}.
	 */
	public List<String> get(String key, List<String> defaultValue, String separator) {
		String tmp = props.getProperty(key);
		if (tmp == null) {
			return defaultValue;
		}
		List<String> result = new ArrayList<>();
		if (separator != null && separator.length() > 0) {
			for (String s : tmp.split(Pattern.quote(separator), -1)) {
				result.add(s);
			}
		} else {
			for (String s : tmp.split(",", -1)) {
				result.add(new String(Base64.decode(s.getBytes()), utf8));
			}
		}
		return result;
	}

	public void put(String key, String value) {
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, comment);
		} catch (IOException x) {
			throw new UncheckedIOException("Cannot write " + file, x);
		}
	}

	public String get(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public void put(String key, Boolean value) {
		put(key, value == null ? null : value.toString());
	}

	public boolean get(String key, boolean defaultValue) {
		String value = props.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	private final File file;
	private final String comment;
	private final Properties props = new Properties();

	private static final Charset utf8 = Charset.forName("UTF-8");
}
