/*
 * Supplies the Sources configuration panel's title and icon; it holds no project state and keeps
 * nothing from the configuration passed to its constructor.
 */
package com.solvora.boxer.config.panel;

import com.solvora.boxer.Project;
import com.solvora.boxer.config.Panel;
import com.solvora.boxer.config.ProjectConfiguration;
import com.solvora.swing.Images;

import javax.swing.Icon;

public class Sources extends Panel {
	public Sources(ProjectConfiguration projectConfiguration) {
	}
	
	@Override
	public void setProject(Project project) {
	}
	
	@Override
	public void save() {
	}
	
	@Override
	public Icon getIcon() {
		return Images.getIcon("/img/brick.png");
	}
	
	@Override
	public String getTitle() {
		return "Sources";
	}
	
	public static final String SORT_ID = "Sources";
	private static final long serialVersionUID = -4226466280413780945L;
}
