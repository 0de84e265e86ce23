package com.solvora.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Drives Swing windows from a test thread as a user would: presses buttons on the event thread,
 * waits for modal dialogs to show, and finds components by type and text.
 */
public class SwingDriver {
	public static <T> T edt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception x) {
				failure.set(x);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	public static void edt(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}

	/** Presses the button later, for one that opens a modal dialog. */
	public static void pressLater(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	public static void waitUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300 && !edt(condition::getAsBoolean); i++)
			Thread.sleep(50);
		if (!edt(condition::getAsBoolean))
			throw new AssertionError("Timed out");
	}

	/** Waits for a showing dialog whose title starts with the text. */
	public static JDialog dialog(String title) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith(title))
					found.set((JDialog) w);
			return found.get() != null;
		});
		return found.get();
	}

	/** The first component of the type below the root that the test accepts, or null. */
	public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
		if (type.isInstance(root) && test.test(type.cast(root)))
			return type.cast(root);
		// A Form adds its children only when it is laid out.
		if (root instanceof Form)
			((Form) root).getMinimumSize();
		if (root instanceof Container)
			for (Component c : ((Container) root).getComponents()) {
				T t = find(c, type, test);
				if (t != null)
					return t;
			}
		return null;
	}

	public static <T extends AbstractButton> T button(Component root, Class<T> type, String text) {
		return find(root, type, b -> text.equals(b.getText()));
	}

	public static <T extends JComponent> T tipped(Component root, Class<T> type, String tooltipStart) {
		return find(root, type, c -> c.getToolTipText() != null && c.getToolTipText().startsWith(tooltipStart));
	}
}
