/*
 * Builds a Swing form for viewing and editing a signing properties record: keystore filename,
 * keystore password, key alias and key password, with optional encryption of those passwords under
 * a chosen cipher and a password typed twice. The constructor lays out the widgets, fills them
 * from the file through load(), then attaches listeners and calls checkPasswords and fixVisibility
 * once, so the Accept button and the cipher rows match the loaded values. Toggling the checkbox
 * shows or hides the cipher rows, and editing either password field enables Accept only while both
 * match. Accept writes the same SigningProperties object back through save().
 */
package com.solvora.boxer;

import com.solvora.Filename;
import com.solvora.swing.Form;
import com.solvora.swing.Images;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel for editing the signing properties stored in curFile, shown inside the given dialog.
 * Accept saves and, once the file is written, hides the dialog. Cancel only hides it. The
 * constructor throws IllegalStateException if the file cannot be loaded.
 */
public class SigningPropertiesEditor extends JPanel
{
	/**
	 * Accept and Cancel only call setVisible(false) on dialog, so the panel never disposes it; gui
	 * is kept solely to pass to SigningProperties.load.
	 */
	public SigningPropertiesEditor(final GUI gui, final File curFile, final JDialog dialog)
	{
		super(new BorderLayout());
		this.gui=gui;
		setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
		final Form editor=new Form(new Insets(0, 4, 4, 0));
		final JPanel filenamePick=new JPanel(new BorderLayout());
		filenamePick.add("Center", keystoreFilename=new JTextField(16));
		final JButton pick;
		filenamePick.add("East", pick=new JButton("Pick\u2026",
			Images.getIcon("/img/folder.png")));
		editor.addRow(null,
			encrypt=new JCheckBox("Encrypt passwords in signing properties file",
				true));
		editor.addRow(algorithmLabel=GUI.mkLabel("Cipher algorithm:"),
			algorithm=new JComboBox<>(cipherChoices));
		editor.addRow(pwd1Label=GUI.mkLabel("Password:"), pwd1=new JPasswordField(16));
		editor.addRow(pwd2Label=GUI.mkLabel("Password (again):"),
			pwd2=new JPasswordField(16));
		editor.addRow(emptyLine=new JLabel(" "));
		editor
			.addRow(GUI.mkLabel("Keystore filename:"), filenamePick);
		editor.addRow(GUI.mkLabel("Keystore password:"),
			keystorePassword=new JPasswordField(16));
		editor.addRow(GUI.mkLabel("Signing key alias:"),
			keyAlias=new JTextField(16));
		editor.addRow(GUI.mkLabel("Signing key password:"),
			keyPassword=new JPasswordField(16));
		encrypt.setToolTipText("Check to encrypt the keystore & key passwords");
		algorithm.setToolTipText("The encryption algorithm to use");
		pwd1.setToolTipText("The password to use for encrypting the keystore & key passwords");
		pwd2.setToolTipText("The same password as above. To prevent painful mistakes, they have to match");
		keystoreFilename.setToolTipText("The filename for the keystore file.");
		keystorePassword.setToolTipText("<html>The password for the keystore file.<br>It will be encrypted if you choose<br>using the options above.");
		keyAlias.setToolTipText("The alias/name for the key in the keystore");
		keyPassword.setToolTipText("<html>The password for the signing key.<br>It will be encrypted if you choose<br>using the options above.");
		// Being editable, the combo accepts cipher names outside cipherChoices, whether typed or
		// loaded from the file; save() passes on whatever string is selected.
		algorithm.setEditable(true);
		pick.addActionListener(new ActionListener()
		{
			// Created on the first click and reused on later clicks.
			private JFileChooser fileChooser;

			@Override
			public void actionPerformed(final ActionEvent e)
			{
				if(fileChooser==null)
				{
					fileChooser=new JFileChooser();
					fileChooser.setDialogTitle("Select Keystore File");
					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				}
				// The chooser opens with the currently typed path preselected, after the same
				// tilde expansion that save() applies.
				fileChooser.setSelectedFile(Filename.resolveTilde(keystoreFilename
					.getText()));
				final int decision=fileChooser.showOpenDialog(SigningPropertiesEditor.this);
				if(decision==JFileChooser.APPROVE_OPTION)
				{
					final File f=fileChooser.getSelectedFile();
					keystoreFilename.setText(f.toString());
				}
			} // actionPerformed
		});
		final JPanel info=new JPanel(new GridLayout(0, 1));
		info.add(new JLabel(
			"Four properties must be supplied for digital signing to function:"));
		info.add(new JLabel(
			"(1) Keystore filename, (2) Keystore password, (3) Key Alias, (4) Key Password."));
		info.add(new JLabel());
		info.add(new JLabel(
			"When encrypting the file's password contents you should use a password that is"));
		info.add(new JLabel(
			"difficult for others to guess, but easy enough to remember. Pick something good,"));
		info.add(new JLabel(
			"otherwise ask yourself why you even need a password (it's a rhetorical question!)"));
		info.add(new JLabel());
		info.add(new JLabel(
			"The signing properties file should not be part of the project as it stores passwords"));
		info.add(new JLabel(
			"that would otherwise be accessible to all project members, especially if the file is"));
		info.add(new JLabel(
			"checked into a repository. The same goes for the keystore, too, as its certificates"));
		info.add(new JLabel("and keys belong to and identify individuals!"));
		info.setBorder(BorderFactory.createEmptyBorder(4, 6, 24, 6));

		final JPanel top=new JPanel(new BorderLayout());
		top.add("North", info);
		top.add("Center", editor);

		final JPanel grid=new JPanel(new GridLayout(1, 0, 4, 0));
		final JButton accept;
		grid.add(accept=new JButton("Accept", Images.getIcon("/img/accept.png")));
		final JButton cancel;
		grid.add(cancel=new JButton("Cancel", Images.getIcon("/img/cancel.png")));

		final JPanel cmd=new JPanel(new FlowLayout(FlowLayout.RIGHT));
		cmd.add(grid);
		cmd.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

		add("North", top);
		add("South", cmd);

		// load() runs before the item and document listeners are attached, so its setSelected and
		// setText calls trigger none of them. That is why the constructor ends by syncing the state
		// by hand.
		final SigningProperties signingInfo=load(curFile);
		// A null from load() means the file could not be read, so the caller gets an exception
		// instead of an empty editor.
		if(signingInfo==null)
			throw new IllegalStateException(
				"Unable to decrypt the file contents");
		accept.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// signingInfo is the object load() returned. save() writes the form into its
				// fields before the file write, so after a failed write it is already changed
				// while the dialog stays open.
				if(save(curFile, signingInfo))
					dialog.setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				dialog.setVisible(false);
			}
		});
		encrypt.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(final ItemEvent e)
			{
				fixVisibility(accept);
			}
		});

		// changedUpdate stays empty because it reports attribute changes, not text changes, and so
		// cannot change whether the passwords match.
		final DocumentListener pwdCheck=new DocumentListener()
		{
			@Override
			public void changedUpdate(final DocumentEvent e)
			{}

			@Override
			public void insertUpdate(final DocumentEvent e)
			{
				checkPasswords(accept);
			}

			@Override
			public void removeUpdate(final DocumentEvent e)
			{
				checkPasswords(accept);
			}
		};
		pwd1.getDocument().addDocumentListener(pwdCheck);
		pwd2.getDocument().addDocumentListener(pwdCheck);
		// These two calls run after the listeners are attached so Accept and the cipher rows
		// reflect what load() filled in.
		checkPasswords(accept);
		fixVisibility(accept);
	}

	/**
	 * Two empty fields compare equal, so Accept stays enabled when no encryption password is
	 * typed. For example, "abc" against "ab" disables Accept until the second field also reads
	 * "abc".
	 */
	private void checkPasswords(final JButton accept)
	{
		final char[] p1=pwd1.getPassword();
		final char[] p2=pwd2.getPassword();
		if(new String(p1).equals(new String(p2)))
			accept.setEnabled(true);
		else
			accept.setEnabled(false);
	}

	/**
	 * The checkbox listener also calls this. With encryption off, Accept is enabled even if the
	 * hidden password fields differ, because save() then ignores them.
	 */
	private void fixVisibility(final JButton accept)
	{
		final boolean isEncrypted=encrypt.isSelected();
		algorithmLabel.setVisible(isEncrypted);
		algorithm.setVisible(isEncrypted);
		pwd1Label.setVisible(isEncrypted);
		pwd1.setVisible(isEncrypted);
		pwd2Label.setVisible(isEncrypted);
		pwd2.setVisible(isEncrypted);
		emptyLine.setVisible(isEncrypted);
		if(isEncrypted)
			checkPasswords(accept);
		else
			accept.setEnabled(true);
		// The form has to lay out again after rows appear or disappear, or the hidden rows would
		// leave gaps until the next resize.
		validate();
		repaint();
	}

	/**
	 * Returns null without touching any widget when the file cannot be loaded. It hides the cipher
	 * rows unconditionally but leaves emptyLine alone; fixVisibility at the end of the constructor
	 * shows them again if encrypt ends up selected.
	 */
	private SigningProperties load(final File file)
	{
		final SigningProperties ksInfo=SigningProperties.load(file, gui);
		if(ksInfo==null)
			return null;
		// A record with a cipher counts as encrypted.
		final boolean showCryptoFields=!(ksInfo.getCipher()==null);
		encrypt.setSelected(showCryptoFields);
		algorithmLabel.setVisible(false);
		algorithm.setVisible(false);
		pwd1Label.setVisible(false);
		pwd1.setVisible(false);
		pwd2Label.setVisible(false);
		pwd2.setVisible(false);
		if(showCryptoFields)
		{
			algorithm.setSelectedItem(ksInfo.getCipher().getAlgorithm());
			// Both fields get the same stored password, so they start equal and Accept starts
			// enabled.
			pwd1.setText(ksInfo.getPassword());
			pwd2.setText(ksInfo.getPassword());
		}
		else
		{
			// With no cipher, the first entry, Blowfish/CFB/NoPadding, is preselected in case the
			// user switches encryption on.
			algorithm.setSelectedIndex(0);
			pwd1.setText("");
			pwd2.setText("");
		}
		keystoreFilename.setText(ksInfo.getKeystoreFilename());
		keystorePassword.setText(ksInfo.getKeystorePassword());
		keyAlias.setText(ksInfo.getKeyAlias());
		keyPassword.setText(ksInfo.getKeyPassword());
		return ksInfo;
	}

	/**
	 * The filename is trimmed and tilde-expanded, and the alias is trimmed. Passwords are kept
	 * exactly as typed. A file that cannot be written is reported, and false answered.
	 */
	private boolean save(final File file, final SigningProperties ksInfo)
	{
		ksInfo.setKeystoreFilename(Filename.resolveTilde(
			keystoreFilename.getText().trim()).toString());
		ksInfo.setKeystorePassword(new String(keystorePassword.getPassword()));
		ksInfo.setKeyAlias(keyAlias.getText().trim());
		ksInfo.setKeyPassword(new String(keyPassword.getPassword()));
		try
		{
			// Encryption needs both the checkbox and a non-empty password. With the box checked
			// but the password field empty, the record is still written with a null cipher and
			// password, the same as unchecked.
			if(encrypt.isSelected()&&pwd1.getPassword().length>0)
			{
				ksInfo.save(file,
					(String)algorithm.getSelectedItem(),
					new String(pwd1.getPassword()));
			}
			else
				// not selected for encryption
				ksInfo.save(file, null, null);
			return true;
		}
		catch(final IOException e)
		{
			// The stack trace goes to standard error and a dialog tells the user. Returning false
			// keeps the editor dialog open so the input can be corrected.
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Cannot save " + file + ":\n" + e.getMessage(),
				"Save Failed", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * The combo offers these choices in this order; load() relies on index 0 as the default.
	 */
	private static final String[] cipherChoices=new String[]
	{
		"Blowfish/CFB/NoPadding",
		"AES/CFB/NoPadding"
	};
	private final JCheckBox encrypt;
	private final JComboBox<String> algorithm;
	private final JPasswordField pwd1, pwd2;
	private final JLabel algorithmLabel;
	private final JLabel pwd1Label, pwd2Label;
	private final JLabel emptyLine;
	private final GUI gui;
	private final JTextField keystoreFilename;
	private final JTextField keyAlias;
	private final JPasswordField keystorePassword;
	private final JPasswordField keyPassword;
	private static final long serialVersionUID=862696531982900654L;
}
