/*
 * Three ways of handling a project, where toString returns each constant's display label.
 */
package com.solvora.boxer;

public enum ProjectHandlingChoice {

  REFERENCE ("Reference JAR externally"),
  MERGE ("Merge contents into JAR"),
  IGNORE ("Ignore");

  private String text;

  ProjectHandlingChoice (String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
