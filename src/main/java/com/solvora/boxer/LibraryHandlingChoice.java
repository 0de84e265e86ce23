/*
 * Lists the ways a library can be handled, each with the label toString returns for display;
 * REFERENCE comes first in values().
 */
package com.solvora.boxer;

public enum LibraryHandlingChoice {
    REFERENCE("Reference library externally"), MERGE("Merge contents into JAR"), IGNORE("Ignore");

    private String text;

    LibraryHandlingChoice(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
