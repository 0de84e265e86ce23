/*
 * Holds the Swing controls that edit one file-type row: an extensions field, a handling combo box,
 * a path field and two check boxes. The no-argument constructor starts a new row set to MERGE. The
 * other constructor fills each control from a stored FileTypeConfig and keeps the path field and
 * flatten box disabled while IGNORE is chosen. Callers read and change the controls through the
 * accessors.
 */
package com.solvora.boxer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public class FileTypeConfigComponents {

    FileTypeConfigComponents() {
        // This constructor adds no listener, so the path field and flatten box stay enabled
        // whatever is chosen later.
        sourceCodeAction.setSelectedItem(FileHandlingChoice.MERGE);
    }

    FileTypeConfigComponents(FileTypeConfig fileTypeConfig) {
        // The listener is added before the values are loaded, so the setSelectedItem call below
        // triggers it whenever the stored option differs from the item the combo box already
        // shows.
        sourceCodeAction.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (sourceCodeAction.getSelectedItem() == FileHandlingChoice.IGNORE) {
                    includeBelow.setEnabled(false);
                    flatten.setEnabled(false);
                } else {
                    includeBelow.setEnabled(true);
                    flatten.setEnabled(true);
                }
            }
        });

        sourceExtensions.setText(fileTypeConfig.getExtensions());
        sourceCodeAction.setSelectedItem(fileTypeConfig.getOption());
        includeBelow.setText(fileTypeConfig.getPath());
        flatten.setSelected(fileTypeConfig.isFlattened());
        distrib.setSelected(fileTypeConfig.isDistributed());

        // This covers the case where the listener above did not fire.
        if (fileTypeConfig.getOption() == FileHandlingChoice.IGNORE) {
            // The combo box starts on IGNORE, its first item, so selecting IGNORE again fires no
            // item event and the controls are disabled here by hand.
            includeBelow.setEnabled(false);
            flatten.setEnabled(false);
        }
    }

    public JTextField sourceExtensionsField() {
        return sourceExtensions;
    }

    public JComboBox<FileHandlingChoice> sourceCodeActionField() {
        return sourceCodeAction;
    }

    public JTextField includeBelowField() {
        return includeBelow;
    }

    public JCheckBox flattenField() {
        return flatten;
    }

    public JCheckBox distribField() {
        return distrib;
    }

    /**
     * Field initializers run before either constructor body, so every control exists before the
     * constructors touch it; 16 is the text field width in columns.
     */
    private JTextField sourceExtensions = new JTextField(16);
    /**
     * Items follow the enum's declaration order, so IGNORE comes first and is selected until
     * something else is chosen.
     */
    private JComboBox<FileHandlingChoice> sourceCodeAction = new JComboBox<FileHandlingChoice>(
            FileHandlingChoice.values());
    private JTextField includeBelow = new JTextField(16);
    private JCheckBox flatten = new JCheckBox();
    private JCheckBox distrib = new JCheckBox();
}
