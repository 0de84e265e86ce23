/*
 * Edits how one output classpath entry is packaged, in one of two modes chosen by whether the
 * entry's path is a directory. For a directory it keeps a table of per-extension rules, loaded in
 * the constructor from the list stored under the entry name plus "-binaries". The table is rebuilt
 * in place whenever a rule is added or removed, and it ends with a fixed catch-all row that is
 * never saved. For a single file it offers a library handling choice with an into-path and a
 * flatten flag, read in addTo and written under "-lib", "-root" and "-flatten".
 */
package com.solvora.boxer.config.option;

import com.solvora.Config;
import com.solvora.boxer.ClasspathEntry;
import com.solvora.boxer.FileHandlingChoice;
import com.solvora.boxer.FileTypeConfigComponents;
import com.solvora.boxer.GUI;
import com.solvora.boxer.LibraryHandlingChoice;
import com.solvora.boxer.Project;
import com.solvora.boxer.config.Option;
import com.solvora.swing.Form;
import com.solvora.swing.Images;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class BinariesPath implements Option
    {
    /**
     * The default-row widgets are disabled, display-only fields; their tooltips read left to right
     * as one sentence about what happens to files no rule matches.
     */
    public BinariesPath(Project project, ClasspathEntry entry)
        {
        this.project = project;
        this.entry = entry;
        
        // The default is "everything else not mentioned explicitly"
        this.defaultExtensionsField.setEnabled(false);
        // The default is "merge it because it's a binary" - cannot change
        this.defaultActionField.setSelectedItem(FileHandlingChoice.MERGE);
        this.defaultActionField.setEnabled(false);
        // Cannot apply an into-path to ALL the other files
        this.defaultIncludeBelowField.setEnabled(false);
        // Cannot flatten ALL the other files
        this.defaultFlattenField.setEnabled(false);
        
        this.defaultExtensionsField.setToolTipText("All files not explicitly ignored above\u2026");
        this.defaultActionField.setToolTipText("\u2026 are included in the JAR \u2026");
        this.defaultIncludeBelowField.setToolTipText("\u2026 at the root directory \u2026");
        this.defaultFlattenField.setToolTipText("\u2026 with directory structure preserved \u2026");
        
        final Config config = project.config();
        // Each stored line holds one rule. Blank lines are skipped, and a line that fails to parse
        // is dropped, so one bad line loses only that rule.
        final String key = this.entry.name() + "-binaries";
        final List<String> configs = config.get(key, null, null);
        if (configs != null)
            // Newline-separated configs of: extensions, FileHandlingChoice, includeBelow, flatten
            for (final String line: configs)
                try
                    {
                    if (line.trim().length() > 0)
                        this.fileTypeConfig.add(project.createFileTypeConfigComponents(line));
                    }
                catch (final Exception ex)
                    {
                    // Ignore quietly, configuration file may have hand-edit errors
                    }
        // Fills the rules table now, so it is ready before addTo places it on a page.
        rebuildForm();
        }
    
    @Override
    public void addTo(final Form form)
        {
        // A directory entry shows its rules table; any other path is treated as a single binary
        // with one handling choice.
        if (this.entry.path().isDirectory())
            {
            form.addRow(GUI.mkLabel("Binaries", true),
                        new JLabel(this.entry.name() + "/**"));
            form.addRow(new JLabel(""), this.binariesOptionsForm);
            // Regenerates the table contents after the table has been placed in the form.
            rebuildForm();
            }
        else
            {
            // User selects how the library is handled:
            form.addRow(GUI.mkLabel("Binary", true),
                        new JLabel(this.entry.name()));
            // The combo, text field and checkbox exist only from this point on, so save for a
            // non-directory entry requires addTo to have run first.
            form.addRow(new JLabel(""), this.reference = new JComboBox<>(LibraryHandlingChoice.values()));
            form.addRow(GUI.mkLabel("Into"), this.rootPath = new JTextField(""));
            form.addRow(new JLabel(""), this.flatten = new JCheckBox("Flatten directory"));
            // The into-path and flatten fields start disabled; the listener enables them only
            // while MERGE is selected.
            this.rootPath.setEnabled(false);
            this.flatten.setEnabled(false);
            this.reference.addItemListener(new ItemListener()
                {
                @Override
                public void itemStateChanged(final ItemEvent e)
                    {
                    if (BinariesPath.this.reference.getSelectedItem() == LibraryHandlingChoice.MERGE)
                        {
                        BinariesPath.this.rootPath.setEnabled(true);
                        BinariesPath.this.flatten.setEnabled(true);
                        }
                    else
                        {
                        BinariesPath.this.rootPath.setEnabled(false);
                        BinariesPath.this.flatten.setEnabled(false);
                        }
                    }
                });
            // Retrieve set configuration:
            final String key = this.entry.name() + "-lib";
            // The stored constant name is turned back into the enum. Selecting a different item
            // fires the listener, so a stored MERGE enables the two fields. A name that is not a
            // constant leaves the combo on its first value.
            final String ref = this.project.config().get(key, (String)null);
            if (ref != null)
                {
                try
                    {
                    LibraryHandlingChoice choice = LibraryHandlingChoice.valueOf(ref);
                    this.reference.setSelectedItem(choice);
                    }
                catch (final Exception ex)
                    {
                    // probably a silly edit
                    }
                }
            // Note that root-path and flatten settings should always be recorded, even if
            // an item is currently flagged as "link" or "copy", since the flagging can
            // be changed later, potentially:
            this.rootPath.setText(this.project.config().get(this.entry.name() + "-root", ""));
            this.flatten.setSelected(this.project.config().get(this.entry.name() + "-flatten", false));
            }
        }
    
    @Override
    public void save()
        {
        final Config config = this.project.config();
        // Takes the same branch as addTo; the directory branch writes only the rule rows, never
        // the disabled default row.
        if (this.entry.path().isDirectory())
            {
            final List<String> configs = new ArrayList<>();
            String ext, path;
            FileHandlingChoice opt;
            boolean flatten;
            for (final FileTypeConfigComponents comp: this.fileTypeConfig)
                {
                // No checking to make sure no conflicting extensions:
                ext = comp.sourceExtensionsField().getText().trim();
                opt = (FileHandlingChoice)comp.sourceCodeActionField().getSelectedItem();
                path = comp.includeBelowField().getText().trim();
                flatten = comp.flattenField().isSelected();
                configs.add(ext + "\n" + opt.name() + "\n" + path + "\n" + flatten);
                }
            final String key = this.entry.name() + "-binaries";
            config.put(key, configs, null);
            }
        else
            {
            final String key = this.entry.name() + "-lib";
            // The choice is written by constant name, which addTo reads back with valueOf; the
            // into-path is trimmed before it is stored.
            final String val = ((LibraryHandlingChoice)this.reference.getSelectedItem()).name();
            config.put(key, val);
            config.put(this.entry.name() + "-root", this.rootPath.getText().trim());
            config.put(this.entry.name() + "-flatten", this.flatten.isSelected());
            }
        }
    
    /**
     * Clears and refills the table. Row 0 holds the column headers; rows 1 to n hold one rule each
     * in columns 1 to 4, with a remove button in column 5; the next row holds the disabled
     * defaults with the add button. With two rules, the defaults sit on row 3. Both buttons change
     * fileTypeConfig and call this method again, so the table mirrors that list.
     */
    private void rebuildForm()
        {
        this.binariesOptionsForm.clear();
        int row = 0;
        this.binariesOptionsForm.add(row, 1, GUI.mkLabel("Extension(s)"));
        this.binariesOptionsForm.add(row, 2, GUI.mkLabel("Action"));
        this.binariesOptionsForm.add(row, 3, GUI.mkLabel("Package into"));
        this.binariesOptionsForm.add(row, 4, GUI.mkLabel("Flatten"));
        for (final FileTypeConfigComponents e: this.fileTypeConfig)
            {
            ++row;
            
            this.binariesOptionsForm.add(row, 1, e.sourceExtensionsField());
            this.binariesOptionsForm.add(row, 2, e.sourceCodeActionField());
            this.binariesOptionsForm.add(row, 3, e.includeBelowField());
            this.binariesOptionsForm.add(row, 4, e.flattenField());
        
            e.sourceExtensionsField().setToolTipText("<html>One or more filename extensions separated<br>with spaces (example: .png .jpeg .gif) to<br>to be either included or ignored. For ALL<br>files specify an asterisk: *");
            e.sourceCodeActionField().setToolTipText("<html>Whether to include or ignore (exclude)<br>the files with indicated extension(s).");
            e.includeBelowField().setToolTipText("<html>The directory into which to package files<br>that are included. You may want to organize<br>your images into an 'img' directory, your<br>help files into an 'html' directory, and<br>miscellaneous files into an 'etc' directory.");
            e.flattenField().setToolTipText("<html>Check to flatten the directory structure for<br>the indicated files. In most cases you don't<br>want that, unless you stored the files in<br>subdirectories merely for easier management.");
        
            final JButton remove = new JButton(Images.getIcon("/img/delete.png"));
            remove.addActionListener(new ActionListener()
                {
                // The loop variable is copied into a field in an instance initializer because
                // actionPerformed's own parameter is also named e and hides it.
                private final FileTypeConfigComponents item;

                {
                this.item = e;
                }

                @Override
                public void actionPerformed(final ActionEvent e)
                    {
                    BinariesPath.this.fileTypeConfig.remove(this.item);
                    rebuildForm();
                    }
                });
            remove.setToolTipText("Remove this entry.");
            this.binariesOptionsForm.add(row, 5, remove);
            }
        ++row; // starting a new row for the default values
        this.binariesOptionsForm.add(row, 1, this.defaultExtensionsField);
        this.binariesOptionsForm.add(row, 2, this.defaultActionField);
        this.binariesOptionsForm.add(row, 3, this.defaultIncludeBelowField);
        this.binariesOptionsForm.add(row, 4, this.defaultFlattenField);
        // Now get extra place for the add button:
        final JButton add = new JButton(Images.getIcon("/img/add.png"));
        add.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(final ActionEvent e)
                {
                // A new rule comes from the project with no stored line and is appended after the
                // existing ones.
                BinariesPath.this.fileTypeConfig.add(project.createFileTypeConfigComponents());
                rebuildForm();
                }
            });
        add.setToolTipText("Add a new entry for handling files by extension");
        this.binariesOptionsForm.add(row, 5, add);
        
        this.binariesOptionsForm.revalidate();
        }
    
    /**
     * Set once in the constructor; the entry's name is the prefix of every config key used here.
     */
    private Project project;
    private ClasspathEntry entry;
    // Per-extension handling rules for a binaries directory
    private final List<FileTypeConfigComponents> fileTypeConfig = new ArrayList<>();
    
    /**
     * Holds the rules table; addTo places it into the page form and rebuildForm refills it.
     */
    private final Form binariesOptionsForm      = new Form(new Insets(1, 0, 1, 0));
    /**
     * Shows "*" for all remaining files; save never reads this row.
     */
    private final JTextField defaultExtensionsField                   = new JTextField("*");
    private final JComboBox<FileHandlingChoice> defaultActionField    = new JComboBox<>(FileHandlingChoice.values());
    private final JTextField defaultIncludeBelowField                 = new JTextField("");
    private final JCheckBox defaultFlattenField                       = new JCheckBox();
    
    /**
     * Set only by addTo, and only for non-directory entries; null otherwise.
     */
    private JComboBox<LibraryHandlingChoice> reference;
    private JTextField rootPath;
    private JCheckBox flatten;
    }
