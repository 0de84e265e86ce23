/*
 * Supplies the Projects configuration panel's title and icon; it holds no project state and keeps
 * nothing from the configuration passed to its constructor.
 */
package com.solvora.boxer.config.panel;

import com.solvora.boxer.Project;
import com.solvora.boxer.config.Panel;
import com.solvora.boxer.config.ProjectConfiguration;
import com.solvora.swing.Images;

import javax.swing.Icon;

public class Projects extends Panel {
	public Projects(ProjectConfiguration projectConfiguration) {
	}
	
	@Override
	public void setProject(Project project) {
	}
	
	@Override
	public void save() {
	}
	
	@Override
	public Icon getIcon() {
		return Images.getIcon("/img/application_view_tile.png");
	}
	
	@Override
	public String getTitle() {
		return "Projects";
	}
	
	public static final String SORT_ID = "Projects";
	private static final long serialVersionUID = 1687729051836617584L;
}
