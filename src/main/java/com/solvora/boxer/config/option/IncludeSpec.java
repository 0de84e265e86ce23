/*
 * Builds and persists the editable list of extra files to include, each shown as a row with a
 * filename (with a Pick button), a JAR subpath, a distribution subpath and a delete button. The
 * constructor loads the stored "includes" list, addTo places the list in a form, and save writes
 * every row back as one newline-joined string. The includes list is the single source of truth:
 * each add or delete edits it and then calls rebuildForm, which discards and recreates all rows
 * and their buttons.
 */
package com.solvora.boxer.config.option;

import com.solvora.Config;
import com.solvora.boxer.GUI;
import com.solvora.boxer.IncludeSpecConfigComponents;
import com.solvora.boxer.Project;
import com.solvora.boxer.config.Option;
import com.solvora.swing.Form;
import com.solvora.swing.Images;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IncludeSpec
implements Option
{
  public IncludeSpec(Project project)
  {
    this.project = project;
    // The key must match the one written by save, or stored entries are never read back.
    String key = "includes";
    Config config = project.config();
    List<String> configs = config.get(key, null, null);
    if (configs != null)
      for (String s : configs)
      {
        try
        {
          // Empty strings are skipped, and any record whose parsing throws is dropped silently, so
          // a malformed record is gone from the config after the next save.
          if (s.length() > 0)
            includes.add(project.createIncludeSpecConfigComponents(s));
        }
        catch (Exception e)
        {
          // ignore
        }
      }
  }

  @Override
  public void addTo(Form form)
  {
    // The header row has an empty right cell; the actual list goes into includesForm on the next
    // row.
    form.addRow(GUI.mkLabel("Include", true), new JLabel(""));
    form.addRow(new JLabel(""), includesForm);
    rebuildForm();
  }

  @Override
  public void save()
  {
    // Each entry becomes a five-line record in the order filename, subpath, useSubpath,
    // distroSubpath, useDistroSubpath; for example "lib/a.txt", "docs", true, "", false gives
    // "lib/a.txt\ndocs\ntrue\n\nfalse".
    List<String> stringList = new ArrayList<>();
    for (IncludeSpecConfigComponents f : includes)
    {
      String filename = f.filenameField().getText();
      String subpath = f.subpathField().getText();
      boolean useSubpath = f.useSubpathField().isSelected();
      String distroSubpath = f.distroSubpathField().getText();
      boolean useDistroSubpath = f.useDistroSubpathField().isSelected();
      stringList.add(new StringBuilder(filename)
        .append("\n").append(subpath)
        .append("\n").append(useSubpath)
        .append("\n").append(distroSubpath)
        .append("\n").append(useDistroSubpath)
        .toString());
    }
    String key = "includes";
    Config config = project.config();
    // The whole list is replaced, so entries deleted in the form disappear from the config.
    config.put(key, stringList, null);
  }

  /**
   * Redraws the grid from includes: a header row, then one row per entry, then a final row holding
   * the add button.
   */
  private void rebuildForm()
  {
    includesForm.clear();
    // Buttons are created anew on every rebuild, so both lookup maps are emptied and refilled to
    // hold only the current buttons.
    removals.clear();
    picks.clear();
    int row = 0;
    // Columns 1 to 3 carry data and column 4 holds the delete buttons and the final add button.
    includesForm.add(row, 1, GUI.mkLabel("Filepath (name portion may be a regex)"));
    includesForm.add(row, 2, GUI.mkLabel("Filepath in JAR"));
    includesForm.add(row, 3, GUI.mkLabel("Filepath in Archive"));
    for (IncludeSpecConfigComponents f : includes)
    {
      JButton pick = new JButton("Pick\u2026", Images.getIcon("/img/folder.png"));
      pick.addActionListener(new ActionListener()
      {
        // Created on the first click and reused on later clicks of this same button; a rebuild
        // creates new buttons and so new choosers.
        private JFileChooser fileChooser;

        @Override
        public void actionPerformed(ActionEvent e)
        {
          if (fileChooser == null)
          {
            fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Pick file to include");
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
          }
          Object o = e.getSource();
          // The entry is found through picks, keyed by the clicked button.
          IncludeSpecConfigComponents spec = picks.get(o);
          String fname = spec.filenameField().getText();
          // A name starting with "/" is used as given; any other name is resolved under
          // project.root(), so "data/x.txt" opens at root/data/x.txt.
          if (fname.startsWith("/"))
            fileChooser.setSelectedFile(new File(fname));
          else
            fileChooser.setSelectedFile(new File(project.root(), fname));
          int decision = fileChooser.showOpenDialog(pick);
          // Only an approved choice writes back; it replaces the field's text with the full path,
          // including any regex typed there.
          if (decision == JFileChooser.APPROVE_OPTION)
          {
            File f = fileChooser.getSelectedFile();
            spec.filenameField().setText(f.toString());
          }
        }
      });
      pick.setToolTipText("<html>Pick a file to include. If you typed a<br>regex manually, then be careful not to<br>erase it when picking a file.");
      picks.put(pick, f);
      JButton del = new JButton(Images.getIcon("/img/delete.png"));
      del.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          Object o = e.getSource();
          // The entry is looked up by the clicked button in removals, removed from includes, and
          // the grid is redrawn without it.
          IncludeSpecConfigComponents f = removals.get(o);
          includes.remove(f);
          rebuildForm();
        }
      });
      del.setToolTipText("Remove this entry");
      removals.put(del, f);
      JPanel p = new JPanel(new BorderLayout());
      p.add(BorderLayout.CENTER, f.filenameField());
      p.add(BorderLayout.EAST, pick);
      p.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
      JPanel use1 = new JPanel(new BorderLayout());
      use1.add(BorderLayout.WEST, f.useSubpathField());
      use1.add(BorderLayout.CENTER, f.subpathField());
      use1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
      JPanel use2 = new JPanel(new BorderLayout());
      use2.add(BorderLayout.WEST, f.useDistroSubpathField());
      use2.add(BorderLayout.CENTER, f.distroSubpathField());
      f.useSubpathField().addItemListener(new ItemListener()
      {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
          // The filename field and Pick button stay enabled only while at least one of the two
          // "use" boxes is checked.
          f.subpathField().setEnabled(f.useSubpathField().isSelected());
          boolean b = (f.useSubpathField().isSelected() || f.useDistroSubpathField().isSelected());
          f.filenameField().setEnabled(b);
          pick.setEnabled(b);
        }
      });
      f.useDistroSubpathField().addItemListener(new ItemListener()
      {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
          // Same rule as the listener above, driven by the distribution checkbox.
          f.distroSubpathField().setEnabled(f.useDistroSubpathField().isSelected());
          boolean b = (f.useSubpathField().isSelected() || f.useDistroSubpathField().isSelected());
          f.filenameField().setEnabled(b);
          pick.setEnabled(b);
        }
      });
      ++row;
      includesForm.add(row, 1, p);
      includesForm.add(row, 2, use1);
      includesForm.add(row, 3, use2);
      includesForm.add(row, 4, del);
    }
    JButton add = new JButton(Images.getIcon("/img/add.png"));
    add.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // New rows start from an empty record string, which the constructor would skip when
        // loading.
        IncludeSpecConfigComponents f = project.createIncludeSpecConfigComponents("");
        includes.add(f);
        rebuildForm();
      }
    });
    add.setToolTipText("Add a new entry including files");
    ++row;
    // The add button sits alone in the row after the last entry, in the delete column.
    includesForm.add(row, 4, add);
    includesForm.revalidate();
  }

  private final Form includesForm = new Form(new Insets(1, 0, 1, 0));
  /**
   * Entries in display order; save writes them in this order.
   */
  private final List<IncludeSpecConfigComponents> includes = new ArrayList<>();
  private final Map<JButton, IncludeSpecConfigComponents> removals = new HashMap<>();
  /**
   * Maps each Pick button to the entry it edits; refilled on every rebuild.
   */
  private final Map<JButton, IncludeSpecConfigComponents> picks = new HashMap<>();

  private final Project project;
}
