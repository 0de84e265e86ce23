/*
 * Keeps the project's exclusion list, one filename pattern per row. The constructor loads rows
 * from the list stored under "excludes". addTo places a header and the row table on a page, and
 * rebuildForm redraws the table after every add or remove. save writes each row's text back under
 * the same key.
 */
package com.solvora.boxer.config.option;

import com.solvora.Config;
import com.solvora.boxer.GUI;
import com.solvora.boxer.IncludeSpecConfigComponents;
import com.solvora.boxer.Project;
import com.solvora.boxer.config.Option;
import com.solvora.swing.Form;
import com.solvora.swing.Images;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;

public class ExcludeSpec implements Option
    {
    public ExcludeSpec(final Project project)
        {
        this.project            = project;
        
        final String key        = "excludes";
        final Config config     = project.config();
        // With no stored list there are no rows; the add button still appears once addTo runs.
        final List<String> configs = config.get(key, null, null);
        if (configs == null)
            return;
    
        for (final String line: configs)
            try
                {
                // Lines are not trimmed; only empty ones are skipped, and a line that fails to
                // parse is dropped.
                if (line.length() > 0)
                    this.excludes.add(project.createIncludeSpecConfigComponents(line));
                }
            catch (final Exception ex)
                {
                // Ignore quietly, configuration file may have hand-edit errors
                }
        }
    
    @Override
    public void addTo(final Form form)
        {
        form.addRow(GUI.mkLabel("Exclude", true),
                    new JLabel(""));
        form.addRow(new JLabel(""), this.excludesForm);
        rebuildForm();
        }
    
    @Override
    public void save()
        {
        String filename;
        final List<String> stringList = new ArrayList<>();
        for (final IncludeSpecConfigComponents f: this.excludes)
            {
            // Text is stored as typed, so a row left empty is saved and then skipped on the next
            // load.
            filename = f.filenameField().getText();
            stringList.add(filename);
            }
        final String key = "excludes";
        final Config config = this.project.config();
        config.put(key, stringList, null);
        }
    
    /**
     * Row 0 holds the header. Each pattern gets a row with its field in column 1 and a delete
     * button in column 2, and the add button takes column 2 of a final row; with three patterns,
     * the add button lands on row 4.
     */
    private void rebuildForm()
        {
        this.excludesForm.clear();
        this.removals.clear();
        this.picks.clear();
        
        int row = 0;
        this.excludesForm.add(row, 1, GUI.mkLabel("Filename (regex)"));

        JButton del;
        for (final IncludeSpecConfigComponents f: this.excludes)
            {
            del = new JButton(Images.getIcon("/img/delete.png"));
            del.addActionListener(new ActionListener()
                {
                @Override
                public void actionPerformed(final ActionEvent e)
                    {
                    final Object source = e.getSource();
                    // The clicked button is looked up in removals, which rebuildForm refills on
                    // each pass, to find the entry to drop.
                    final IncludeSpecConfigComponents f = ExcludeSpec.this.removals.get(source);
                    ExcludeSpec.this.excludes.remove(f);
                    rebuildForm();
                    }
                });
            del.setToolTipText("Remove this entry");
            this.removals.put(del, f);

            ++row;
            this.excludesForm.add(row, 1, f.filenameField());
            this.excludesForm.add(row, 2, del);
            }
        final JButton add = new JButton(Images.getIcon("/img/add.png"));
        add.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(final ActionEvent e)
                {
                // A new row starts from an empty line and is appended to the end of the list.
                final IncludeSpecConfigComponents f = ExcludeSpec.this.project.createIncludeSpecConfigComponents("");
                ExcludeSpec.this.excludes.add(f);
                rebuildForm();
                }
            });
        add.setToolTipText("Add a new entry for excluding files");
        ++row;
        this.excludesForm.add(row, 2, add);
        this.excludesForm.revalidate();
        }
    
    private final Form excludesForm = new Form(new Insets(1, 0, 1, 0));
    private final List<IncludeSpecConfigComponents> excludes = new ArrayList<>();
    /**
     * Maps each delete button to its row; cleared and refilled on every rebuild, so buttons from
     * earlier passes do not linger.
     */
    private final Map<JButton, IncludeSpecConfigComponents> removals = new HashMap<>();
    private final Map<JButton, IncludeSpecConfigComponents> picks    = new HashMap<>();
    
    private final Project project;
    }
