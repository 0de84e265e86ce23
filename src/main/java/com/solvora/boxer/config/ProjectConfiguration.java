/*
 * Builds the modal dialog that edits one project's configuration. edit binds the fixed Main,
 * Includes and Excludes pages to the project and rebuilds the tabs. It then creates one Option per
 * classpath entry, on a page chosen by entry kind; getPanel makes each page at most once per edit,
 * and findIndex places its tab according to TAB_ORDER. Showing the dialog blocks until Save or
 * Cancel hides it. Save writes the main page, every Option, then includes and excludes, while
 * Cancel only hides the dialog.
 */
package com.solvora.boxer.config;

import com.solvora.Settings;
import com.solvora.boxer.ClasspathEntry;
import com.solvora.boxer.GUI;
import com.solvora.boxer.Project;
import com.solvora.boxer.config.option.BinariesPath;
import com.solvora.boxer.config.option.LibraryReference;
import com.solvora.boxer.config.option.ProjectReference;
import com.solvora.boxer.config.option.SourcePath;
import com.solvora.boxer.config.panel.Binaries;
import com.solvora.boxer.config.panel.Excludes;
import com.solvora.boxer.config.panel.Includes;
import com.solvora.boxer.config.panel.Libraries;
import com.solvora.boxer.config.panel.Main;
import com.solvora.boxer.config.panel.Projects;
import com.solvora.boxer.config.panel.Sources;
import com.solvora.swing.Images;
import com.solvora.swing.TabTitle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class ProjectConfiguration extends JPanel
    {
    /**
     * The fixed pages are created once here and reused across every edit; the per-entry pages are
     * recreated in edit.
     */
    public ProjectConfiguration(final GUI gui)
        {
        super(new BorderLayout());
        
        this.gui = gui;
        this.settings = GUI.settings();
        final JButton accept = new JButton("Save", Images.getIcon("/img/accept.png"));
        final JButton cancel = new JButton("Cancel", Images.getIcon("/img/cancel.png"));
        final JPanel gridPanel = new JPanel(new GridLayout(1, 0, 4, 0));
        gridPanel.add(accept);
        gridPanel.add(cancel);
        final JPanel cmdPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        cmdPanel.add(gridPanel);
        accept.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(final ActionEvent e)
                { save(); }
            });
        cancel.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(final ActionEvent e)
                { cancel(); }
            });
        
        this.mainConfig     = new Main(this);
        this.includesConfig = new Includes();
        this.excludesConfig = new Excludes();
        
        this.add(BorderLayout.CENTER, this.tabs);
        this.add(BorderLayout.SOUTH, cmdPanel);
        
        this.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
        }
    
    /**
     * pack applies this size only the first time the dialog is shown; saved bounds then replace it
     * when present.
     */
    @Override
    public Dimension getPreferredSize()
        { return new Dimension(720, 512); }
    
    public void edit(final JFrame owner, final Project project)
        {
        // The dialog and the options list exist only after the first call. isFresh limits packing,
        // centring and restoring the saved bounds to that call, so later edits keep the window
        // where the user left it.
        boolean isFresh = false;
        if (this.dialog == null)
            {
            this.dialog = new JDialog(owner, true);
            this.dialog.add(this);
            this.options = new ArrayList<>();
            isFresh = true;
            }
        this.mainConfig.setProject(project);
        this.includesConfig.setProject(project);
        this.excludesConfig.setProject(project);

        // Tabs are rebuilt on every edit
        this.tabs.removeAll();
        TabTitle.addTab(this.tabs,
                        findIndex(this.tabs, "Main", TAB_ORDER),
                        "Main",
                        this.mainConfig.getIcon(),
                        new JScrollPane(this.mainConfig),
                        false);
        TabTitle.addTab(this.tabs,
                        findIndex(this.tabs, "Additions", TAB_ORDER),
                        "Additions",
                        this.includesConfig.getIcon(),
                        new JScrollPane(this.includesConfig),
                        false);
        
        this.panels.clear();

        this.options.clear();

        Panel panel;
        // Each entry adds its Option to a page's form and to options, the list that save walks;
        // "con" entries and unrecognised kinds get neither a page nor an Option.
        for (final ClasspathEntry e: project.classpathEntries())
            {
            switch (e.kind())
                {
                case "output":
                    panel = getPanel(BINARIES_ID, project, e.kind());
                    BinariesPath binaries = new BinariesPath(project, e);
                    binaries.addTo(panel.form());
                    this.options.add(binaries);
                    break;

                case "src":
                    // Entries of kind "src" split on isProjectReference: plain sources go to the
                    // Sources page, and references to other projects go to the Projects page.
                    if (e.isProjectReference() == false)
                        {
                        panel = getPanel(SOURCES_ID, project, e.kind());
                        SourcePath source = new SourcePath(project, e);
                        source.addTo(panel.form());
                        this.options.add(source);
                        }
                    else
                        {
                        panel = getPanel(PROJECTS_ID, project, e.kind());
                        ProjectReference projectRef = new ProjectReference(project, e);
                        projectRef.addTo(panel.form());
                        this.options.add(projectRef);
                        }
                    break;
                    
                case "lib":
                    panel = getPanel(LIBRARIES_ID, project, e.kind());
                    LibraryReference library = new LibraryReference(project, e);
                    library.addTo(panel.form());
                    this.options.add(library);
                    break;
                    
                case "con":
                    break;
                    
                default:
                    break;
                    }
                }
        
        // Rows were added after each page was created, so each page is revalidated to lay them
        // out.
        for (final Panel p: this.panels.values())
            p.revalidate();
        this.dialog.setTitle("Configure: " + project);
        if (isFresh)
            {
            this.dialog.pack();
            this.dialog.setLocationRelativeTo(owner);
            this.dialog.setBounds(this.settings.get("config-window-xywh", this.dialog.getBounds()));
            }
        // The dialog is modal, so this call returns only after save or cancel hides it; the bounds
        // at that moment are stored for the next first showing.
        this.dialog.setVisible(true);
        this.settings.put("config-window-xywh", this.dialog.getBounds());
        }
    
    /**
     * Returns the page registered under panelsKey, creating it, binding it to the project and
     * inserting its tab on first use. The page is also stored under the entry kind; for "src",
     * whichever of the Sources or Projects pages is created later holds that key, but lookups here
     * only use panelsKey. A later entry on an existing page first gets a blank row, which
     * separates it from the previous entry.
     */
    private Panel getPanel(final String panelsKey,
                           final Project project,
                           final String classpathEntryKind)
        {
        Panel panel = this.panels.get(panelsKey);
        if (panel == null)
            {
            switch (panelsKey)
                {
                case BINARIES_ID:
                    panel = new Binaries(this);
                    break;
                case SOURCES_ID:
                    panel = new Sources(this);
                    break;
                case PROJECTS_ID:
                    panel = new Projects(this);
                    break;
                case LIBRARIES_ID:
                    panel = new Libraries(this);
                    break;
                // An unknown id falls back to a Libraries page after a warning on standard error.
                default:
                    System.err.println("Unhandled PANEL ID '" + panelsKey + "'; assuming '" + LIBRARIES_ID + "'");
                    panel = new Libraries(this);
                    break;
                }
            panel.setProject(project);
            this.panels.put(panelsKey, panel);
            this.panels.put(classpathEntryKind, panel);
            TabTitle.addTab(this.tabs,
                            findIndex(this.tabs, panel.getTitle(), TAB_ORDER),
                            panel.getTitle(),
                            panel.getIcon(),
                            new JScrollPane(panel),
                            false);
            }
        else
            panel.form().addRow(new JLabel(""));
        return panel;
        }

    /**
     * Walks TAB_ORDER alongside the existing tabs. Each order entry that matches the current tab
     * advances the tab position, and reaching title returns that position. With tabs Main and
     * Additions and title "Libraries": Main matches tab 0, so the position becomes 1; Sources
     * matches neither; Libraries equals the title, so 1 is returned and the tab lands before
     * Additions. If the tabs run out first, or the title is not in the order, the end index is
     * returned.
     */
    private int findIndex(final JTabbedPane tabs, final String title, final String[] tabOrder)
        {
        int index = 0;
        int tabCount = tabs.getTabCount();
        for (int indexT = 0; indexT < tabCount && index < tabOrder.length; index++)
            {
            if (tabOrder[index].equals(tabs.getTitleAt(indexT)))
                indexT += 1;
            else if (tabOrder[index].equals(title))
                return indexT;
            }
        return tabCount; // Default to end
        }
    
    /**
     * The dialog is hidden first so the modal call in edit can return; the main page saves before
     * the per-entry options, then includes and excludes.
     */
    private void save()
        {
        this.dialog.setVisible(false);
        this.mainConfig.save();
        
        for (final Option o: this.options)
            o.save();
        this.includesConfig.save();
        this.excludesConfig.save();
        }
    
    private void cancel()
        {
        this.dialog.setVisible(false);
        }
    
    public Settings settings()
        { return this.settings; }
    
    public GUI gui()
        { return this.gui; }
    
    private JDialog dialog;
    
    /**
     * Per-entry pages, keyed by both page id and classpath entry kind; emptied on each edit.
     */
    private final Map<String, Panel> panels = new HashMap<>();
    private final JTabbedPane tabs = new JTabbedPane();
    private final Main mainConfig;
    private final Includes includesConfig;
    private final Excludes excludesConfig;
    /**
     * The Options of the current edit, in the order their entries were listed; save calls each
     * one's save.
     */
    private List<Option> options;
    
    private final GUI gui;
    private Settings settings;
    
    /**
     * BINARIES_ID equals the "output" entry kind, so both puts in getPanel use the same key for
     * that page.
     */
    private static final String BINARIES_ID     = "output";
    private static final String SOURCES_ID      = "sources";
    private static final String PROJECTS_ID     = "projects";
    private static final String LIBRARIES_ID    = "libraries";
    
    /**
     * Titles in display order; findIndex uses them to keep the tabs sorted whatever order the
     * pages are created in.
     */
    private static final String[] TAB_ORDER     =
        { "Main", "Sources", "Libraries", "Projects", "Binaries", "Additions", "Includes" };
    
    private static final long serialVersionUID = -3745536344758624052L;
    }
