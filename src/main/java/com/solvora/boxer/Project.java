/*
 * Represents one project directory inside a workspace, found at the workspace root joined with the
 * project name. The constructor requires a ".classpath" file there and parses it with the
 * workspace's SAX parser; the inner handler appends one ClasspathEntry per entry element to the
 * shared classpathEntries list. That list is then read by classpathEntries() and
 * referencedProjects(). The per-project Config is built lazily from a ".boxer-conf" file in the
 * project root. Projects sort by name, ignoring case.
 */
package com.solvora.boxer;

import com.solvora.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Project implements Comparable<Project> {

  /**
   * Throws IOException when ".classpath" is missing or is not a regular file; SAXException from a
   * malformed file propagates out of the constructor.
   */
  Project(final Workspace workspace, final String name)
      throws SAXException, IOException {
    this.workspace = workspace;
    this.name = name;
    this.root = new File(workspace.root(), name);

    final File cpfile = new File(this.root, ".classpath");
    if (cpfile.isFile()) {
      // The classpathEntries field initializer runs before this constructor body, so the list
      // passed to the handler is already non-null and receives the parsed entries.
      workspace.saxParser().parse(cpfile, new ClasspathHandler(this,
          this.classpathEntries));
    } else {
      throw new IOException("Not a project (" + name + "): No file " + cpfile);
    }
  }

  public Config config () {
    // Built on the first call and the same instance is returned afterwards.
    if (this.config == null) {
      this.config = new Config(new File(root(), ".boxer-conf"),
          "For information about Boxer, visit http://tools.example/boxer.html");
    }
    return this.config;
  }

  public FileTypeConfig createFileTypeConfig (final String name) {
    return new FileTypeConfig(name);
  }

  public FileTypeConfigComponents createFileTypeConfigComponents (
      final String name) {
    return new FileTypeConfigComponents(new FileTypeConfig(name));
  }

  public IncludeSpecConfig createIncludeSpecConfig (final String name) {
    return new IncludeSpecConfig(name);
  }

  public IncludeSpecConfigComponents createIncludeSpecConfigComponents (
      final String name) {
    return new IncludeSpecConfigComponents(new IncludeSpecConfig(name));
  }

  public IncludeSpecConfigComponents createIncludeSpecConfigComponents () {
    return new IncludeSpecConfigComponents();
  }

  public FileTypeConfigComponents createFileTypeConfigComponents () {
    return new FileTypeConfigComponents();
  }

  @Override
  public String toString () {
    return this.name;
  }

  public String name () {
    return this.name;
  }

  public File root () {
    return this.root;
  }

  public Workspace workspace () {
    return this.workspace;
  }

  private Config config;
  private final Workspace workspace;
  private final String name;
  private final File root;

  /**
   * Keeps classpath order and skips entries whose referencedProject() is null; the result is an
   * empty array when no entry refers to a project.
   */
  Project[] referencedProjects () {
    final List<Project> projects = new ArrayList<Project>();
    for (final ClasspathEntry ce : this.classpathEntries) {
      final Project project = ce.referencedProject();
      if (project != null) {
        projects.add(project);
      }
    }
    final Project[] result = new Project[projects.size()];
    projects.toArray(result);
    return result;
  }

  /**
   * inClasspath turns true at an opening "classpath" element and false at its closing tag. Only
   * "classpathentry" elements seen while it is true are recorded, so entries outside a classpath
   * element are dropped.
   */
  private class ClasspathHandler extends DefaultHandler {
    private boolean inClasspath;
    private final Project project;
    private final List<ClasspathEntry> classpathEntries;

    ClasspathHandler (
        final Project project,
        final List<ClasspathEntry> classpathEntries) {
      this.project = project;
      this.classpathEntries = classpathEntries;
    }

    @Override
    public void startElement (
        final String uri,
        final String localName,
        final String qName,
        final Attributes attributes) throws SAXException {
      if (this.inClasspath) {
        if ("classpathentry".equals(qName)) {
          // A missing kind or path attribute gives null, which is passed to ClasspathEntry
          // unchanged.
          final String kind = get(attributes, "kind");
          final String path = get(attributes, "path");
          // For example, exported="TRUE" gives true, exported="yes" gives false, and an absent
          // attribute gives the default false.
          final boolean exported = get(attributes, "exported", false);
          final boolean combineaccessrules = get(attributes,
              "combineaccessrules", false);
          this.classpathEntries.add(new ClasspathEntry(
              this.project,
              kind,
              path,
              exported,
              combineaccessrules));
        }
      } else {
        if ("classpath".equals(qName)) {
          this.inClasspath = true;
        }
      }
    }

    @Override
    public void endElement (
        final String uri,
        final String localName,
        final String qName) {
      // Closing an entry needs no action, because the entry was fully built from its attributes at
      // the start tag.
      if ("classpathentry".equals(qName)) {
        // nothing to do
      } else if ("classpath".equals(qName)) {
        this.inClasspath = false;
      }
    }

    /**
     * getIndex returns a negative index for an absent attribute, which is mapped to null here.
     */
    private String get (final Attributes attributes, final String name) {
      final int index = attributes.getIndex(name);
      if (index < 0) {
        return null;
      } else {
        return attributes.getValue(index);
      }
    }

    private boolean get (
        final Attributes attributes,
        final String name,
        final boolean dflt) {
      final String s = get(attributes, name);
      if (s == null) {
        return dflt;
      } else {
        // Any value other than "true" in some letter case, including an empty string, yields false
        // rather than the default.
        return "true".equalsIgnoreCase(s);
      }
    }

  }

  /**
   * Copies the list into a new array, so callers who change the array do not alter the project's
   * entries.
   */
  public ClasspathEntry[] classpathEntries () {
    final ClasspathEntry[] result = new ClasspathEntry[this.classpathEntries
        .size()];
    this.classpathEntries.toArray(result);
    return result;
  }

  @Override
  public int compareTo (final Project o) {
    // Upper-casing both names makes the order case-insensitive. For example, "alpha" and "Beta"
    // compare as "ALPHA" < "BETA", so alpha sorts first. A plain compareTo would put "Beta" first,
    // since 'B' (66) is less than 'a' (97).
    return this.name.toUpperCase().compareTo(o.name.toUpperCase());
  }

  private final List<ClasspathEntry> classpathEntries = new ArrayList<ClasspathEntry>();

}
