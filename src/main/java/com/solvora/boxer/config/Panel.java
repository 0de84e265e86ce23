/*
 * Base for the configuration tab pages. The constructor places an optional description label above
 * a Form. Subclasses supply the project binding, saving, icon and title.
 */
package com.solvora.boxer.config;

import com.solvora.boxer.GUI;
import com.solvora.boxer.Project;
import com.solvora.swing.Form;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class Panel extends JPanel
    {
    /**
     * getDescription is called here, during construction, so an override runs before the
     * subclass's own fields are initialized and must not rely on them.
     */
    protected Panel()
        {
        super(new BorderLayout());
        final JPanel p = new JPanel(new BorderLayout());
        this.add(BorderLayout.NORTH, p);
        String text = this.getDescription();
        if (text != null)
            {
            final JComponent c = GUI.mkLabel(text);
            c.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 8));
            p.add(BorderLayout.NORTH, c);
            }
        // The form is created and stored in the final field inside the add call; form() returns
        // this same instance, and options add their rows to it.
        p.add(BorderLayout.CENTER, this.form = new Form(new Insets(1, 3, 10, 0)));
        this.form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        }
    
    // Can be null, in which case no description is shown:
    public String getDescription()
        { return null; }
    
    public abstract void setProject(Project project);
    public abstract void save();
    public abstract Icon getIcon();
    public abstract String getTitle();
    
    public Form form()
        { return this.form; }
    
    private final Form form;

    private static final long serialVersionUID  = -6611857901219539506L;
    }
