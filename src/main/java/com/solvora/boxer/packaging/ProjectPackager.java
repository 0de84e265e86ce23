/*
 * Shows packaging progress for a project in a reused modal dialog while a Builder generates the
 * package on a background thread; it can also run the same generation directly on a PrintStream
 * without any window. The panel owns the log text area, which the Builder is handed along with the
 * panel. It also owns Clear, Cancel and Close buttons that forward to the current Builder or hide
 * the dialog. A build call enables Clear and Cancel, starts the worker and blocks on the modal
 * dialog. Once the dialog is hidden, it saves the window bounds and rethrows the first failure.
 */
package com.solvora.boxer.packaging;

import com.solvora.Settings;
import com.solvora.boxer.GUI;
import com.solvora.boxer.Project;
import com.solvora.swing.Images;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

public class ProjectPackager extends JPanel {
	public ProjectPackager(GUI gui) {
		super(new BorderLayout());

		this.gui = gui;

		output = new JTextArea();
		output.setLineWrap(false);
		output.setEditable(false);
		output.setTabSize(4);
		
		clear = new JButton("Clear",Images.getIcon("/img/page_white.png"));
		cancel = new JButton("Cancel",Images.getIcon("/img/cancel.png"));
		close = new JButton("Close",Images.getIcon("/img/cross.png"));

		JPanel gridPanel = new JPanel( new GridLayout(1,0,4,0) );
		gridPanel.add(clear);
		gridPanel.add(cancel);
		gridPanel.add(close);
		JPanel cmdPanel = new JPanel( new FlowLayout(FlowLayout.RIGHT) );
		cmdPanel.add(gridPanel);

		// All buttons start disabled; build enables Clear and Cancel, and the worker enables Close
		// when generation ends.
		clear.setEnabled(false);
		cancel.setEnabled(false);
		close.setEnabled(false);
		clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {clear();}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {setEnabled(false);cancel();}
		});
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {close();}
		});

		clear.setToolTipText("Clear the displayed packaging log");
		cancel.setToolTipText("Cancel the packaging operation");
		close.setToolTipText("<html>Close the packaging window, but<br>does not cancel a packaging operation<br>in progress.");

		add("Center",new JScrollPane(output));
		add("South",cmdPanel);
		setBorder(BorderFactory.createEmptyBorder(12,12,0,12));

		this.getActionMap().put("Close",new AbstractAction() {
			private static final long serialVersionUID = -3869913711672058751L;
			@Override
			public void actionPerformed(ActionEvent e) {close();}
		});
		// Escape hides the dialog from anywhere in the window, even while generation is still
		// running.
		this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"),"Close");
	}

	GUI gui() { return gui; }
	
	private void clear() {
		if (builder != null) {
			builder.clear();
		}
	}

	private void cancel() {
		if (builder != null) {
			builder.cancel();
		}
	}
	
	private void close() {
		if (dialog != null) {
			dialog.setVisible(false);
		}
	}
	
	@Override
	public Dimension getPreferredSize() {
		// This fixed size is used when the dialog is first packed.
		return new Dimension(600,400);
	}

	public void build(JFrame owner,Settings settings,Project project) throws IOException {
		boolean isFresh;
		if (dialog == null) {
			dialog = new JDialog(owner,true);
			dialog.add(this);
			isFresh = true;
		} else {
			isFresh = false;
		}
		dialog.setTitle("Package: " + project);
		// The dialog is created once and reused. Only the first build packs it, centres it on the
		// owner and then applies the saved bounds, passing the packed bounds as the default.
		if (isFresh) {
			dialog.pack();
			dialog.setLocationRelativeTo(owner);
			dialog.setBounds(settings.get("builder-window-xywh",dialog.getBounds()));
		}
		this.builder = new Builder(project,this);
		final List<IOException> failures = new ArrayList<IOException>();
		// Buttons change on the event thread: here, and in done() once the build ends.
		cancel.setEnabled(true);
		clear.setEnabled(true);
		new SwingWorker<Void,Void>() {
			@Override
			public Void doInBackground() {
				try {
					builder.generate();
				} catch (IOException x) {
					failures.add(x);
				} catch (Throwable x) {
					IOException boom = new IOException("Internal failure");
					boom.initCause(x);
					failures.add(boom);
				}
				return null;
			}

			@Override
			protected void done() {
				cancel.setEnabled(false);
				close.setEnabled(true);
			}
		}.execute();
		// The dialog is modal, so this call blocks until close() hides it; generation keeps
		// running in the worker meanwhile.
		dialog.setVisible(true);
		settings.put("builder-window-xywh",dialog.getBounds());
		if (!failures.isEmpty()) {
			throw failures.get(0);
		}
	}

	public static void build(Project project,PrintStream output) throws IOException {
		// Runs synchronously on the calling thread, writing to System.out when no stream is given.
		Builder builder = new Builder(project,(output==null ? System.out : output));
		builder.generate();
	}
	
	private JDialog dialog;
	
	private Builder builder;
	final JTextArea output;
	
	private final GUI gui;
	private final JButton clear;
	private final JButton cancel,close;

	static final byte[] BUFFER = new byte[4096];
	static final String NL = System.getProperty("line.separator");
	private static final long serialVersionUID = -3709148729953816959L;
}
