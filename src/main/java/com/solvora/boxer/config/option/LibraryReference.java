/*
 * Edits how one classpath entry is packaged, with two different forms depending on whether the
 * entry's path is a directory. For a directory it keeps a list of per-extension rules, loaded in
 * the constructor from the key name+"-sources", shown in libraryOptionsForm and saved as five-line
 * records. Otherwise addTo builds a handling combo box plus root path, flatten and distribution
 * fields, read from and written to the keys name+"-lib", "-root", "-flatten" and "-distrib". For
 * non-directory entries save reads the widgets that addTo creates, so addTo must run first.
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

public class LibraryReference
implements Option
{
  public LibraryReference(Project project, ClasspathEntry entry)
  {
    this.project = project;
    this.entry = entry;
    // The default row is display only: its fields are disabled, never saved, and their tooltips
    // read as one sentence across the five columns.
    defaultExtensionsField.setEnabled(false);
    defaultActionField.setSelectedItem(FileHandlingChoice.MERGE);
    defaultActionField.setEnabled(false);
    defaultIncludeBelowField.setEnabled(false);
    defaultFlattenField.setEnabled(false);
    defaultDistribField.setEnabled(false);
    defaultExtensionsField.setToolTipText("All files not explicitly ignored above\u2026");
    defaultActionField.setToolTipText("\u2026 are included in the JAR \u2026");
    defaultIncludeBelowField.setToolTipText("\u2026 at the root directory \u2026");
    defaultFlattenField.setToolTipText("\u2026 with directory structure preserved \u2026");
    defaultDistribField.setToolTipText("\u2026 and not duplicated into the distribution.");
    // Rules are loaded whatever the entry's kind; for an entry that is not a directory they are
    // never shown or saved.
    String key = new StringBuilder(entry.name()).append("-sources").toString();
    List<String> configs = project.config().get(key, null, null);
    if (configs != null)
      for (String s : configs)
      {
        try
        {
          // Blank records, after trimming, are skipped, and any record whose parsing throws is
          // dropped silently.
          if (s.trim().length() > 0)
            fileTypeConfig.add(project.createFileTypeConfigComponents(s));
        }
        catch (Exception e)
        {
          // ignore
        }
      }
    rebuildForm();
  }

  @Override
  public void addTo(Form form)
  {
    if (entry.path().isDirectory())
    {
      // A leading "/" marks the entry as outside the project, e.g. "/opt/classes" gives "External
      // Class Folder".
      String type = (entry.name().startsWith("/")
        ? "External Class Folder"
        : "Class Folder");
      form.addRow(GUI.mkLabel(type, true), new JLabel(new StringBuilder(entry.name()).append("/**").toString()));
      form.addRow(new JLabel(""), libraryOptionsForm);
      rebuildForm();
    }
    else
    {
      String type = (entry.name().startsWith("/")
        ? "External JAR"
        : "JAR");
      form.addRow(GUI.mkLabel(type, true), new JLabel(entry.name()));
      // The widgets are created here rather than in the constructor, so these fields stay null
      // until addTo runs.
      form.addRow(new JLabel(""), reference = new JComboBox<>(LibraryHandlingChoice.values()));
      form.addRow(GUI.mkLabel("Store in"), rootPath = new JTextField(""));
      form.addRow(new JLabel(""), flatten = new JCheckBox("Flatten directory"));
      form.addRow(new JLabel(""), distrib = new JCheckBox("Include in distribution package", true));
      reference.setToolTipText("How to handle the Library reference");
      rootPath.setToolTipText("<html>The directory within which the referenced<br>library is to be referenced. It can be blank.");
      flatten.setToolTipText("<html>Check to eliminate subdirectory organization.<br>You may want to check this if your library is<br>already in a subdirectory but you don't want<br>to keep that name.");
      distrib.setToolTipText("<html>Check to include this library in the distribution<br>package (.zip or .tar.gz file). In most cases you<br>probably want to check this to ensure that the<br>recipient does not need to perform a separate<br>download.");
      reference.addItemListener(new ItemListener()
      {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
          // REFERENCE enables the root path, flatten and distribution fields; MERGE and IGNORE
          // both disable them.
          switch ((LibraryHandlingChoice) reference.getSelectedItem())
          {
            case REFERENCE:
              rootPath.setEnabled(true);
              flatten.setEnabled(true);
              distrib.setEnabled(true);
              break;
            case MERGE:
              rootPath.setEnabled(false);
              flatten.setEnabled(false);
              distrib.setEnabled(false);
              break;
            case IGNORE:
              rootPath.setEnabled(false);
              flatten.setEnabled(false);
              distrib.setEnabled(false);
              break;
          }
        }
      });
      Config config = project.config();
      String key = new StringBuilder(entry.name()).append("-lib").toString();
      // The stored value is an enum constant name such as "MERGE"; an unknown name makes valueOf
      // throw, which is caught, and the combo box keeps its current selection.
      String ref = config.get(key, (String) null);
      if (ref != null)
      {
        try
        {
          LibraryHandlingChoice o = LibraryHandlingChoice.valueOf(ref);
          reference.setSelectedItem(o);
        }
        catch (Exception e)
        {
          // ignore
        }
      }
      rootPath.setText(config.get(new StringBuilder(entry.name()).append("-root").toString(), ""));
      flatten.setSelected(config.get(new StringBuilder(entry.name()).append("-flatten").toString(), false));
      // Whatever value is read here replaces the checked state given to the checkbox when it was
      // created.
      distrib.setSelected(config.get(new StringBuilder(entry.name()).append("-distrib").toString(), false));
    }
  }

  @Override
  public void save()
  {
    Config config = project.config();
    if (entry.path().isDirectory())
    {
      List<String> configs = new ArrayList<>();
      for (FileTypeConfigComponents c : fileTypeConfig)
      {
        // Each rule becomes extensions, action name, target path, flatten and distrib joined by
        // newlines, e.g. ".png .gif", "MERGE", "img", false, true gives ".png
        // .gif\nMERGE\nimg\nfalse\ntrue"; the texts are trimmed first.
        String ext = c.sourceExtensionsField().getText().trim();
        FileHandlingChoice opt = (FileHandlingChoice) c.sourceCodeActionField().getSelectedItem();
        String path = c.includeBelowField().getText().trim();
        boolean flatten = c.flattenField().isSelected();
        boolean distrib = c.distribField().isSelected();
        configs.add(new StringBuilder(ext)
          .append("\n").append(opt.name())
          .append("\n").append(path)
          .append("\n").append(flatten)
          .append("\n").append(distrib)
          .toString());
      }
      String key = new StringBuilder(entry.name()).append("-sources").toString();
      config.put(key, configs, null);
    }
    else
    {
      String key = new StringBuilder(entry.name()).append("-lib").toString();
      // Stored as the constant's name so that LibraryHandlingChoice.valueOf in addTo can read it
      // back.
      String val = ((LibraryHandlingChoice) reference.getSelectedItem()).name();
      config.put(key, val);
      config.put(new StringBuilder(entry.name()).append("-root").toString(), rootPath.getText().trim());
      config.put(new StringBuilder(entry.name()).append("-flatten").toString(), flatten.isSelected());
      config.put(new StringBuilder(entry.name()).append("-distrib").toString(), distrib.isSelected());
    }
  }

  /**
   * Redraws the rules grid: a header row, one row per rule with a remove button in column 6, then
   * the fixed default row with the add button.
   */
  private void rebuildForm()
  {
    libraryOptionsForm.clear();
    int row = 0;
    libraryOptionsForm.add(row, 1, GUI.mkLabel("Extension(s)"));
    libraryOptionsForm.add(row, 2, GUI.mkLabel("Action"));
    libraryOptionsForm.add(row, 3, GUI.mkLabel("Package into"));
    libraryOptionsForm.add(row, 4, GUI.mkLabel("Flatten"));
    libraryOptionsForm.add(row, 5, GUI.mkLabel("Distrib"));
    for (FileTypeConfigComponents e : fileTypeConfig)
    {
      ++row;
      libraryOptionsForm.add(row, 1, e.sourceExtensionsField());
      libraryOptionsForm.add(row, 2, e.sourceCodeActionField());
      libraryOptionsForm.add(row, 3, e.includeBelowField());
      libraryOptionsForm.add(row, 4, e.flattenField());
      libraryOptionsForm.add(row, 5, e.distribField());
      e.sourceExtensionsField().setToolTipText("<html>One or more filename extensions separated<br>with spaces (example: .png .jpeg .gif) to<br>to be either included or ignored. For ALL<br>files specify an asterisk: *");
      e.sourceCodeActionField().setToolTipText("<html>Whether to include or ignore (exclude)<br>the files with indicated extension(s).");
      e.includeBelowField().setToolTipText("<html>The directory into which to package files<br>that are included. You may want to organize<br>your images into an 'img' directory, your<br>help files into an 'html' directory, and<br>miscellaneous files into an 'etc' directory.");
      e.flattenField().setToolTipText("<html>Check to flatten the directory structure for<br>the indicated files. In most cases you don't<br>want that, unless you stored the files in<br>subdirectories merely for easier management.");
      e.distribField().setToolTipText("<html>Check to include the indicated files in the<br>distribution (.zip or .tar.gz file). In most<br>cases you probably don't want this unless<br>the files are not include in the JAR.");
      JButton remove = new JButton(Images.getIcon("/img/delete.png"));
      remove.addActionListener(new ActionListener()
      {
        // The rule is captured in an instance initializer because inside actionPerformed the name
        // e refers to the ActionEvent, which hides the loop variable.
        private final FileTypeConfigComponents item;

        {
          item = e;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
          // Removes the captured rule and redraws, so the grid always mirrors fileTypeConfig.
          fileTypeConfig.remove(item);
          rebuildForm();
        }
      });
      remove.setToolTipText("Remove this entry.");
      libraryOptionsForm.add(row, 6, remove);
    }
    ++row;
    // The default row always comes after every user rule, in the last row.
    libraryOptionsForm.add(row, 1, defaultExtensionsField);
    libraryOptionsForm.add(row, 2, defaultActionField);
    libraryOptionsForm.add(row, 3, defaultIncludeBelowField);
    libraryOptionsForm.add(row, 4, defaultFlattenField);
    libraryOptionsForm.add(row, 5, defaultDistribField);
    JButton add = new JButton(Images.getIcon("/img/add.png"));
    add.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // New rules come from the no-argument factory rather than from a stored record.
        fileTypeConfig.add(project.createFileTypeConfigComponents());
        rebuildForm();
      }
    });
    add.setToolTipText("Add a new entry for handling files by extension");
    libraryOptionsForm.add(row, 6, add);
    libraryOptionsForm.revalidate();
  }

  /**
   * Per-extension rules in display and save order; only used for directory entries.
   */
  private final List<FileTypeConfigComponents> fileTypeConfig = new ArrayList<>();

  private final Form libraryOptionsForm = new Form(new Insets(1, 0, 1, 0));

  private final JTextField defaultExtensionsField = new JTextField("*");
  private final JComboBox<FileHandlingChoice> defaultActionField = new JComboBox<>(FileHandlingChoice.values());
  private final JTextField defaultIncludeBelowField = new JTextField("");
  private final JCheckBox defaultFlattenField = new JCheckBox();
  private final JCheckBox defaultDistribField = new JCheckBox();

  /**
   * Created by addTo for non-directory entries only; save dereferences these for such entries.
   */
  private JComboBox<LibraryHandlingChoice> reference;
  private JTextField rootPath;
  private JCheckBox flatten;
  private JCheckBox distrib;
  private Project project;
  private ClasspathEntry entry;
}
