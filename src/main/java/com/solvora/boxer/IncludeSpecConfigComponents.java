/*
 * Holds the Swing fields that edit one IncludeSpecConfig row: the file name, the JAR subpath with
 * its use box, and the distribution subpath with its use box. The no-argument constructor gives an
 * empty row with both boxes ticked, which matches the true defaults the text parser uses. The
 * other constructor copies each value from an existing rule and also sets HTML tooltips, which the
 * empty row does not get. Callers read the edited values back through the accessors.
 */
package com.solvora.boxer;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class IncludeSpecConfigComponents {

    IncludeSpecConfigComponents() {
        useSubpathField.setSelected(true);
        useDistroSubpathField.setSelected(true);
    }

    IncludeSpecConfigComponents(IncludeSpecConfig includeSpecConfig) {
        filenameField.setText(includeSpecConfig.getFilename());
        // The paths shown are the already trimmed ones, so a stored "/lib/" appears as "lib".
        subpathField.setText(includeSpecConfig.getSubpath());
        useSubpathField.setSelected(includeSpecConfig.useSubpath());
        distroSubpathField.setText(includeSpecConfig.getDistroSubpath());
        useDistroSubpathField.setSelected(includeSpecConfig.useDistroSubpath());

        // The leading "<html>" makes Swing render the tooltip as HTML, so each "<br>" starts a new
        // line; no closing tag is needed.
        filenameField.setToolTipText("<html>The name of the file to include.<br>"
                + "The name portion may be a regex.<br>"
                + "The file is located relative to<br>"
                + "the project directory (if you do<br>"
                + "not specify a leading '/')");
        subpathField.setToolTipText("<html>Where in the archive to store the file.<br>"
                + "The path begins at the root. You should<br>"
                + "not, and need not specify a leading slash.<br>"
                + "The original filepath will be ignored.");
        useSubpathField.setToolTipText("Include in JAR?");
        distroSubpathField.setToolTipText("<html>Where in the distribution archive to store the file.<br>"
                + "You should not, and need not specify a leading slash.<br>"
                + "The original filepath will be ignored.");
        useDistroSubpathField.setToolTipText("Include in Distribution Archive?");
    }

    public JTextField filenameField() {
        return filenameField;
    }

    public JTextField subpathField() {
        return subpathField;
    }

    public JCheckBox useSubpathField() {
        return useSubpathField;
    }

    public JTextField distroSubpathField() {
        return distroSubpathField;
    }

    public JCheckBox useDistroSubpathField() {
        return useDistroSubpathField;
    }

    /**
     * These initializers run before either constructor body, so both constructors can use the
     * fields; 16 is the text field width in columns.
     */
    private JTextField filenameField = new JTextField(16);
    private JTextField subpathField = new JTextField(16);
    private JCheckBox useSubpathField = new JCheckBox();
    private JTextField distroSubpathField = new JTextField(16);
    private JCheckBox useDistroSubpathField = new JCheckBox();
}
