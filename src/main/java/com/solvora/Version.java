/*
 * Parses version strings such as "1.2.3-beta" into a list of integer components plus an optional
 * text suffix, and orders them numerically. The parsed parts feed toString, which caches its text,
 * compareTo, which drives sorting, and an iterator that yields each part as a string.
 */
package com.solvora;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Version implements Iterable<String>, Comparable<Version> {
	public static void main(String[] args) {
		List<Version> collected = new ArrayList<>();
		for (String s : args) {
			Version v = Version.parse(s);
			collected.add(v);
		}
		Collections.sort(collected);
		for (Version v : collected) {
			System.err.println(new StringBuilder("*** ").append(v).toString());
		}
	}

	/**
	 * Each run of ASCII digits becomes a component; tail records where the last run ended. For
	 * example, "1.2.3-beta" gives [1,2,3] with tail 5, so the suffix is "-beta". "1.2.3" ends
	 * inside a digit run, which resets tail to -1 and gives no suffix.
	 */
	public static Version parse(String deweyDecimal) {
		String digits = "0123456789";
		List<Integer> values = new ArrayList<>();
		int len = deweyDecimal.length();
		int tail = -1;
		int start = -1;
		for (int i = 0; i < len; i++) {
			char c = deweyDecimal.charAt(i);
			if (digits.indexOf(c) > -1) {
				if (start < 0) {
					start = i;
				}
			} else if (start > -1) {
				int n = Integer.valueOf(deweyDecimal.substring(start, i));
				values.add(n);
				tail = i;
				start = -1;
			}
		}
		if (start > -1) {
			int n = Integer.valueOf(deweyDecimal.substring(start));
			values.add(n);
			tail = -1;
		}
		int[] components = new int[values.size()];
		int index = 0;
		for (Integer i : values) {
			components[index++] = i;
		}
		if (tail < 0 || tail >= len) {
			return new Version(components, null);
		} else {
			return new Version(components, deweyDecimal.substring(tail));
		}
	}

	public Version(int[] components) {
		this(components, null);
	}

	public Version(int[] components, String suffix) {
		for (int i : components) {
			this.components.add(i);
		}
		this.suffix = suffix;
	}

	@Override
	public String toString() {
		// The text is built once and cached, since all fields it reads are fixed after
		// construction.
		if (this.str == null) {
			StringBuilder sb = new StringBuilder();
			boolean isFirst = true;
			for (Integer n : components) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(".");
				}
				sb.append(String.valueOf(n));
			}
			if (suffix != null) {
				sb.append(this.suffix);
			}
			str = sb.toString();
		}
		return str;
	}

	@Override
	public int compareTo(Version other) {
		int v1Len = this.components.size();
		int v2Len = other.components.size();
		int maxLen = Math.max(v1Len, v2Len);
		// Missing components count as 0, so "1.2" versus "1.3.0" is decided here at 2 against 3.
		for (int i = 0; i < maxLen; i++) {
			int n1 = i < v1Len ? this.components.get(i) : 0;
			int n2 = i < v2Len ? other.components.get(i) : 0;
			if (n1 != n2) {
				return n1 - n2;
			}
		}
		// When the padded components tie, the shorter list sorts first: "1.2" comes before
		// "1.2.0".
		if (v1Len < v2Len) {
			return -1;
		} else if (v1Len > v2Len) {
			return 1;
		}
		// A version with a suffix sorts after the same numbers without one, so "1.2b" comes after
		// "1.2".
		if (suffix != null) {
			if (other.suffix != null) {
				return this.suffix.compareTo(other.suffix);
			}
			return 1;
		}
		if (other.suffix != null) {
			return -1;
		}
		return 0;
	}

	@Override
	public Iterator<String> iterator() {
		List<String> tmp = new ArrayList<>();
		for (Integer n : components) {
			tmp.add(String.valueOf(n));
		}
		if (this.suffix != null) {
			tmp.add(this.suffix);
		}
		return tmp.iterator();
	}

	private final List<Integer> components = new ArrayList<>();

	private final String suffix;

	private String str;
}
