/*
 * Holds one classpath entry of a project and resolves its location. Absolute library paths are
 * used as they are, and every other path is taken relative to the project root. A source entry
 * whose path starts with "/" is treated as a reference to another project. Its name is the path
 * without the slash, and the project is looked up through the workspace each time it is asked for.
 */
package com.solvora.boxer;

import java.io.File;

public class ClasspathEntry {

    private final Project project;
    private final String kind;
    private final File path;
    private final String name;
    private final boolean isExported;
    private final boolean combineAccessRules;
    private final boolean isProjectReference;

    ClasspathEntry(Project project, String kind, String path, boolean isExported, boolean combineAccessRules) {
        this.project = project;
        this.kind = kind;
        // A "lib" path "/opt/x.jar" stays absolute, but a "src" path "/Other" becomes a file named
        // "/Other" under the project root.
        if ("lib".equals(kind) && path.startsWith("/")) {
            this.path = new File(path);
        } else {
            this.path = new File(project.root(), path);
        }
        this.isExported = isExported;
        this.combineAccessRules = combineAccessRules;
        this.isProjectReference = "src".equals(kind) && path.startsWith("/");
        // A reference path "/Other" gives the name "Other"; every other entry keeps its raw path
        // text as its name.
        this.name = isProjectReference ? path.substring(1) : path;
    }

    public String kind() {
        return this.kind;
    }

    public String name() {
        return this.name;
    }

    public File path() {
        return this.path;
    }

    public boolean isProjectReference() {
        return this.isProjectReference;
    }

    public Project referencedProject() {
        if (isProjectReference) {
            // The project is looked up on each call and not cached, and whatever the workspace
            // returns is passed on unchanged.
            return project.workspace().findProject(name);
        }
        return null;
    }

    public String projectName() {
        if (isProjectReference()) {
            return this.name;
        }
        return null;
    }

    public boolean isExported() {
        return this.isExported;
    }

    public boolean combineAccessRules() {
        return this.combineAccessRules;
    }
}
