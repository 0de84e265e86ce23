/*
 * Holds one file-inclusion rule: a file name, a target path in the JAR and one in the distribution
 * archive, and a use flag for each path. A rule can be built from separate values or parsed from
 * newline-separated text. That text holds, in order, filename, subpath, use flag, distribution
 * subpath and distribution use flag. Both paths go through trimSlashes, which removes one leading
 * and one trailing slash.
 */
package com.solvora.boxer;

import java.util.ArrayList;
import java.util.List;

public class IncludeSpecConfig {

    private final String filename;
    private final String subpath;
    private final boolean useSubpath;
    private final String distroSubpath;
    private final boolean useDistroSubpath;

    IncludeSpecConfig(String filename, String subpath, boolean useSubpath, String distroSubpath,
            boolean useDistroSubpath) {
        this.filename = filename;
        this.subpath = trimSlashes(subpath);
        this.useSubpath = useSubpath;
        this.distroSubpath = trimSlashes(distroSubpath);
        this.useDistroSubpath = useDistroSubpath;
    }

    IncludeSpecConfig(String s) {
        List<String> items = new ArrayList<String>();

        int start = 0;
        int pos;
        // Each line is trimmed, so "\r\n" endings leave no stray "\r". Text "a\n\nb" gives the
        // items "a", "" and "b".
        while ((pos = s.indexOf("\n", start)) > -1) {
            items.add(s.substring(start, pos).trim());
            start = pos + 1;
        }
        items.add(s.substring(start).trim());

        // The final piece is always added, so even empty text gives one item. Missing later lines
        // default to empty paths and true flags; for example "x.jar\nlib" gives subpath "lib" with
        // both flags true.
        this.filename = items.size() > 0 ? items.get(0) : "";
        this.subpath = items.size() > 1 ? trimSlashes(items.get(1)) : "";
        // Only "true" in any letter case counts as true, so a value such as "yes" gives false.
        this.useSubpath = items.size() > 2 ? "true".equalsIgnoreCase(items.get(2)) : true;
        this.distroSubpath = items.size() > 3 ? trimSlashes(items.get(3)) : "";
        this.useDistroSubpath = items.size() > 4 ? "true".equalsIgnoreCase(items.get(4)) : true;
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
        if (path.startsWith("/")) {
            // The length check makes a lone "/" fall through to substring(1) and become "", while
            // "/a/b/" becomes "a/b".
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

    public String getFilename() {
        return this.filename;
    }

    public String getSubpath() {
        return this.subpath;
    }

    public boolean useSubpath() {
        return this.useSubpath;
    }

    public String getDistroSubpath() {
        return this.distroSubpath;
    }

    public boolean useDistroSubpath() {
        return this.useDistroSubpath;
    }
}
