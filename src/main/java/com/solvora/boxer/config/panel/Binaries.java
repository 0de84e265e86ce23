/*
 * Supplies the Binaries configuration panel's title, icon and description text; it keeps no
 * reference to the configuration or project it is given.
 */
package com.solvora.boxer.config.panel;

import com.solvora.boxer.Project;
import com.solvora.boxer.config.Panel;
import com.solvora.boxer.config.ProjectConfiguration;
import com.solvora.swing.Images;

import javax.swing.Icon;

public class Binaries extends Panel {
	public Binaries(ProjectConfiguration projectConfiguration) {
	}
	
	@Override
	public void setProject(Project project) {
	}
	
	@Override
	public void save() {
	}
	
	@Override
	public Icon getIcon() {
		return Images.getIcon("/img/asterisk_orange.png");
	}
	
	@Override
	public String getDescription() {
		return "You should not need to add entries, unless to exclude certain types of binaries for some reason.";
	}
	
	@Override
	public String getTitle() {
		return "Binaries";
	}
	
	public static final String SORT_ID = "Binaries";
	private static final long serialVersionUID = 8327001416175816727L;
}
