/*
 * Supplies the Libraries configuration panel's title and icon; it holds no project state and keeps
 * nothing from the configuration passed to its constructor.
 */
package com.solvora.boxer.config.panel;

import com.solvora.boxer.Project;
import com.solvora.boxer.config.Panel;
import com.solvora.boxer.config.ProjectConfiguration;
import com.solvora.swing.Images;

import javax.swing.Icon;

public class Libraries extends Panel {
	public Libraries(ProjectConfiguration projectConfiguration) {
	}
	
	@Override
	public void setProject(Project project) {
	}
	
	@Override
	public void save() {
	}
	
	@Override
	public Icon getIcon() {
		return Images.getIcon("/img/bricks.png");
	}
	
	@Override
	public String getTitle() {
		return "Libraries";
	}
	
	public static final String SORT_ID = "Libraries";
	private static final long serialVersionUID = 4040231763488320382L;
}
