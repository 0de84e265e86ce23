/*
 * Collects the files to be packaged as entries that pair a source file with its source and output
 * names, plus a map from source files to output paths, and can reorder the entries by extension.
 * sort() uses a built-in extension order and sort(list) takes any order. entries() returns the
 * live list, so callers see the sorted result.
 */
package com.solvora.boxer.packaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PackageManifest {
	PackageManifest() {
	}

	void sort() {
		sort(DEFAULT_EXTENSIONS);
	}

	void sort(List<String> extensions) {
		EntryComparator comparator = new EntryComparator(extensions);
		Collections.sort(entries,comparator);
	}

	void addEntry(File source,String sourceName,String outputName) {
		entries.add(new Entry(source,sourceName,outputName));
	}

	void addPath(File source,String outputPath) {
		paths.put(source,outputPath);
	}

	List<Entry> entries() {
		return entries;
	}

	Set<Map.Entry<File,String>> paths() {
		// Iteration follows insertion order because the map is a LinkedHashMap; adding the same
		// file again replaces its path but keeps its original position.
		return paths.entrySet();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Manifest[");
		for (Entry e : entries) {
			sb.append("\n\t").append(e.toString());
		}
		if (!entries.isEmpty()) {
			sb.append("\n");
		}
		sb.append("]");
		return sb.toString();
		
	}
	
	class Entry {
		Entry(File source,String sourceName,String outputName) {
			this.source = source;
			this.sourceName = sourceName;
			this.outputName = outputName;
		}

		File source() { return source; }
		String sourceName() { return sourceName; }
		String outputName() { return outputName; }

		@Override
		public String toString() {
			return
			      "Manifest.Entry["
				+ source
				+ "||"
				+ sourceName
				+ "||"
				+ outputName
				+ "]"
			;
		}
		
		private final File source;
		private final String sourceName,outputName;
	}

	private final List<Entry> entries = new ArrayList<Entry>();
	private final Map<File,String> paths = new LinkedHashMap<File,String>();

	/**
	 * The listed order is the sort order. .class is at place 0, and the empty string is at place
	 * 12, where it matches output names with no dot. Any other extension gets place 13.
	 */
	private static final List<String> DEFAULT_EXTENSIONS = new ArrayList<String>() {
		private static final long serialVersionUID = -2672370221231204226L;
		{
			this.add(".class");
			this.add(".png");
			this.add(".jpeg");
			this.add(".jpg");
			this.add(".gif");
			this.add(".tiff");
			this.add(".bmp");
			this.add(".data");
			this.add(".html");
			this.add(".java");
			this.add(".txt");
			this.add(".text");
			this.add("");
		}
	};

	class EntryComparator implements Comparator<Entry> {
		EntryComparator(List<String> extensions) {
			// With a null list every extension shares place 0, so the order falls back to plain
			// name comparison.
			this.extensions = extensions==null
				? new ArrayList<String>()
				: extensions
			;
		}
		public int compare(Entry e1,Entry e2) {
			String s1 = e1.outputName();
			String s2 = e2.outputName();
			int dot1 = s1.lastIndexOf(".");
			int dot2 = s2.lastIndexOf(".");
			// The extension runs from the last dot anywhere in the output name and is lowercased,
			// so "Logo.PNG" sorts as ".png" (place 1) and goes before "a.txt" (place 10).
			String ext1 = 
				(dot1<0 ? "": s1.substring(dot1))
			       .toLowerCase()
			;
			String ext2 =
				(dot2<0 ? "" : s2.substring(dot2))
			       .toLowerCase()
		       ;
			if (ext1.equals(ext2)) {
				return s1.compareTo(s2);
			}
			
			// An extension that is not listed sorts after every listed one, and equal places
			// fall back to comparing full output names.
			int p = extensions.indexOf(ext1);
			int q = extensions.indexOf(ext2);
			if (p<0) p = extensions.size();
			if (q<0) q = extensions.size();
			return (p==q)
				? s1.compareTo(s2)
				: p-q
			;
		}

		private final List<String> extensions;
	}
}
