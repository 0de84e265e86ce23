/*
 * Drives each control in com.solvora.swing through its public methods on the event thread, using
 * SwingDriver's edt, find, button, dialog, pressLater and waitUntil. Controls are built and
 * changed inside edt calls, and most checks read state back the same way; show puts a control in
 * its own frame when it needs to be laid out or focused. close disposes every frame after each
 * test, so windows opened by tests or by main methods do not carry into the next one.
 */
package com.solvora.swing;

import static com.solvora.swing.SwingDriver.button;
import static com.solvora.swing.SwingDriver.dialog;
import static com.solvora.swing.SwingDriver.edt;
import static com.solvora.swing.SwingDriver.find;
import static com.solvora.swing.SwingDriver.pressLater;
import static com.solvora.swing.SwingDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.ComparableRange.Comparator;
import com.solvora.Settings;
import com.solvora.convert.Value.Type;
import com.solvora.convert.Value.Unit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each com.solvora.swing control, used as another program would.
 */
class ControlsTest {
	/**
	 * Holds the picked file for the file picker test.
	 */
	@TempDir
	File dir;

	/** Shows the component in a frame of its own. */
	JFrame show(Component c) throws Exception {
		// The frame is packed before it is shown, so layout sizes such as form heights and split
		// weights are ready to read.
		return edt(() -> {
			JFrame f = new JFrame("test");
			f.add(c);
			f.pack();
			f.setVisible(true);
			return f;
		});
	}

	@AfterEach
	void close() throws Exception {
		edt(() -> {
			// Frames opened by RoundedLineBorder.main and UnitField.main are disposed too.
			for (Frame f : Frame.getFrames())
				f.dispose();
		});
	}

	@Test
	void aboutShowsTheLogoAndTheHtmlText() throws Exception {
		ImageIcon logo = new ImageIcon(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB));
		About about = edt(() -> new About("<html><body><b>Tool</b> <a href='http://x.example/'>home</a></body></html>", null, logo));
		// The predicate takes the first label found, which must be the one holding the logo.
		assertSame(logo, find(about, JLabel.class, l -> true).getIcon());
		assertTrue(edt(() -> {
			// The editor's document holds the HTML as plain text, so Tool and the link text appear
			// joined by the space.
			javax.swing.text.Document doc = find(about, JEditorPane.class, p -> true).getDocument();
			return doc.getText(0, doc.getLength());
		}).contains("Tool home"));
	}

	static List<String> items(ComboText combo) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < combo.getItemCount(); i++)
			list.add(combo.getItemAt(i));
		return list;
	}

	@Test
	void comboTextPromotesRepeatsAndRemovesBlankedEntries() throws Exception {
		// The combo's maximum is 3.
		ComboText combo = edt(() -> new ComboText(new javax.swing.DefaultComboBoxModel<>(), 3));
		List<String> items = edt(() -> {
			combo.add("a");
			combo.add("b");
			combo.add("c");
			combo.add("a");
			combo.add("");
			return items(combo);
		});
		// After a, b, c and a repeated, adding a blank leaves the blank on top and a gone, giving
		// the blank, c, b.
		assertEquals(List.of("", "c", "b"), items);
		// An entry picked from the open list moves to the top, and the others keep their order.
		items = edt(() -> {
			combo.add("d");
			combo.add("e");
			combo.firePopupMenuWillBecomeVisible();
			// Opening the popup first makes this selection count as a pick from the list: b at
			// index 4 moves just below the blank, and e, d and c stay in order.
			combo.setSelectedIndex(4);
			return items(combo);
		});
		assertEquals(List.of("", "b", "e", "d", "c"), items);
		// Its renderer draws cells past the maximum in the warning colour, the others in the normal one.
		ComboText.Renderer renderer = edt(() -> combo.new Renderer());
		// Index 4 lies past the maximum of 3, so the cell gets the warning colour; index 1 gets
		// the normal one.
		Color warn = edt(() -> renderer.getListCellRendererComponent(new JList<>(), "c", 4, false, false).getBackground());
		Color normal = edt(() -> renderer.getListCellRendererComponent(new JList<>(), "b", 1, false, false).getBackground());
		assertEquals(new Color(222, 168, 168), warn);
		assertEquals(new Color(168, 232, 198), normal);
	}

	@Test
	void filePickerTakesThePickedFileAndRemembersItsList() throws Exception {
		Settings settings = Settings.getInstance(ControlsTest.class);
		// Both pickers share these settings under the picker key, with the list capped at 3.
		settings.put("picker-max", 3);
		FilePicker picker = edt(() -> new FilePicker(new File("/old/a.txt"), true, JFileChooser.FILES_ONLY, settings, "picker"));
		List<String> commands = new ArrayList<>();
		edt(() -> picker.getComboText().addActionListener(e -> commands.add(e.getActionCommand())));
		show(picker);
		File picked = new File(dir, "picked.txt");
		// The chooser is modal, so the button is pressed without waiting and dialog then waits for
		// the Open window.
		pressLater(picker.getJButton());
		JDialog chooser = dialog("Open");
		edt(() -> {
			JFileChooser fc = find(chooser, JFileChooser.class, c -> true);
			fc.setSelectedFile(picked);
			fc.approveSelection();
		});
		// The picker reports the pick to its combo's listeners as the FILE_PICKED command, which
		// is awaited before reading the text.
		waitUntil(() -> commands.contains(FilePicker.FILE_PICKED));
		assertEquals(picked.toString(), edt(() -> picker.getComboText().getText()));
		// Saving stores the list in settings, where the second picker finds the picked file ahead
		// of the older one.
		edt(() -> picker.saveComboText());
		FilePicker again = edt(() -> new FilePicker(true, JFileChooser.FILES_ONLY, settings, "picker"));
		assertEquals(List.of(picked.toString(), "/old/a.txt"),
			edt(() -> List.of(again.getComboText().getItemAt(1), again.getComboText().getItemAt(2))));
	}

	@Test
	void formRowsShiftForHiddenFieldsAndShowThemLater() throws Exception {
		Form form = new Form();
		JTextField first = new JTextField(10), second = new JTextField(10);
		edt(() -> {
			form.addRow(new JLabel("First"), first);
			// The second field is hidden before its row is added, and the form must still make
			// room for it once it is shown.
			second.setVisible(false);
			form.addRow(new JLabel("Second"), second);
		});
		JFrame frame = show(form);
		int height = edt(() -> form.getHeight());
		edt(() -> {
			second.setVisible(true);
			frame.pack();
		});
		assertTrue(edt(() -> second.isShowing() && form.getHeight() > height));
		// A suffix follows a field that spans two columns.
		JLabel suffix = new JLabel("px");
		edt(() -> {
			form.addRow(new JLabel("Wide"), new JTextField(20), 2, suffix);
			frame.pack();
		});
		// The label takes column 0 and the field spans columns 1 and 2, so the suffix lands in
		// column 3.
		assertEquals(3, edt(() -> ((java.awt.GridBagLayout) form.getLayout()).getConstraints(suffix).gridx));
	}

	/**
	 * A guide page whose readiness is set from the test.
	 */
	static class Page extends Guide.Page {
		boolean ok;

		@Override
		public boolean isOK() {
			return ok;
		}

		void ready() {
			// ok is set first, so isOK already answers true when setReady runs.
			ok = true;
			setReady(true);
		}
	}

	@Test
	void guideMovesOnWhenAPageIsReadyAndFinishesOnTheLast() throws Exception {
		Guide guide = edt(() -> new Guide());
		Page one = new Page(), two = new Page();
		List<String> events = new ArrayList<>();
		edt(() -> {
			guide.add(one);
			guide.add(two);
			guide.addActionListener(e -> events.add(guide.isFinished(e) ? "finished" : "canceled"));
		});
		// Buttons are looked up by their text; Next starts disabled because the first page is not
		// ready.
		JButton next = button(guide, JButton.class, "Next"), finish = button(guide, JButton.class, "Finish");
		assertFalse(next.isEnabled());
		edt(() -> one.ready());
		assertTrue(next.isEnabled());
		edt(() -> next.doClick());
		// On the last page Finish replaces Next and stays disabled until that page is ready.
		assertTrue(finish.isVisible() && !finish.isEnabled() && !next.isVisible());
		edt(() -> {
			two.ready();
			finish.doClick();
			button(guide, JButton.class, "Cancel").doClick();
		});
		// The listener is told once for Finish and once for Cancel, in that order.
		assertEquals(List.of("finished", "canceled"), events);
	}

	@Test
	void guideKeepsTheShownPageAndItsButtonsWhenPagesComeAndGo() throws Exception {
		Guide guide = edt(() -> new Guide());
		// Pages one, two and three are added first; added is put in at index 1 later, giving one,
		// added, two, three.
		Page one = new Page(), two = new Page(), three = new Page(), added = new Page();
		edt(() -> {
			guide.add(one);
			guide.add(two);
			guide.add(three);
		});
		JButton back = button(guide, JButton.class, "Back"), next = button(guide, JButton.class, "Next"),
			finish = button(guide, JButton.class, "Finish");
		edt(() -> {
			one.ready();
			next.doClick();
			two.ready();
			// A page put before the shown one leaves it shown, with its own Next.
			guide.addPage(added, 1);
		});
		// two is still shown and ready, so Next stays enabled.
		assertTrue(two.isVisible() && next.isEnabled());
		edt(() -> {
			// A page that is not shown moves nothing when it calls setReady.
			one.ready();
			next.doClick();
		});
		assertTrue(three.isVisible() && finish.isVisible());
		// Taking away the first page leaves the last one shown, with Finish.
		edt(() -> guide.removePage(one));
		// With one gone the order is added, two, three; three is still shown, and Back works since
		// it is not first.
		assertTrue(three.isVisible() && finish.isVisible() && back.isEnabled());
		edt(() -> back.doClick());
		assertTrue(two.isVisible() && next.isEnabled());
		// Taking away the shown page shows the one before it.
		edt(() -> guide.removePage(two));
		// added is now first and shown but not ready, so Back and Next are both disabled.
		assertTrue(added.isVisible() && !back.isEnabled() && !next.isEnabled());
	}

	@Test
	void imagesAreLoadedOnceAndMissingOnesGiveNull() throws Exception {
		// The same icon object is returned for the same path, and its image is 16 pixels wide.
		assertSame(Images.getIcon("/img/add.png"), Images.getIcon("/img/add.png"));
		assertEquals(16, Images.getImage("/img/add.png").getWidth());
		assertNull(Images.getIcon("/img/none.png"));
		JFrame frame = show(new JPanel());
		// Setting window icons succeeds if at least one path loads, and fails when none do.
		assertTrue(Images.setWindowIcons(frame, "/img/none.png", "/img/add.png"));
		assertFalse(Images.setWindowIcons(frame, "/img/none.png"));
	}

	@Test
	void recentMenuKeepsTheNewestFirstUpToItsMaximum() throws Exception {
		// The menu keeps at most 3 entries and has a Clear item.
		JRecentMenu<String> menu = edt(() -> new JRecentMenu<>("Recent", 3, "Clear"));
		List<String> chosen = new ArrayList<>();
		edt(() -> {
			menu.addActionListener(e -> chosen.add(menu.matchItem(e.getSource())));
			menu.setRecent(List.of("a", "b"));
			menu.addRecent("c");
			menu.addRecent("d");
		});
		// c and d go to the front in turn, so b falls off the end: d, c, a.
		assertEquals(List.of("d", "c", "a"), menu.getAllRecent());
		// The third menu component is a; clicking it moves it to the front and tells the listener,
		// which matches the source back to a.
		edt(() -> ((JMenuItem) menu.getMenuComponent(2)).doClick());
		assertEquals(List.of("a", "d", "c"), menu.getAllRecent());
		assertEquals(List.of("a"), chosen);
		edt(() -> menu.removeAllRecent());
		assertEquals(List.of(), menu.getAllRecent());
	}

	@Test
	void linkTellsItsListenersOfChangesAndSizesToItsText() throws Exception {
		Link link = edt(() -> new Link(new URI("http://x.example/"), "short"));
		List<Object> changes = new ArrayList<>();
		edt(() -> {
			link.addChangeListener(changes::add);
			link.setText("a longer text");
			link.setURI(URI.create("http://y.example/"));
		});
		// One change for the new text and one for the new URI.
		assertEquals(2, changes.size());
		assertEquals(URI.create("http://y.example/"), link.getURI());
		BufferedImage image = new BufferedImage(200, 40, BufferedImage.TYPE_INT_ARGB);
		// Painting once with the longer text is done before the width is read.
		edt(() -> link.paintIcon(link, image.createGraphics(), 0, 0));
		assertTrue(link.getIconWidth() > 50, "" + link.getIconWidth());
	}

	@Test
	void multiSplitPaneSharesItsLengthByTheAreaWeights() throws Exception {
		MultiSplitPane pane = edt(() -> new MultiSplitPane(new MultiSplitPane.Element(new JPanel()),
			new MultiSplitPane.Element(new JPanel()), new MultiSplitPane.Element(new JPanel())));
		edt(() -> {
			pane.setPreferredSize(new java.awt.Dimension(800, 100));
			// Weights 1, 1 and 2 over 800 pixels aim at 200, 200 and 400, which read back as 0.25,
			// 0.25 and 0.5.
			pane.setAreaWeights(new double[] { 1, 1, 2 });
		});
		show(pane);
		// The weights read back only after layout, so the test waits until the third area has its
		// share.
		waitUntil(() -> pane.getAreaWeights()[2] > 0.4);
		double[] weights = edt(() -> pane.getAreaWeights());
		assertEquals(0.25, weights[0], 0.03);
		assertEquals(0.25, weights[1], 0.03);
		assertEquals(0.5, weights[2], 0.03);
		// Areas given no size share the length equally.
		MultiSplitPane even = edt(() -> new MultiSplitPane(new MultiSplitPane.Element(new JPanel()),
			new MultiSplitPane.Element(new JPanel()), new MultiSplitPane.Element(new JPanel())));
		edt(() -> even.setPreferredSize(new java.awt.Dimension(900, 100)));
		show(even);
		waitUntil(() -> even.getAreaWeights()[0] > 0);
		for (double weight : edt(() -> even.getAreaWeights()))
			assertEquals(1 / 3d, weight, 0.03);
	}

	static JLabel andOr(RangeEditor editor) {
		// Finds the label between the two comparisons by its trimmed text.
		return find(editor, JLabel.class, l -> l.getText().trim().matches("AND|OR"));
	}

	@Test
	void rangeEditorShowsAndForARangeOrForOutsideAndMarksNonsense() throws Exception {
		RangeEditor editor = edt(() -> new RangeEditor(new JTextField("1"), new JTextField("5")));
		edt(() -> {
			editor.setFirstComparator(Comparator.GE);
			editor.setSecondComparator(Comparator.LE);
		});
		assertEquals("AND", andOr(editor).getText().trim());
		List<JComboBox<?>> combos = new ArrayList<>();
		// The predicate always answers false, so find visits every combo box and the list collects
		// them all in order.
		find(editor, JComboBox.class, c -> !combos.add(c));
		// GE then LE makes a plain range, so neither combo is marked red.
		assertEquals(List.of(false, false), List.of(combos.get(0).getBackground() == Color.red, combos.get(1).getBackground() == Color.red));
		edt(() -> {
			// LT then GT asks for values outside the two bounds, shown as OR.
			editor.setFirstComparator(Comparator.LT);
			editor.setSecondComparator(Comparator.GT);
		});
		assertEquals("OR", andOr(editor).getText().trim());
		edt(() -> editor.setSecondComparator(Comparator.LT));
		// Two LT comparisons make no sense together, so the second combo turns red but the editor
		// still reports LT.
		assertEquals(Color.red, combos.get(1).getBackground());
		assertEquals(Comparator.LT, editor.getSecondComparison());
	}

	@Test
	void roundedLineBorderDrawsItsLineInsideItsInsetsAndItsMainShowsIt() throws Exception {
		RoundedLineBorder border = new RoundedLineBorder(Color.blue, 4, 20, Color.black);
		// With these arguments the border keeps 10 pixels on each side.
		assertEquals(new Insets(10, 10, 10, 10), border.getBorderInsets(null));
		BufferedImage image = new BufferedImage(100, 60, BufferedImage.TYPE_INT_ARGB);
		border.paintBorder(null, image.createGraphics(), 0, 0, 100, 60);
		// The line is drawn just inside the top edge, while the rounded corner leaves the corner
		// pixel transparent.
		assertEquals(Color.blue.getRGB(), image.getRGB(50, 1));
		assertEquals(0, image.getRGB(0, 0));
		edt(() -> RoundedLineBorder.main(new String[0]));
		assertTrue(edt(() -> List.of(Frame.getFrames()).stream().anyMatch(f -> f.isShowing() && f.getTitle().equals("RoundedLineBorder Test"))));
	}

	@Test
	void tabTitleMirrorsItsTabAndItsCloseButtonRemovesIt() throws Exception {
		JTabbedPane tabs = new JTabbedPane();
		TabTitle title = edt(() -> {
			// The first tab is appended at index -1 with no close button; the second goes in front
			// with one.
			TabTitle.addTab(tabs, -1, "One", null, new JPanel(), false);
			return TabTitle.addTab(tabs, 0, "Zero", null, new JPanel(), true);
		});
		assertEquals("Zero", title.getTitle());
		edt(() -> title.setTitle("Renamed"));
		assertEquals("Renamed", tabs.getTitleAt(0));
		// Clicking the close button removes its own tab, so only One is left.
		edt(() -> title.getCloseButton().doClick());
		assertEquals(List.of("One"), List.of(tabs.getTitleAt(0)));
		assertEquals(1, tabs.getTabCount());
	}

	static Action keyAction(TextEditor editor, int key, int modifiers) {
		// Looks up the action bound to a keystroke through the editor's input map and then its
		// action map.
		return editor.getActionMap().get(editor.getInputMap().get(KeyStroke.getKeyStroke(key, modifiers)));
	}

	@Test
	void textEditorInsertsTextAndLinksAndItsKeysUndoAndRedo() throws Exception {
		TextEditor editor = edt(() -> new TextEditor());
		edt(() -> {
			editor.insertText("Hello");
			editor.insertText(" world");
		});
		assertEquals("Hello world", editor.getText());
		// Inserting moves the caret to the end of what was put in: 5 plus 6 characters gives 11.
		assertEquals(11, editor.getCaretPosition());
		// Ctrl+Z undoes the last insert only, and Ctrl+Shift+Z brings it back.
		edt(() -> keyAction(editor, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK).actionPerformed(null));
		assertEquals("Hello", editor.getText());
		edt(() -> keyAction(editor, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK).actionPerformed(null));
		assertEquals("Hello world", editor.getText());
		assertNotNull(keyAction(editor, KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK));
		Link link = edt(() -> new Link(URI.create("http://x.example/"), "x"));
		edt(() -> editor.insertLink(link));
		// The link sits one container level inside the editor.
		assertSame(editor, link.getParent().getParent());
		// The link takes a single position, so the caret moves from 11 to 12.
		assertEquals(12, editor.getCaretPosition());
	}

	@Test
	void unitFieldConvertsFromTheUnitItWasSetIn() throws Exception {
		UnitField field = edt(() -> new UnitField(Type.MASS));
		JTextField text = find(field, JTextField.class, t -> true);
		@SuppressWarnings("unchecked")
		JComboBox<Unit> units = find(field, JComboBox.class, c -> true);
		show(field);
		// The value starts as 5 pounds.
		edt(() -> field.setValue(5, Unit.POUNDS));
		// The focus steps mirror a user typing in the text field and then moving to the unit list.
		edt(() -> text.requestFocusInWindow());
		waitUntil(text::isFocusOwner);
		edt(() -> text.setText("5"));
		edt(() -> units.requestFocusInWindow());
		waitUntil(units::isFocusOwner);
		edt(() -> units.setSelectedItem(Unit.GRAMS));
		// Switching the unit converts the typed 5 from pounds, so 5 lb gives 2270 g and the text
		// shows it.
		assertEquals(2270, field.getDouble(), 1e-9);
		assertEquals(Unit.GRAMS, field.getUnit());
		assertEquals("2270.0", text.getText());
	}

	@Test
	void unitFieldMainShowsAFieldPerType() throws Exception {
		edt(() -> UnitField.main(new String[0]));
		JFrame frame = (JFrame) List.of(Frame.getFrames()).stream().filter(f -> f.isShowing() && f.getTitle().equals("Unit Testing")).findFirst().get();
		List<UnitField> fields = new ArrayList<>();
		// The always-false predicate collects every UnitField in the frame, in the order find
		// visits them.
		find(frame, UnitField.class, f -> !fields.add(f));
		assertEquals(4, fields.size());
		// The first two fields start in solar masses and kilometres.
		assertArrayEquals(new Object[] { Unit.SOLAR_MASS, Unit.KILOMETERS }, new Object[] { fields.get(0).getUnit(), fields.get(1).getUnit() });
	}
}
