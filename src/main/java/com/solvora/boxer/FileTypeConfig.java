package com.solvora.boxer;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A read-only configuration item for a set of file extensions (e.g.
 * {@literal *.class *.html *.css})<br>
 * and how to handle them.
 */
public class FileTypeConfig {

    private final List<String> extensions;
    private final String extensionStrings;
    private final FileHandlingChoice option;
    private final String path;
    private final boolean flatten;
    private final boolean distrib;

    FileTypeConfig(String extensions, FileHandlingChoice option, String path, boolean flatten, boolean distrib) {
        this.option = option;
        this.path = trimSlashes(path);
        this.flatten = flatten;
        this.distrib = distrib;
        this.extensions = new ArrayList<String>();
        this.extensionStrings = makeExtensions(this.extensions, extensions);
    }

    /**
     * Parses a newline-separated record: extensions, option name, path, flatten, distrib. Missing
     * trailing lines take defaults. An unknown option name makes valueOf throw. The flags match
     * "true" case-sensitively.
     */
    FileTypeConfig(String s) {
        List<String> items = new ArrayList<String>();
        int start = 0;
        int pos;
        while ((pos = s.indexOf("\n", start)) > -1) {
            items.add(s.substring(start, pos).trim());
            start = pos + 1;
        }
        items.add(s.substring(start).trim());

        String extensions = items.size() > 0 ? items.get(0) : "*";
        this.option = items.size() > 1 ? FileHandlingChoice.valueOf(items.get(1)) : FileHandlingChoice.IGNORE;
        this.path = items.size() > 2 ? trimSlashes(items.get(2)) : "/";
        this.flatten = items.size() > 3 ? "true".equals(items.get(3)) : false;
        this.distrib = items.size() > 4 ? "true".equals(items.get(4)) : false;

        this.extensions = new ArrayList<String>();
        this.extensionStrings = makeExtensions(this.extensions, extensions);
    }

    /**
     * Splits on spaces and tabs, drops one leading "*" and adds a "." if it is missing. "*.class
     * html .css" gives ".class .html .css". A lone "*" stays "*", which matches every file.
     * Duplicates are kept, and empty text gives an empty list and "".
     */
    private static String makeExtensions(List<String> extensions, String text) {
        StringBuilder sb = new StringBuilder();
        StringTokenizer t = new StringTokenizer(text, " \t");
        boolean isFirst = true;
        while (t.hasMoreTokens()) {
            String x = t.nextToken();
            if (x.startsWith("*") && x.length() > 1)
                x = x.substring(1);
            String ext = x.startsWith(".") || x.equals("*") ? x : new StringBuilder(".").append(x).toString();
            extensions.add(ext);
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(' ');
            }
            sb.append(ext);
        }
        return sb.toString();
    }

    /**
     * Converts a file path like <code>/a/b/c</code> to <code>a/b/c</code> and
     * <code>a/b/c/</code> to <code>a/b/c</code>.
     * 
     * @param path
     *            The potentially "slashy" string to fix.
     * @return The fixed path.
     */
    private String trimSlashes(String path) {
        // Removes at most one slash from each end: "/" gives "", and "//a//" gives "/a/". A null
        // path throws.
        if (path.startsWith("/")) {
            if (path.endsWith("/") && path.length() > 1) {
                return path.substring(1, path.length() - 1);
            }
            return path.substring(1);
        }
        if (path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this config.
     */
    public List<String> extensions() {
        return this.extensions;
    }

    String getExtensions() {
        return this.extensionStrings;
    }

    public FileHandlingChoice getOption() {
        return this.option;
    }

    public String getPath() {
        return this.path;
    }

    public boolean isFlattened() {
        return this.flatten;
    }

    public boolean isDistributed() {
        return this.distrib;
    }
}
