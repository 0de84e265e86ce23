/*
 * An editable string combo box that keeps a most-recently-used list: it inserts an empty string at
 * index 0 and puts the newest entry at index 1. Typed text is committed through add when the
 * editor fires an action or loses focus, and an entry chosen from the popup is moved to index 1.
 * curIndex records which slot the current text occupies, so committing empty text can delete that
 * slot. pickingFromList is set when the popup opens and cleared after the next combo action, so
 * only popup selections are promoted. The renderer tints entries past maximumRemembered so users
 * can see which ones fall outside the remembered range.
 */
package com.solvora.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.MutableComboBoxModel;
import javax.swing.border.Border;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

public class ComboText extends JComboBox<String> {

	private static final long serialVersionUID = -1435525280466543560L;

	/**
	 * True from the moment the popup opens until the next combo action event, which separates list
	 * picks from other selection changes.
	 */
	private boolean pickingFromList;
	/**
	 * Model index of the entry being edited; 0 is the blank slot, and each insert made by add sets
	 * it to 1.
	 */
	private int curIndex;
	/**
	 * Entries at indices 1 through this value get happyColor, and higher indices get warnColor.
	 */
	private final int maximumRemembered;
	private final MutableComboBoxModel<String> model;

	/**
	 * Uses the list's selection colors for the selected cell; otherwise it draws black text on
	 * green for remembered positions and on red for overflow. With maximumRemembered 10, index 10
	 * is green and index 11 is red.
	 */
	public class Renderer extends JLabel implements ListCellRenderer<String> {
		private static final long serialVersionUID = -9031887398642963679L;

		public Renderer() {
			setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected,
				boolean hasFocus) {
			setText(value.toString());

			if (isSelected) {
				setForeground(list.getSelectionForeground());
				setBackground(list.getSelectionBackground());
			} else {
				setForeground(Color.black);
				// The combo's own display area renders with index -1, which is never greater than
				// the limit, so it always gets happyColor.
				setBackground(index > maximumRemembered ? warnColor : happyColor);
			}

			setBorder(hasFocus ? focusBorder : noFocusBorder);
			return this;
		}

	}

	public ComboText(MutableComboBoxModel<String> model, final int maximumRemembered) {
		super(model);
		this.model = model;
		editor = getEditor();

		this.maximumRemembered = maximumRemembered;

		curIndex = 0;
		// Inserting the blank at index 0 shifts any entries already in the model up by one.
		model.insertElementAt("", 0);

		editor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editorAction();
			}
		});
		editor.getEditorComponent().addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				// Losing focus commits the typed text too, so tabbing away adds it to the list
				// just as Enter does.
				if (PROMOTE_SELECTION)
					editorAction();
			}
		});

		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// If user is selecting...
				if (pickingFromList) {
					// See if the item is already in the list...
					String item = (String) getSelectedItem();
					// Only the first match is used; the loop breaks right after it.
					int size = model.getSize();
					for (int i = 0; i < size; i++)
						if (item.equals(model.getElementAt(i))) {
							// It's found. If it's at index 2 or higher, promote it to 1 and select it...
							if (i > 1) {
								// Removing before inserting keeps the entry from appearing twice.
								// Picking index 4 moves it to 1 and shifts the old entries 1 to 3
								// down to 2 to 4.
								model.removeElementAt(i);
								curIndex = 1;
								model.insertElementAt(item, 1);
								setSelectedItem(item);
							}
							break;
						}
				}

				// Cleared after every action so a later edit or programmatic selection is not
				// treated as a pick from the list.
				pickingFromList = false;
			}
		});
		addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				pickingFromList = true;
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
		});
	}

	/**
	 * Listens on the editor's text document, so listeners see each keystroke rather than only
	 * committed entries; if the editor component is not a JTextField, nothing is attached.
	 */
	public void addDocumentListener(DocumentListener l) {
		Component c = getEditor().getEditorComponent();
		if (c instanceof JTextField)
			((JTextComponent) c).getDocument().addDocumentListener(l);
	}

	public void removeDocumentListener(DocumentListener l) {
		Component c = getEditor().getEditorComponent();
		if (c instanceof JTextComponent)
			((JTextComponent) c).getDocument().removeDocumentListener(l);
	}

	/**
	 * Returns the live editor text, which may not have been committed to the list yet, and falls
	 * back to the selected item.
	 */
	public String getText() {
		Component c = getEditor().getEditorComponent();
		if (c instanceof JTextComponent)
			return ((JTextComponent) c).getText();
		return (String) getSelectedItem();
	}

	/**
	 * Commits the typed text the same way Enter does, for callers that need the list updated
	 * before focus leaves.
	 */
	public void finishEditing() {
		editorAction();
	}

	/**
	 * Unsynchronized operation to set the selected index.
	 */
	@Override
	public void setSelectedIndex(int index) {
		// Keeps curIndex matched to selections made by index, so a later empty commit deletes that
		// slot.
		curIndex = index;
		super.setSelectedIndex(index);
	}

	private void editorAction() {
		add((String) editor.getItem());
	}

	/**
	 * For non-empty text, a match at index 1 stays where it is, a match at index 2 or higher moves
	 * to 1, and a new string is inserted at 1. Empty text deletes the entry at curIndex and
	 * selects the blank. Example: ["", "a", "b"] with curIndex 1, then committing empty text,
	 * leaves ["", "b"].
	 */
	public void add(String item) {
		if (!"".equals(item)) {
			// See if the item is already in the list...
			int size = model.getSize();
			for (int i = 0; i < size; i++)
				if (item.equals(model.getElementAt(i))) {
					// It's found. If it's at index 2 or higher, promote it to 1 and select it...
					if (i > 1) {
						model.removeElementAt(i);
						curIndex = 1;
						model.insertElementAt(item, 1);
						setSelectedItem(item);
					}
					return;
				}

			// Not found, so just push it in at number 1 and go with it...
			curIndex = 1;
			model.insertElementAt(item, 1);
			setSelectedItem(item);
		} else {
			// The bounds check keeps the blank at index 0 in place and skips a curIndex that has
			// gone past the end of the list.
			if (curIndex > 0 && curIndex < model.getSize())
				model.removeElementAt(curIndex);
			setSelectedItem("");
			curIndex = 0;
		}
	}

	private static final Color happyColor = new Color(168, 232, 198);
	private static final Color warnColor = new Color(222, 168, 168);
	private static final Border noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
	private static final Border focusBorder = BorderFactory.createLineBorder(Color.black, 1);
	private static final boolean PROMOTE_SELECTION = true;
}
