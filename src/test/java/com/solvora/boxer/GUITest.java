/*
 * Drives the Boxer window through SwingDriver helpers. Before each test a fresh workspace is made
 * in a folder whose name needs URL escaping, and a GUI is started through edt. Its frame is kept
 * and disposed after the test. Helpers type the workspace path, find the project list, open a
 * project's Configure dialog and pick a dialog tab by title. The tests cover list loading and
 * button enabling, About, the Configure dialog writing .boxer-conf, the signing properties editor
 * and packaging. main and child run the window in a second JVM, so that bounds and workspace kept
 * across a restart can be checked.
 */
package com.solvora.boxer;

import static com.solvora.swing.SwingDriver.button;
import static com.solvora.swing.SwingDriver.dialog;
import static com.solvora.swing.SwingDriver.edt;
import static com.solvora.swing.SwingDriver.find;
import static com.solvora.swing.SwingDriver.pressLater;
import static com.solvora.swing.SwingDriver.tipped;
import static com.solvora.swing.SwingDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.Boxer;
import com.solvora.Config;
import com.solvora.swing.ComboText;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GUITest {
	@TempDir
	File dir;
	File ws, out;
	JFrame frame;

	@BeforeEach
	void start() throws Exception {
		// A folder name with a space and a '#', which a URL must escape.
		ws = TestWorkspace.create(new File(dir, "ws #1"));
		out = new File(dir, "out");
		GUI gui = new GUI();
		edt(gui::run);
		// frame is read only after the GUI has run; stop and the helpers all use this field.
		frame = gui.frame();
	}

	@AfterEach
	void stop() throws Exception {
		// Disposing the frame after each test keeps windows from piling up across tests that each
		// build a new GUI.
		edt(frame::dispose);
	}

	/** Types the path into the Workspace field and presses Enter. */
	static void typeWorkspace(Component frame, String path) throws Exception {
		// setText alone fires no action listeners. postActionEvent fires them as pressing Enter
		// would, and that is what makes the window load the typed path.
		JTextField editor = (JTextField) find(frame, ComboText.class, c -> true).getEditor().getEditorComponent();
		edt(() -> {
			editor.setText(path);
			editor.postActionEvent();
		});
	}

	static JList<?> projects(Component frame) {
		return find(frame, JList.class, l -> true);
	}

	/** Opens the workspace, selects the project and opens its Configure dialog. */
	JDialog configure(String project) throws Exception {
		typeWorkspace(frame, ws.toString());
		// The list holds app then core, as the first test checks, so "app" selects index 0 and any
		// other name selects index 1.
		edt(() -> projects(frame).setSelectedIndex("app".equals(project) ? 0 : 1));
		// The press goes through pressLater, and the dialog is then looked up by its title,
		// "Configure: " plus the project name.
		pressLater(button(frame, JButton.class, "Configure"));
		return dialog("Configure: " + project);
	}

	static Component tab(JDialog dialog, String title) {
		JTabbedPane tabs = find(dialog, JTabbedPane.class, t -> true);
		// For an unknown title indexOfTab answers -1 and getComponentAt throws, so a mistyped
		// title fails at once rather than testing the wrong tab.
		return tabs.getComponentAt(tabs.indexOfTab(title));
	}

	@Test
	void aTypedWorkspaceListsItsProjectsAndSelectionEnablesTheButtons() throws Exception {
		JButton configure = button(frame, JButton.class, "Configure");
		JButton pack = button(frame, JButton.class, "Package");
		typeWorkspace(frame, ws.toString());
		JList<?> list = projects(frame);
		// Both entries are read inside edt, and joining them as a List gives the "[app, core]"
		// text compared here.
		assertEquals("[app, core]", edt(() -> List.of(list.getModel().getElementAt(0), list.getModel().getElementAt(1)).toString()));
		// Loading a workspace selects nothing, so both buttons start disabled.
		assertFalse(configure.isEnabled() || pack.isEnabled());
		edt(() -> list.setSelectedIndex(1));
		assertTrue(configure.isEnabled() && pack.isEnabled());
		// Typing the path of a file, app/.classpath, instead of a folder is expected to leave the
		// list empty.
		typeWorkspace(frame, new File(ws, "app/.classpath").toString());
		assertEquals(0, (int) edt(() -> list.getModel().getSize()));
		// The selection went with the old list.
		assertFalse(configure.isEnabled() || pack.isEnabled());
	}

	@Test
	void aboutShowsItsTextAndIcon() throws Exception {
		pressLater(button(frame, JButton.class, "About"));
		JDialog about = dialog("About Boxer");
		// The About text must mention the .classpath source, and some label in the dialog must
		// carry an icon.
		assertTrue(edt(() -> find(about, JEditorPane.class, p -> true).getText()).contains("Uses Eclipse .classpath information"));
		assertNotNull(find(about, JLabel.class, l -> l.getIcon() != null));
		edt(() -> about.setVisible(false));
	}

	@Test
	void configureSavesWhatTheFieldsHoldAndCancelWritesNothing() throws Exception {
		JDialog dialog = configure("app");
		// The six tabs must appear in exactly this order; a renamed or moved tab fails here before
		// any field is touched.
		assertArrayEquals(new String[] { "Main", "Sources", "Libraries", "Projects", "Binaries", "Additions" },
			edt(() -> {
				JTabbedPane tabs = find(dialog, JTabbedPane.class, t -> true);
				String[] titles = new String[tabs.getTabCount()];
				for (int i = 0; i < titles.length; i++)
					titles[i] = tabs.getTitleAt(i);
				return titles;
			}));
		Component main = tab(dialog, "Main");
		JComboBox<?> mainClass = tipped(main, JComboBox.class, "<html>The main class");
		// App is the only source in the app project, so com.ex.App is expected as the first
		// main-class choice.
		assertEquals("com.ex.App", edt(() -> mainClass.getItemAt(0)));
		edt(() -> {
			tipped(main, JTextField.class, "<html>The output working directory").setText(out.toString());
			// The é checks that non-ASCII text survives the save and the next load, as checked
			// again below.
			tipped(main, JTextField.class, "A short description").setText("Heading \u00e9");
		});
		// Each Add button creates a row whose text field is then filled in a separate edt call,
		// after the row exists.
		edt(() -> tipped(tab(dialog, "Sources"), JButton.class, "Add a new entry for handling").doClick());
		edt(() -> tipped(tab(dialog, "Sources"), JTextField.class, "<html>One or more filename").setText("*"));
		edt(() -> tipped(tab(dialog, "Libraries"), JComboBox.class, "How to handle the Library").setSelectedItem(LibraryHandlingChoice.MERGE));
		edt(() -> tipped(tab(dialog, "Projects"), JComboBox.class, "<html>Indicate how").setSelectedItem(ProjectHandlingChoice.IGNORE));
		edt(() -> tipped(tab(dialog, "Binaries"), JButton.class, "Add a new entry for handling").doClick());
		edt(() -> tipped(tab(dialog, "Binaries"), JTextField.class, "<html>One or more filename").setText(".class"));
		edt(() -> tipped(tab(dialog, "Additions"), JButton.class, "Add a new entry including").doClick());
		edt(() -> {
			tipped(tab(dialog, "Additions"), JTextField.class, "<html>The name of the file").setText("etc/.*\\.txt");
			tipped(tab(dialog, "Additions"), JTextField.class, "<html>Where in the archive").setText("etc");
			button(dialog, JButton.class, "Save").doClick();
		});
		// A successful Save closes the dialog.
		assertFalse(dialog.isShowing());

		File file = new File(ws, "app/.boxer-conf");
		// The file is read back through Config, so the list values below are decoded from Base64
		// because the separator is null.
		Config config = new Config(file, "");
		assertEquals("com.ex.App", config.get("main-class", ""));
		assertEquals(out.toString(), config.get("outpath", ""));
		// Each row is stored as one list element with its fields joined by newlines. The Sources
		// row reads back as "*", MERGE, an empty field and false.
		assertEquals(List.of("*\nMERGE\n\nfalse"), config.get("src-sources", null, null));
		// Library handling is stored under the jar path plus "-lib", and project handling under
		// the project name plus "-ref".
		assertEquals("MERGE", config.get("lib/util.jar-lib", ""));
		assertEquals("IGNORE", config.get("core-ref", ""));
		assertEquals(List.of(".class\nMERGE\n\nfalse"), config.get("bin-binaries", null, null));
		// The Additions row reads back as the pattern, the target folder "etc", true, an empty
		// field and true.
		assertEquals(List.of("etc/.*\\.txt\netc\ntrue\n\ntrue"), config.get("includes", null, null));

		// The saved bytes are kept so that Cancel can be checked against them byte for byte.
		byte[] saved = Files.readAllBytes(file.toPath());
		JDialog again = configure("app");
		assertEquals("*", edt(() -> tipped(tab(again, "Sources"), JTextField.class, "<html>One or more filename").getText()));
		assertEquals(ProjectHandlingChoice.IGNORE, edt(() -> tipped(tab(again, "Projects"), JComboBox.class, "<html>Indicate how").getSelectedItem()));
		assertEquals("Heading \u00e9", edt(() -> tipped(tab(again, "Main"), JTextField.class, "A short description").getText()));
		edt(() -> {
			tipped(tab(again, "Main"), JTextField.class, "A short description").setText("changed");
			button(again, JButton.class, "Cancel").doClick();
		});
		// Cancel must leave the file exactly as saved, even though a field was changed before
		// pressing it.
		assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
	}

	@Test
	void theSigningEditorWritesAPropertiesFileThatSigningPropertiesReads() throws Exception {
		File properties = new File(dir, "signing.properties");
		JDialog dialog = configure("app");
		Component main = tab(dialog, "Main");
		edt(() -> {
			// The signing checkbox is ticked before the properties path is set and the Edit…
			// button is used.
			button(main, JCheckBox.class, "Sign project archive").doClick();
			tipped(main, JTextField.class, "<html>The file containing properties").setText(properties.toString());
		});
		pressLater(button(main, JButton.class, "Edit\u2026"));
		JDialog editor = dialog("Editing " + properties);
		// The combo filter takes only a combo box that is showing, so one that stays hidden is
		// skipped.
		edt(() -> button(editor, JCheckBox.class, "Encrypt passwords in signing properties file").doClick());
		edt(() -> {
			find(editor, JComboBox.class, c -> c.isShowing()).setSelectedItem("AES/CFB/NoPadding");
			tipped(editor, JTextField.class, "The password to use").setText("open sesame");
			tipped(editor, JTextField.class, "The same password").setText("open sesame");
			tipped(editor, JTextField.class, "The filename for the keystore").setText("/keys/store.p12");
			tipped(editor, JTextField.class, "<html>The password for the keystore").setText("store pass");
			tipped(editor, JTextField.class, "The alias/name").setText("me");
			tipped(editor, JTextField.class, "<html>The password for the signing key").setText("key pass");
			button(editor, JButton.class, "Accept").doClick();
		});
		// The file is read back through SigningProperties with the same password that was typed
		// twice in the editor.
		SigningProperties read = SigningProperties.load(properties, "open sesame");
		assertEquals("AES/CFB/NoPadding", read.getCipher().getAlgorithm());
		assertEquals(List.of("/keys/store.p12", "store pass", "me", "key pass"),
			List.of(read.getKeystoreFilename(), read.getKeystorePassword(), read.getKeyAlias(), read.getKeyPassword()));
		// A file that cannot be written is reported, and its editor stays open.
		File unwritable = new File(dir, "missing/signing.properties");
		// The folder "missing" does not exist, so saving to this path is expected to fail.
		edt(() -> tipped(main, JTextField.class, "<html>The file containing properties").setText(unwritable.toString()));
		pressLater(button(main, JButton.class, "Edit\u2026"));
		JDialog failing = dialog("Editing " + unwritable);
		pressLater(button(failing, JButton.class, "Accept"));
		// The failure shows a "Save Failed" dialog. Once it is hidden, the editor must still be
		// showing so the user can correct the path.
		JDialog error = dialog("Save Failed");
		edt(() -> error.setVisible(false));
		assertTrue(edt(() -> failing.isShowing()));
		// Both dialogs are cancelled so no window stays open into stop or the next test.
		edt(() -> button(failing, JButton.class, "Cancel").doClick());
		edt(() -> button(dialog, JButton.class, "Cancel").doClick());
	}

	@Test
	void packageBuildsTheSelectedProjectAndShowsTheLog() throws Exception {
		// The project is configured by hand, as in the command-line test, so packaging needs no
		// Configure dialog.
		TestWorkspace.configure(new File(ws, "app"), "outpath=" + out, "main-class=com.ex.App", "bin-binaries=");
		typeWorkspace(frame, ws.toString());
		edt(() -> projects(frame).setSelectedIndex(0));
		pressLater(button(frame, JButton.class, "Package"));
		JDialog log = dialog("Package: app");
		JButton close = button(log, JButton.class, "Close");
		// Packaging runs while the log dialog is open. The test polls until Close becomes enabled
		// and treats that as the end of the run.
		waitUntil(close::isEnabled);
		assertTrue(edt(() -> find(log, JTextArea.class, a -> true).getText()).contains("Finished packaging project 'app'"));
		assertTrue(new File(out, "app.jar").isFile());
		edt(() -> close.doClick());
		assertFalse(log.isShowing());
	}

	/**
	 * Runs the window in a child JVM with the test's preferences: "exit" types the workspace, moves
	 * the window and presses Exit; "show" prints the bounds, workspace and project count it starts
	 * with.
	 */
	public static void main(String[] args) throws Exception {
		// With no arguments Boxer.main is expected to open the window. The loop below waits until
		// a JFrame is showing.
		Boxer.main(new String[0]);
		List<JFrame> frames = new ArrayList<>();
		// Each poll adds every showing JFrame, so the list may hold repeats, but only the first is
		// used.
		waitUntil(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && f instanceof JFrame)
					frames.add((JFrame) f);
			return !frames.isEmpty();
		});
		JFrame frame = frames.get(0);
		// args[0] picks the mode, and "exit" mode also needs the workspace path in args[1].
		if (args[0].equals("exit")) {
			typeWorkspace(frame, args[1]);
			edt(() -> frame.setBounds(30, 40, 700, 500));
			// Pressing Exit is expected to keep the workspace and bounds and end the JVM, since
			// child requires exit code 0.
			edt(() -> button(frame, JButton.class, "Exit").doClick());
		} else {
			System.out.println(edt(() -> frame.getBounds() + " " + find(frame, ComboText.class, c -> true).getText()
				+ " " + projects(frame).getModel().getSize()));
			// A showing window keeps the JVM's AWT thread alive, so the show run ends itself with
			// exit code 0.
			System.exit(0);
		}
	}

	String child(String... args) throws Exception {
		// The child uses this JVM's java binary and class path, and sets java.util.prefs.userRoot
		// to one folder under the test directory, shared by both child runs.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			"-Djava.util.prefs.userRoot=" + new File(dir, "prefs"), "-cp", System.getProperty("java.class.path"), GUITest.class.getName()));
		command.addAll(List.of(args));
		// Merging stderr into stdout lets the one read drain the process and puts any failure
		// output into the assertion message.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String text = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), text);
		return text;
	}

	@Test
	void exitKeepsTheWorkspaceAndWindowBoundsForTheNextStart() throws Exception {
		child("exit", ws.toString());
		// The second run must print the bounds set in the first, as Rectangle's toString, then the
		// workspace path, then 2 for the app and core projects.
		assertTrue(child("show").endsWith(new Rectangle(30, 40, 700, 500) + " " + ws + " 2\n"));
	}
}
