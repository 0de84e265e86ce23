package com.solvora.boxer;

public enum FileHandlingChoice {
    /**
     * toString gives the label shown in the combo box. valueOf in FileTypeConfig parses the
     * constant names. IGNORE is first, so a new combo box starts on it.
     */
    IGNORE("Ignore"), MERGE("Include in JAR path\u2026");

    private String text;

    private FileHandlingChoice(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
