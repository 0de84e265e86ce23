/*
 * Hosts the exclude rules editor for a project inside this panel's form. setProject must come
 * first: it clears the form and builds a fresh ExcludeSpec, replacing any earlier one. save
 * forwards to that spec.
 */
package com.solvora.boxer.config.panel;

import com.solvora.boxer.Project;
import com.solvora.boxer.config.Panel;
import com.solvora.boxer.config.option.ExcludeSpec;
import com.solvora.swing.Images;

import javax.swing.Icon;

public class Excludes extends Panel {
	@Override
	public void setProject(Project project) {
		form().clear();
		excludeSpec = new ExcludeSpec(project);
		excludeSpec.addTo(form());
	}
	
	@Override
	public void save() {
		// Before setProject has run there is nothing to save.
		if (excludeSpec != null) {
			excludeSpec.save();
		}
	}
	
	@Override
	public String getTitle() {
		return "Excludes";
	}
	
	@Override
	public Icon getIcon() {
		return Images.getIcon("/img/page_delete.png");
	}
	
	public static final String SORT_ID = "Includes";
	private ExcludeSpec excludeSpec;
	private static final long serialVersionUID = 7459207093326424804L;
}
