/*
 * Edits how a dependency on another project is handled, choosing a ProjectHandlingChoice and a
 * classpath subpath. addTo builds both widgets and loads them from the keys name+"-ref" and
 * name+"-root"; save writes them back under the same keys, so addTo must run first. The subpath
 * field is enabled only while REFERENCE is selected.
 */
package com.solvora.boxer.config.option;

import com.solvora.Config;
import com.solvora.boxer.ClasspathEntry;
import com.solvora.boxer.GUI;
import com.solvora.boxer.Project;
import com.solvora.boxer.ProjectHandlingChoice;
import com.solvora.boxer.config.Option;
import com.solvora.swing.Form;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ProjectReference
implements Option
{
  public ProjectReference(Project project, ClasspathEntry entry)
  {
    this.project = project;
    this.entry = entry;
  }

  @Override
  public void addTo(Form form)
  {
    Config config = project.config();
    form.addRow(GUI.mkLabel("Dependency on", true), new JLabel(entry.name()));
    form.addRow(new JLabel(""), reference = new JComboBox<>(ProjectHandlingChoice.values()));
    form.addRow(GUI.mkLabel("Reference in path"), subPath = new JTextField(8));
    reference.setToolTipText("<html>Indicate how to manage the given project's JAR.");
    subPath.setToolTipText("<html>The classpath directory (if any) where the<br>other project's JAR file is referenced.");
    String key = new StringBuilder(entry.name()).append("-ref").toString();
    // An unknown or stale name makes valueOf throw; it is caught and the combo box keeps its
    // current selection.
    String ref = config.get(key, (String) null);
    if (ref != null)
    {
      try
      {
        ProjectHandlingChoice o = ProjectHandlingChoice.valueOf(ref);
        reference.setSelectedItem(o);
      }
      catch (Exception e)
      {
        // ignore
      }
    }
    subPath.setText(config.get(new StringBuilder(entry.name()).append("-root").toString(), ""));
    // Set explicitly once after loading, because the listener added below only reacts to later
    // changes.
    subPath.setEnabled(reference.getSelectedItem() == ProjectHandlingChoice.REFERENCE);
    reference.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        subPath.setEnabled(reference.getSelectedItem() == ProjectHandlingChoice.REFERENCE);
      }
    });
  }

  @Override
  public void save()
  {
    String key = new StringBuilder(entry.name()).append("-ref").toString();
    // Saved as the enum name, which addTo turns back into a constant with valueOf.
    String val = ((ProjectHandlingChoice) reference.getSelectedItem()).name();
    Config config = project.config();
    config.put(key, val);
    // The subpath is saved exactly as typed, without trimming.
    config.put(new StringBuilder(entry.name()).append("-root").toString(), subPath.getText());
  }

  private JComboBox<ProjectHandlingChoice> reference;
  private JTextField subPath;
  private Project project;
  private ClasspathEntry entry;
}
