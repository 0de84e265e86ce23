/*
 * Hosts the include rules editor for a project inside this panel's form, along with a description
 * and icon. Each setProject call clears the form and builds a fresh IncludeSpec, discarding the
 * previous one's unsaved edits. save forwards to the current spec.
 */
package com.solvora.boxer.config.panel;

import com.solvora.boxer.Project;
import com.solvora.boxer.config.Panel;
import com.solvora.boxer.config.option.IncludeSpec;
import com.solvora.swing.Images;

import javax.swing.Icon;

public class Includes extends Panel {
	@Override
	public void setProject(Project project) {
		form().clear();
		includeSpec = new IncludeSpec(project);
		includeSpec.addTo(form());
	}
	
	@Override
	public void save() {
		// The spec is null until setProject has been called, so calling save first does nothing.
		if (includeSpec != null) {
			includeSpec.save();
		}
	}
	
	@Override
	public String getTitle() {
		return "Includes";
	}
	
	@Override
	public Icon getIcon() {
		return Images.getIcon("/img/page_add.png");
	}
	
	@Override
	public String getDescription() {
		return "Files added to the distribution archive are located relative to the project directory.";
	}
	
	public static final String SORT_ID = "Additions";
	private IncludeSpec includeSpec;
	private static final long serialVersionUID = -4468564187150815358L;
}
