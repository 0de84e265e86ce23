/*
 * Swing panel with a "Project: " label and a scrollable list of the current workspace's projects.
 * The list model wraps an array that setWorkspace replaces and clear sets to null. A selection
 * listener enables the two buttons passed in only while a project is selected. A double-click
 * hands the selection to gui.configure.
 */
package com.solvora.boxer;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProjectSelector extends JPanel {

  private final ProjectModel model;

  private class ProjectModel extends AbstractListModel<Project> {

    /**
     * Refers to the outer list field, which the constructor assigns before any call can reach this
     * method.
     */
    public void setProjects (final Project[] projects) {
      this.projects = projects;
      // A row selected in the old list may not exist in the new one.
      list.clearSelection();
      // Integer.MAX_VALUE as the end index covers the old and new sizes, whatever either is.
      fireContentsChanged(this, 0, Integer.MAX_VALUE);
    }

    @Override
    public Project getElementAt (final int index) {
      return this.projects[index];
    }

    @Override
    public int getSize () {
      // A null array, as set by clear(), counts as an empty list.
      return this.projects == null ? 0 : this.projects.length;
    }

    private Project[] projects;

    private static final long serialVersionUID = -2840665079059532024L;
  }

  public ProjectSelector (final GUI gui, final JButton configureButton,
      final JButton buildJarButton) {

    super(new BorderLayout());

    setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

    this.model = new ProjectModel();
    this.list = new JList<Project>(this.model);

    // Both buttons start disabled, because the list has no selection yet.
    configureButton.setEnabled(false);
    buildJarButton.setEnabled(false);
    this.list.addListSelectionListener(new ListSelectionListener () {
      @Override
      public void valueChanged (final ListSelectionEvent e) {
        // Ignores the intermediate events fired while a selection is still being dragged, and acts
        // only on the final state.
        if (!e.getValueIsAdjusting()) {
          // Both buttons follow the same rule: enabled only when the list has rows and one of them
          // is selected, otherwise disabled, including after setProjects clears the selection.
          if (model.getSize() > 0 && list.getSelectedValue() != null) {
            configureButton.setEnabled(true);
            buildJarButton.setEnabled(true);
          } else {
            configureButton.setEnabled(false);
            buildJarButton.setEnabled(false);
          }
        }
      }
    });
    this.list.addMouseListener(new MouseAdapter () {
      @Override
      public void mouseClicked (final MouseEvent e) {
        if (!e.isPopupTrigger()) {
          // Only a double-click opens configuration; a single click just changes the selection.
          if (e.getClickCount() == 2) {
            gui.configure(getSelectedProject());
          }
        }
      }
    });

    final JLabel label = GUI.mkLabel("Project: ");
    final JPanel labelPane = new JPanel(new BorderLayout());
    labelPane.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
    labelPane.add("North", label);
    add("West", labelPane);

    add("Center", new JScrollPane(this.list));

  }

  public void setWorkspace (final Workspace workspace) {
    this.model.setProjects(workspace.projects());
    // A workspace with no projects leaves the list disabled.
    this.list.setEnabled(this.model.getSize() > 0);
  }

  public void clear () {
    this.model.setProjects(null);
    // The list is disabled here, and its selection was already cleared by setProjects, which
    // disables both buttons.
    this.list.setEnabled(false);
  }

  public Project getSelectedProject () {
    return this.list.getSelectedValue();
  }

  private final JList<Project> list;

  private static final long serialVersionUID = -7447582969497809021L;
}
