/*
 * A panel that pairs a text entry with a button opening a JFileChooser for picking a path. When
 * settings and a base key are given and the stored maximum is above 1, the entry is a ComboText
 * filled with recent paths read from the base key followed by "-file.0", "-file.1" and so on;
 * otherwise it is a plain JTextField. Approving the chooser writes the picked path into the entry
 * and sends FILE_PICKED to the entry's own action listeners, so callers register on the component
 * returned by getJTextField or getComboText. saveComboText writes the history back under the same
 * keys, and nothing here calls it automatically.
 */
package com.solvora.swing;

import com.solvora.Settings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;

public class FilePicker extends JPanel {

	/**
	 * Action command of the events sent by notifyActionListeners, so listeners can tell a chooser
	 * pick apart from an Enter press.
	 */
	public static final String FILE_PICKED = "FILE_PICKED";

	private String approveButtonText;

	private final Settings settings;
	private final String rememberBaseKey;
	private final JComponent inputField;
	private final JButton filePicker;

	private static final long serialVersionUID = 1L;

	public FilePicker() {
		this(null, true, JFileChooser.FILES_AND_DIRECTORIES, null, null);
	}

	public FilePicker(final boolean isOpenDialog, final int fileSelectionMode, final Settings settings, final String rememberBaseKey) {
		this(null, isOpenDialog, fileSelectionMode, settings, rememberBaseKey);
	}

	public FilePicker(final File file, final boolean isOpenDialog, final int fileSelectionMode, final Settings settings, final String rememberBaseKey) {
		super(new BorderLayout());
		setOpaque(false);

		this.settings = settings;
		this.rememberBaseKey = rememberBaseKey;
		// With no settings or no key the count is 1, which selects the plain text field; otherwise
		// the base key plus "-max" is read with a default of 10.
		int rememberCount = settings != null && rememberBaseKey != null
				? settings.get(rememberBaseKey + "-max", 10)
				: 1;
		if (rememberCount > 1) {
			MutableComboBoxModel<String> model = new DefaultComboBoxModel<String>();
			ComboText t = new ComboText(model, rememberCount);
			t.setEditable(true);
			List<String> rememberedFilenames = new ArrayList<String>();
			// Stored slot 0 is the newest entry. Prepending reverses the order so that add, which
			// inserts at index 1, puts slot 0 back at index 1: for file.0=a and file.1=b, adding b
			// and then a gives ["", a, b]. Reading stops at the first missing key.
			for (int i = 0; i < rememberCount; i++) {
				String s = settings.get(rememberBaseKey + "-file." + i, (String) null);
				if (s == null)
					break;
				rememberedFilenames.add(0, s);
			}
			for (String s : rememberedFilenames)
				t.add(s);
			// The given file is added last, so it lands at index 1 and becomes the selected entry.
			if (file != null)
				t.add(file.toString());
			inputField = t;
		} else {
			JTextField t = new JTextField();
			t.setText(file == null ? "" : file.toString());
			inputField = t;
		}

		Icon folderIcon = Images.getIcon("/img/folder.png");
		// When getIcon returns null, the button shows an ellipsis character instead of the icon.
		filePicker = folderIcon == null ? new JButton("\u2026") : new JButton(folderIcon);

		this.add(BorderLayout.CENTER, inputField);
		this.add(BorderLayout.EAST, filePicker);

		filePicker.addActionListener(new ActionListener() {
			// Created on the first click and then reused, so it keeps its own current directory
			// between clicks. Its starting directory comes only from the entry's value at that
			// first click.
			private JFileChooser fileChooser;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (fileChooser == null) {
					String curEntry = inputField instanceof JTextField
							? ((JTextField) inputField).getText()
							: ((ComboText) inputField).getText();
					// An entry of "/tmp/out.txt" opens the chooser in /tmp; a bare "out.txt" has
					// no parent, so the chooser's default directory is used.
					if (curEntry.length() == 0)
						fileChooser = new JFileChooser();
					else {
						File cur = new File(curEntry);
						File parent = cur.getParentFile();
						if (parent == null)
							fileChooser = new JFileChooser();
						else
							fileChooser = new JFileChooser(parent);
					}
					fileChooser.setFileSelectionMode(fileSelectionMode);

					if (approveButtonText != null)
						fileChooser.setApproveButtonText(approveButtonText);
				}
				int result;
				if (isOpenDialog)
					result = fileChooser.showOpenDialog(filePicker);
				else
					result = fileChooser.showSaveDialog(filePicker);
				if (result == JFileChooser.APPROVE_OPTION) {
					if (inputField instanceof JTextField) {
						JTextField field = (JTextField) inputField;
						String t = field.getText();
						File existing = new File(t);
						File picked = fileChooser.getSelectedFile();
						String pickedValue;
						// If the field held a file name and the user picked a directory, the old
						// file name is kept inside the new directory: "/a/report.txt" plus picked
						// "/b" gives "/b/report.txt".
						if (!existing.isDirectory() && picked.isDirectory()) {
							Path p = Paths.get(field.getText());
							String namePortion = p.getFileName().toString();
							int nameIndex = t.lastIndexOf(namePortion);
							if (nameIndex > -1)
								pickedValue = Paths.get(picked.toString(), namePortion).toString();
							else
								pickedValue = picked.toString();
						} else
							pickedValue = picked.toString();
						field.setText(pickedValue);
					} else
						((ComboText) inputField).add(fileChooser.getSelectedFile().toString());
					// Runs only on approval, so a cancelled chooser leaves the entry unchanged and
					// sends no event.
					notifyActionListeners();
				}
			}
		});
	}

	/**
	 * Sends focus requests to the JTextField or ComboText that is built into the FilePicker.
	 */
	@Override
	public void requestFocus() {
		inputField.requestFocus();
	}

	/**
	 * Sends focus requests to the JTextField or ComboText that is built into the FilePicker.
	 */
	@Override
	public boolean requestFocus(boolean bln) {
		return inputField.requestFocus(bln);
	}

	/**
	 * Sends focus requests to the JTextField or ComboText that is built into the FilePicker.
	 */
	@Override
	public boolean requestFocusInWindow() {
		return inputField.requestFocusInWindow();
	}

	/**
	 * Sends focus requests to the JTextField or ComboText that is built into the FilePicker.
	 */
	@Override
	public boolean requestFocusInWindow(boolean bln) {
		return inputField.requestFocusInWindow();
	}

	/**
	 * Sets "enabled" on the whole panel and also on the internal fields and buttons.
	 */
	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		inputField.setEnabled(isEnabled);
		filePicker.setEnabled(isEnabled);
	}

	/**
	 * Which getter works depends on the remember count at construction; the other getter throws
	 * IllegalStateException.
	 */
	public JTextField getJTextField() {
		if (inputField instanceof JTextField)
			return (JTextField) inputField;
		throw new IllegalStateException("FilePicker was not configured for a 1-line JTextField");
	}

	public ComboText getComboText() {
		if (inputField instanceof ComboText)
			return (ComboText) inputField;
		throw new IllegalStateException("FilePicker was not configured for a multi-line ComboText");
	}

	public void saveComboText() {
		if (inputField instanceof ComboText) {
			ComboText t = (ComboText) inputField;
			@SuppressWarnings("unchecked")
			DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) t.getModel();
			int max = settings.get(rememberBaseKey + "-max", 10);
			// Index 0 is the blank slot, so model indices 1 to last are stored as file.0 to
			// file.(last-1), and the remaining slots up to max are written as null. With max 3 and
			// ["", a, b], the result is file.0=a, file.1=b and file.2=null.
			int last = Math.min(max, model.getSize() - 1);
			for (int i = 1; i <= max; i++)
				if (i <= last)
					settings.put(rememberBaseKey + "-file." + (i - 1), model.getElementAt(i));
				else
					settings.put(rememberBaseKey + "-file." + (i - 1), (String) null);
		} else
			throw new IllegalStateException("FilePicker was not configured for a multi-line ComboText");
	}

	public JButton getJButton() {
		return filePicker;
	}

	private void notifyActionListeners() {
		// The event's source is the entry, matching where the listeners are registered; listeners
		// are called directly on the current thread, which is the event thread when triggered by
		// the button.
		ActionEvent e = new ActionEvent(inputField, ActionEvent.ACTION_PERFORMED, FILE_PICKED);
		ActionListener[] listeners = inputField instanceof JTextField
				? ((JTextField) inputField).getActionListeners()
				: ((ComboText) inputField).getActionListeners();
		for (ActionListener l : listeners)
			l.actionPerformed(e);
	}

}
