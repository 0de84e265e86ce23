/*
 * Edits, for one classpath entry, the list of per-extension rules that decide how that entry's
 * source files are packaged. The constructor reads the saved rules from the project config under
 * the entry name plus "-sources" and turns each one into a row of components. rebuildForm lays
 * those rows out between a header row and a fixed catch-all row. Add and remove buttons change the
 * row list and rebuild the grid. save writes the rows back under the same key, so rows load, show
 * and persist in list order.
 */
package com.solvora.boxer.config.option;

import com.solvora.Config;
import com.solvora.boxer.ClasspathEntry;
import com.solvora.boxer.FileHandlingChoice;
import com.solvora.boxer.FileTypeConfigComponents;
import com.solvora.boxer.GUI;
import com.solvora.boxer.Project;
import com.solvora.boxer.config.Option;
import com.solvora.swing.Form;
import com.solvora.swing.Images;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SourcePath implements Option {
	public SourcePath(Project project,ClasspathEntry entry) {
		this.project = project;
		this.entry = entry;

		// The last row is for display only: its disabled fields show that anything no editable row
		// matches (extension "*") is ignored, and save never writes it.
		defaultExtensionsField.setEnabled(false);
		defaultActionField.setSelectedItem(FileHandlingChoice.IGNORE);
		defaultActionField.setEnabled(false);
		defaultIncludeBelowField.setEnabled(false);
		defaultFlattenField.setEnabled(false);

		defaultExtensionsField.setToolTipText("All files not explicitly included above…");
		defaultActionField.setToolTipText("… are ignored (NOT included in the JAR)");

		// This is the key save writes; when it is missing, the lookup yields null and the list
		// stays empty.
		String key = entry.name()+"-sources";
		Config config = project.config();
		List<String> configs = config.get(key, null, null);
		if (configs != null) {
			for (String s : configs) {
				try {
					// Blank stored strings are skipped, and a string the project cannot turn into
					// components is dropped, so one bad entry does not stop the others from
					// loading.
					if (s.trim().length() > 0) {
						fileTypeConfig.add(project.createFileTypeConfigComponents(s));
					}
				} catch (Exception x) {
					// skip it
				}
			}
		}

		rebuildForm();
	}
	
	private Project project;
	private ClasspathEntry entry;
	
	@Override
	public void addTo(Form form) {
		form.addRow(
				GUI.mkLabel("Source Data",true),
				new JLabel(entry.name()+"/**"));
		form.addRow(
				new JLabel("")
					// not adding any label for the referenceOptionsForm right below
				,referenceOptionsForm);

		// The grid is rebuilt here as well as in the constructor, so it reflects the current rows
		// whenever it is placed on a form.
		rebuildForm();
	}
	
	@Override
	public void save() {
		List<String> configs = new ArrayList<String>();

		for (FileTypeConfigComponents c : fileTypeConfig) {
			String ext = c.sourceExtensionsField().getText().trim();
			FileHandlingChoice opt = (FileHandlingChoice)c.sourceCodeActionField().getSelectedItem();
			String path = c.includeBelowField().getText().trim();
			boolean flatten = c.flattenField().isSelected();
			// Each row becomes four newline-separated fields: extensions, action name, target
			// directory and flatten flag. For example, ".bak", IGNORE, an empty path and an
			// unchecked box give ".bak", "IGNORE", "" and "false" joined by newlines.
			configs.add(ext+"\n"+opt.name()+"\n"+path+"\n"+flatten);
		}

		Config config = project.config();
		String key = entry.name()+"-sources";
		// The whole list replaces what was stored, so removed rows vanish, and an empty list is
		// written when no rows remain.
		config.put(key, configs, null);
	}

	private void rebuildForm() {
		// Lays out a grid addressed by row n and column j. Row 0 holds the four headers in columns
		// 1 to 4. Each rule row adds its four fields plus a remove button in column 5. The last
		// row holds the catch-all fields and the add button.
		referenceOptionsForm.clear();
		int n = 0;
		int j = 0;
		referenceOptionsForm.add(n,++j,GUI.mkLabel("Extension(s)"));
		referenceOptionsForm.add(n,++j,GUI.mkLabel("Action"));
		referenceOptionsForm.add(n,++j,GUI.mkLabel("Package into"));
		referenceOptionsForm.add(n,++j,GUI.mkLabel("Flatten"));
		for (FileTypeConfigComponents e : fileTypeConfig) {
			n++;
			j = 0;
			referenceOptionsForm.add(n,++j,e.sourceExtensionsField());
			referenceOptionsForm.add(n,++j,e.sourceCodeActionField());
			referenceOptionsForm.add(n,++j,e.includeBelowField());
			referenceOptionsForm.add(n,++j,e.flattenField());
			e.sourceExtensionsField().setToolTipText("<html>One or more filename extensions separated<br>with spaces (example: .java; or: .c .h) to<br>to be either included or ignored. For ALL<br>files specify an asterisk: *");
			e.sourceCodeActionField().setToolTipText("<html>Whether to include or ignore (exclude)<br>the files with indicated extension(s).");
			e.includeBelowField().setToolTipText("<html>The directory into which to package files<br>that are included. You may want to organize<br>your images into an 'img' directory, your<br>help files into an 'html' directory, and<br>miscellaneous files into an 'etc' directory.");
			e.flattenField().setToolTipText("<html>Check to flatten the directory structure for<br>the indicated files. In most cases you don't<br>want that, unless you stored the files in<br>subdirectories merely for easier management.");

			JButton remove = new JButton(Images.getIcon("/img/delete.png"));
			remove.addActionListener(new ActionListener() {
				// The instance initializer copies the loop variable, because the parameter of
				// actionPerformed is also named e and hides it there.
				private final FileTypeConfigComponents item;
				{
					this.item = e;
				}
				@Override
				public void actionPerformed(ActionEvent e) {
					fileTypeConfig.remove(item);
					rebuildForm();
				}
			});
			remove.setToolTipText("Remove this entry.");
			referenceOptionsForm.add(n,++j,remove);
		}

		n++;
		j = 0;
		referenceOptionsForm.add(n,++j,defaultExtensionsField);
		referenceOptionsForm.add(n,++j,defaultActionField);
		referenceOptionsForm.add(n,++j,defaultIncludeBelowField);
		referenceOptionsForm.add(n,++j,defaultFlattenField);

		JButton add = new JButton(Images.getIcon("/img/add.png"));
		add.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fileTypeConfig.add(project.createFileTypeConfigComponents());
				rebuildForm();
			}
			
		});
		add.setToolTipText("Add a new entry for handling files by extension");
		referenceOptionsForm.add(n,++j,add);

		// Makes the container lay out again after its components were replaced.
		referenceOptionsForm.revalidate();
	}

	private final Form referenceOptionsForm = new Form(new Insets(1,0,1,0));
	private final List<FileTypeConfigComponents> fileTypeConfig = new ArrayList<FileTypeConfigComponents>();
	
	private final JTextField defaultExtensionsField = new JTextField("*");
	private final JComboBox<FileHandlingChoice> defaultActionField = new JComboBox<FileHandlingChoice>(FileHandlingChoice.values());
	private final JTextField defaultIncludeBelowField = new JTextField("");
	private final JCheckBox defaultFlattenField = new JCheckBox();
}
