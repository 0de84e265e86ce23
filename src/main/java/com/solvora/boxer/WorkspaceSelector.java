/*
 * Shows an editable combo of workspace directories with a pick button, and keeps a ProjectSelector
 * in step with whatever path is currently entered. The combo is filled from the saved "workspaces"
 * list, or else from the older single "last-workspace" setting. Each path change rebuilds a
 * Workspace through checkWorkspacePath: on ENTER, on loss of focus, after a directory is picked,
 * and once at construction. save() writes the combo entries back to settings.
 */
package com.solvora.boxer;

import com.solvora.swing.ComboText;
import com.solvora.swing.Images;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.MutableComboBoxModel;

public class WorkspaceSelector extends JPanel
{
	public WorkspaceSelector(final GUI gui,
		final ProjectSelector projectSelector)
	{
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
		this.gui=gui;
		this.projectSelector=projectSelector;
		final List<String> workspaces=GUI.settings().get("workspaces", null,
			null);
		final MutableComboBoxModel<String> workspacePathModel=new DefaultComboBoxModel<String>();
		workspacePath=new ComboText(workspacePathModel, 10);
		workspacePath
			.setToolTipText("<html>Either press the pick button to select a path, or<br>type one. You may also select previous paths<br>from the drop down. To remove an entry, select<br>it, blank out all characters, then press ENTER.");
		workspacePath.setEditable(true);
		// A stored "workspaces" list takes priority, and "last-workspace" is read only when none
		// exists. save() clears "last-workspace", so after the first save only the list is used.
		if(workspaces!=null)
		{
			Collections.reverse(workspaces);
			for(final String w:workspaces)
				workspacePath.add(w);
		}
		else
		{
			final String lastWorkspace=GUI.settings().get("last-workspace",
				(String)null);
			if(lastWorkspace!=null)
				workspacePath.add(lastWorkspace);
		}
		// Runs before the listeners are attached, so the project selector reflects the initial
		// text as soon as the panel is built.
		checkWorkspacePath();
		workspacePath.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				checkWorkspacePath();
			}
		});
		workspacePath.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(final FocusEvent e)
			{}

			@Override
			public void focusLost(final FocusEvent e)
			{
				checkWorkspacePath();
			}
		});

		final JButton pickWorkspace=new JButton("Pick\u2026",
			Images.getIcon("/img/folder.png"));
		pickWorkspace.addActionListener(new ActionListener()
		{
			private JFileChooser fileChooser;

			@Override
			public void actionPerformed(final ActionEvent e)
			{
				if(fileChooser==null)
				{
					fileChooser=new JFileChooser();
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				}
				final int action=fileChooser.showOpenDialog(gui.frame());
				if(action==JFileChooser.APPROVE_OPTION)
				{
					WorkspaceSelector.this.workspacePath
						.add(fileChooser.getSelectedFile().toString());
					checkWorkspacePath();
				}
			} // actionPerformed
		});
		add("West", GUI.mkLabel("Workspace: "));
		add("Center", workspacePath);
		add("East", pickWorkspace);
	}

	/**
	 * Entries are trimmed, and blank ones are dropped, so a blanked-out entry is not persisted.
	 * Order follows the combo model.
	 */
	void save()
	{
		final ComboBoxModel<String> model=workspacePath.getModel();
		final List<String> workspaces=new ArrayList<String>();
		final int modelSize=model.getSize();
		for(int i=0;i<modelSize;i++)
		{
			final String w=model.getElementAt(i).trim();
			if(w.length()>0)
				workspaces.add(w);
		}
		GUI.settings().put("workspaces", workspaces, null);
		// Clearing this key means the list above is the only source read on the next start.
		GUI.settings().put("last-workspace", (String)null);
	}

	/**
	 * Builds a whole new Workspace on every call. A path that is not an existing directory, or any
	 * exception while parsing the workspace, clears the project selector. For example, a path
	 * naming a regular file goes straight to clear().
	 */
	private void checkWorkspacePath()
	{
		final String s=workspacePath.getText();
		final File f=new File(s);
		if(f.isDirectory())
		{
			try
			{
				// parse the workspace
				projectSelector.setWorkspace(new Workspace(f));
			}
			catch(final Exception x)
			{
				projectSelector.clear();
			}
		}
		else
		// not a directory
			projectSelector.clear();
	}

	/**
	 * Only the pick button's chooser uses gui, as the dialog parent.
	 */
	private final GUI gui;
	private final ComboText workspacePath;
	private final ProjectSelector projectSelector;
	private static final long serialVersionUID=197793071239577162L;
}
