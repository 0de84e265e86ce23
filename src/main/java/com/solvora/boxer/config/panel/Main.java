/*
 * Builds and drives the main packaging settings panel of a project's configuration: output
 * directory and JAR base name, main class, JAR signing with an optional timestamp authority,
 * digest files, a distribution archive, splash image, descriptions and a ${VERSION} extraction
 * rule. The constructor lays out the widgets and wires listeners that show or hide option groups,
 * enable dependent controls and refresh a version preview. setProject stores the project, scans
 * its "output" classpath directories for classes with a public static void main(String[]) to fill
 * the main-class choices, and loads every widget from the project's Config. save writes the same
 * keys back. setProject must run before save and before the source-file picker is used, since both
 * read the stored project.
 */
package com.solvora.boxer.config.panel;

import com.solvora.Config;
import com.solvora.Filename;
import com.solvora.Settings;
import com.solvora.boxer.ClasspathEntry;
import com.solvora.boxer.GUI;
import com.solvora.boxer.Project;
import com.solvora.boxer.SigningPropertiesEditor;
import com.solvora.boxer.config.Panel;
import com.solvora.boxer.config.ProjectConfiguration;
import com.solvora.boxer.packaging.Builder;
import com.solvora.mime.Base64;
import com.solvora.swing.Form;
import com.solvora.swing.Images;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Main extends Panel
{

    /**
     * Returned by getTitle, so this string is also the panel's visible title.
     */
    public static final String  SORT_ID = "Main";

	/**
	 * Set only by setProject; null until then, and the source-file picker, the version preview
	 * listener and save all dereference it.
	 */
	private Project				project;

	private final JTextField	outputPath;

	private final JTextField	outputBasename;

	/**
	 * Editable combo: the list holds the discovered entry points, but any typed class name is what
	 * save stores, because getSelectedItem returns the edited text.
	 */
	private final JComboBox<String> mainClass;

	private final JCheckBox		signJAR;

	private final JTextField	signPropertiesFile;

	/**
	 * Enables or disables the timeStampAuthority field through its item listener; the URL text is
	 * kept and saved even while disabled.
	 */
	private final JCheckBox		useTSA;

	private final JTextField	timeStampAuthority;

	private final JCheckBox		digestSHA256;

	private final JCheckBox		digestSHA1;

	private final JCheckBox		digestMD5;

	private final JCheckBox		createDistributionFile;

	private final JTextField	distributionFile;
	
	private final JTextField	distributionSubdir;
	
	private final JTextField	splashScreenImage;

	private final JTextField	descriptionShort;
	
	private final JTextArea		descriptionLong;
	
	/**
	 * The three extract fields form one rule (source file, regex, combine template) that is saved
	 * as a single comma-joined list under "extract-version".
	 */
	private final JTextField 	extractFilename;
	
	private final JTextField 	extractRegex;
	
	/**
	 * Shows the result of Builder.resolveVersion for the current three extract fields, refreshed
	 * on each edit of any of them.
	 */
	private final JLabel     	extractFeedback;
	
	private final JTextField 	extractCombine;
	
	private final ProjectConfiguration projectConfiguration;

	public Main(final ProjectConfiguration projectConfiguration)
	{
        this.projectConfiguration = projectConfiguration;

        // The constructor only builds and wires widgets; their values stay empty until setProject
        // loads them from the project's Config.
        outputPath = new JTextField(8);
        outputPath.setToolTipText("<html>The output working directory where the JAR<br>"
                + "and distribution files are assembled.<br>"
                + "It will be created if it does not exist.");

        outputBasename = new JTextField(8);
        outputBasename.setToolTipText("<html>The basename of the JAR and distribution file names<br>"
                + "to be written. It defaults to the project name. A file<br>"
                + "name extension will be added, so don't add one.");

        JButton pickPath = new JButton("Pick\u2026", Images.getIcon("/img/folder.png"));
        // The chooser is created lazily on the first click and kept in the listener, so later
        // clicks reuse the same instance and its last directory.
        pickPath.addActionListener(new ActionListener()
        {
            private JFileChooser fileChooser;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                boolean isFresh;
                if( fileChooser == null ) {
                    fileChooser = new JFileChooser();
                    fileChooser.setDialogTitle("Project Packaging Output Path");
                    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    isFresh = true;
                }
                else isFresh = false;

                final Settings settings = projectConfiguration.settings();
                final GUI gui = projectConfiguration.gui();
                // Saved bounds are applied only to a fresh chooser; later opens keep the bounds
                // the reused chooser already has.
                if( isFresh ) {
                    fileChooser.setBounds(settings.get("filechooser-window-xywh", fileChooser.getBounds()));
                }

                int decision = fileChooser.showOpenDialog(gui.frame());
                if( decision == JFileChooser.APPROVE_OPTION ) {
                    File f = fileChooser.getSelectedFile();
                    outputPath.setText(f.toString());
                }
                // Bounds are stored after every dialog, whether it was approved or cancelled, so
                // the next session reopens the chooser where the user left it.
                settings.put("filechooser-window-xywh", fileChooser.getBounds());
            }
        });
        pickPath.setToolTipText("Pick the output working directory");

        JPanel outputPickPane = new JPanel(new BorderLayout());
        outputPickPane.add("Center", outputPath);
        outputPickPane.add("East", pickPath);

        // Starts hidden inside signingOptionsPane and is shown only while signJAR is checked.
        final Form signingOptions = new Form(new Insets(0, 4, 4, 0));
        signingOptions.setBorder(BorderFactory.createEmptyBorder(4, 18, 0, 0));

        JPanel signPropertiesCommand = new JPanel(new GridLayout(1, 0, 2, 2));
        final JButton signPropertiesEdit = new JButton("Edit\u2026", Images.getIcon("/img/pencil.png"));
        // Disabled until the properties-file field holds text; the document listener below keeps
        // the two in step.
        signPropertiesEdit.setEnabled(false);
        signPropertiesEdit.setToolTipText("Edit the properties used for signing the JAR.");
        final JButton signPropertiesPick = new JButton("Pick\u2026", Images.getIcon("/img/folder.png"));
        signPropertiesPick.setToolTipText("Pick the file containing properties for signing the JAR.");
        signPropertiesCommand.add(signPropertiesEdit);
        signPropertiesCommand.add(signPropertiesPick);

        JPanel signPropertiesPane = new JPanel(new BorderLayout());
        signPropertiesPane.add("Center", signPropertiesFile = new JTextField(8));

        // Keeps Edit usable only while a path is present: any insertion enables it, and a removal
        // disables it only once the field is empty. setText in setProject fires these too, so a
        // loaded path enables Edit.
        signPropertiesFile.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent event)
            {
            }

            @Override
            public void insertUpdate(DocumentEvent event)
            {
                signPropertiesEdit.setEnabled(true);
            }

            @Override
            public void removeUpdate(DocumentEvent event)
            {
                if( signPropertiesFile.getText().length() == 0 ) {
                    signPropertiesEdit.setEnabled(false);
                }
            }
        });

        signPropertiesFile.setToolTipText("<html>The file containing properties for signing the JAR.<br>"
                + "The file <em>should not be part of the project</em>, as it<br>"
                + "contains passwords for the Keystore needed to sign<br>"
                + "the JAR. Each member of a team should have a distinct<br>"
                + "key, as should the distributor of the final package.");
        signPropertiesPane.add("East", signPropertiesCommand);

        GUI gui = projectConfiguration.gui();
        // The warning row is added before the Secrets and timestamp rows, so it appears at the top
        // of the signing options.
        if( gui.isJarSignerAvailable() == null ) {
            JLabel warning = GUI.mkLabel("WARNING: JarSigner seems unavailable", true);
            warning.setForeground(Color.red);
            warning.setToolTipText("<html>The 'jarsigner' command was not found on the<br>"
                    + "executable path. Without it, the JAR cannot<br>"
                    + "be digitally signed. You may need to adjust<br>"
                    + "your 'PATH' environment variable, or download<br>"
                    + "and install the JDK (the JRE is not enough).");
            signingOptions.addRow(null, warning);
        }

        // Starts checked so the URL field starts enabled; setProject then sets the loaded state,
        // and a change fires the listener to match the field.
        useTSA = new JCheckBox("", true);
        useTSA.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // Reads timeStampAuthority only when the box toggles, which is after the field is
                // assigned a few lines below.
                timeStampAuthority.setEnabled(useTSA.isSelected());
            }
        });
        timeStampAuthority = new JTextField(16);
        timeStampAuthority.setToolTipText("<html>Applying a timestamp when you sign a JAR allows<br>"
                + "you to prove that you signed the JAR while your<br>"
                + "code signing certificate was still valid. Your JAR<br>"
                + "can be validated after the certificate has expired,<br>"
                + "which prolongs the life of your software. Search<br>"
                + "'<i>timestamp server URL</i>' for a TSA Server that you<br>"
                + "can use (enter its URL here). Leave blank to skip.");

        JPanel tsaLabelPane = new JPanel(new BorderLayout());
        JLabel tsaLabel = GUI.mkLabel("Time Stamp Authority URL:");
        tsaLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        tsaLabelPane.add("West", useTSA);
        tsaLabelPane.add("Center", tsaLabel);

        signingOptions.addRow(GUI.mkLabel("Secrets:"), signPropertiesPane);
        signingOptions.addRow(tsaLabelPane, timeStampAuthority);

        signPropertiesEdit.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try {
                    // Modal dialog: setVisible blocks until the editor closes, so dispose runs
                    // only after editing has ended.
                    JDialog dialog = new JDialog(gui.frame(), true);
                    // Expands a leading tilde in the typed path before handing the file to the
                    // editor.
                    File curFile = Filename.resolveTilde(signPropertiesFile.getText());
                    SigningPropertiesEditor editor = new SigningPropertiesEditor(gui, curFile, dialog);
                    dialog.setTitle("Editing " + curFile);
                    dialog.add(new JScrollPane(editor));
                    dialog.pack();
                    dialog.setLocationRelativeTo(signPropertiesFile);
                    dialog.setVisible(true);
                    dialog.dispose();
                }
                catch( IllegalStateException x ) {
                }
            }
        });

        signPropertiesPick.addActionListener(new ActionListener()
        {
            private JFileChooser fileChooser;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                boolean isFresh;
                if( fileChooser == null ) {
                    fileChooser = new JFileChooser();
                    fileChooser.setDialogTitle("Signing Properties File");
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    isFresh = true;
                }
                else isFresh = false;
                final Settings settings = projectConfiguration.settings();
                final GUI gui = projectConfiguration.gui();
                if( isFresh ) {
                    // Uses its own settings key, separate from the output-path chooser, so each
                    // chooser remembers its own bounds.
                    fileChooser.setBounds(settings.get("signing-filechooser-window-xywh", fileChooser.getBounds()));
                }

                // Preselects the file currently typed in the field, so the dialog opens on it.
                File curFile = Filename.resolveTilde(signPropertiesFile.getText());
                fileChooser.setSelectedFile(curFile);

                int decision = fileChooser.showOpenDialog(gui.frame());
                if( decision == JFileChooser.APPROVE_OPTION ) {
                    File f = fileChooser.getSelectedFile();
                    signPropertiesFile.setText(f.toString());
                }
                settings.put("signing-filechooser-window-xywh", fileChooser.getBounds());
            }
        });

        final JPanel signingOptionsPane = new JPanel(new BorderLayout());
        signingOptionsPane.add("North", signingOptions);

        JPanel signingPane = new JPanel(new BorderLayout());
        signJAR = new JCheckBox("Sign project archive");
        signJAR.setToolTipText("<html>Digitally signing a JAR provides assurances to the<br>"
                + "file's recipient that the JAR came from you and not<br>"
                + "someone else. A self-signed certificate, while good<br>"
                + "enough for testing, is not enough, as anyone can<br>"
                + "create their own certificate and claim to be you.<br>"
                + "The use use of a certificate authority to certify<br>"
                + "your key's authenticity is therefore important.");
        signingPane.add("North", signJAR);
        signingPane.add("Center", signingOptionsPane);
        // Hidden until signJAR is checked; the listener below and setProject's setSelected keep
        // visibility in step with the box.
        signingOptionsPane.setVisible(false);
        signJAR.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                signingOptionsPane.setVisible(signJAR.isSelected());
                // revalidate relays out the panel after the hidden pane's size enters or leaves
                // the layout.
                revalidate();
            }
        });

        JPanel digestPane = new JPanel(new GridLayout(0, 1));

        // One check box per digest, each saved under its own config key; they are independent, so
        // any combination may be selected.
        digestPane.add(digestSHA256 = new JCheckBox("SHA-256"));
        digestPane.add(digestSHA1 = new JCheckBox("SHA-1"));
        digestPane.add(digestMD5 = new JCheckBox("MD5"));

        digestSHA256.setToolTipText("<html>Create an .sha256 file with the digest of the JAR.<br>"
                + "Use a command such as 'sha256sum -c <i>&lt;file&gt;</i>.sha256'<br>"
                + "to verify the checksum.");
        digestSHA1.setToolTipText("<html>Create an .sha1 file with the digest of the JAR.<br>"
                + "Use a command such as 'sha1sum -c <i>&lt;file&gt;</i>.sha1'<br>"
                + "to verify the checksum.");
        digestMD5.setToolTipText("<html>Create an .md5 file with the digest of the JAR.<br>"
                + "Use a command such as 'md5sum -c <i>&lt;file&gt;</i>.md5'<br>"
                + "to verify the checksum.");

        final Form distroOptions = new Form(new Insets(0, 4, 4, 0));
        distroOptions.setBorder(BorderFactory.createEmptyBorder(4, 18, 0, 0));

        JPanel distroPickPane = new JPanel(new BorderLayout());
        distroPickPane.add("Center", distributionFile = new JTextField(8));

        final JButton distroPick;
        distroPickPane.add("East", distroPick = new JButton("Pick\u2026", Images.getIcon("/img/folder.png")));
        distroOptions.addRow(GUI.mkLabel("Archive file:"), distroPickPane);
        // Unlike the other pickers, this chooser keeps no saved bounds and is parented to this
        // panel rather than the main frame.
        distroPick.addActionListener(new ActionListener()
        {
            private JFileChooser fileChooser;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                if( fileChooser == null ) {
                    fileChooser = new JFileChooser();
                    fileChooser.setDialogTitle("Select Distribution Archive File");
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                }

                // Preselects the currently typed archive path, with a leading tilde expanded.
                fileChooser.setSelectedFile(Filename.resolveTilde(distributionFile.getText()));

                int decision = fileChooser.showOpenDialog(Main.this);
                if( decision == JFileChooser.APPROVE_OPTION ) {
                    File f = fileChooser.getSelectedFile();
                    distributionFile.setText(f.toString());
                }
            }
        });
        distributionFile.setToolTipText( "<html>The filename of the distribution archive. You <em>must<br>"
                                       +"use</em> one of the following filename extensions:<br>"
                                       +"<tt>.zip .tar .tar.gz .tgz</tt><br>"
                                       +"You may also use ${VERSION} in the filename if you<br>"
                                       +"defined extraction informaton for the tag (below)");
        distroOptions.addRow(GUI.mkLabel("Subdirectory:"), (distributionSubdir = new JTextField(8)));
        distributionSubdir.setToolTipText(  "<html>The subdirectory within the distribution archive.<br>"
                                          +"If you specify none, the project name will be used,<br>"
                                          +"to ensure that no files in the recipient's current<br>"
                                          +"directory are overwritten.");
        final JPanel distroOptionsPane = new JPanel(new BorderLayout());
        distroOptionsPane.add("North", distroOptions);
        JPanel distroPane = new JPanel(new BorderLayout());
        createDistributionFile = new JCheckBox("Create distribution package");
        createDistributionFile.setToolTipText("Package everything into a single archive file for distribution.");
        distroPane.add("North", createDistributionFile);
        distroPane.add("Center", distroOptionsPane);
        // Hidden until createDistributionFile is checked, mirroring the signing pane's show/hide
        // pattern.
        distroOptionsPane.setVisible(false);
        createDistributionFile.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                distroOptionsPane.setVisible(createDistributionFile.isSelected());
                revalidate();
            }
        });

        this.descriptionShort = new JTextField(16);
        descriptionShort.setToolTipText("A short description of the purpose of this package.");
        this.descriptionLong = new JTextArea(4, 16);
        descriptionLong.setToolTipText(  "<html>A detailed description of what this package contains,<br>"
                                       +"the intended audience, what you (or others) should<br>"
                                       +"be aware of, and might need to do as a followup.");
        final JPanel descriptionPane = new JPanel(new BorderLayout());
        descriptionPane.add("Center", new JScrollPane(descriptionLong));
        descriptionPane.setMinimumSize(new Dimension(128, 80));
        // Gives the multi-line description the same font as the single-line heading field.
        descriptionLong.setFont(descriptionShort.getFont());

        // Rows are added in order, so the order of the addRow calls below is the top-to-bottom
        // order of the panel.
        Form f = this.form();
        this.mainClass = new JComboBox<String>();
        this.mainClass.setEditable(true);
        
        f.addRow(GUI.mkLabel("Package build directory:"), outputPickPane);
        f.addRow(GUI.mkLabel("Output file base name:"), outputBasename);

        f.addRow(GUI.mkLabel("Main Class:"), mainClass);
        mainClass.setToolTipText(   "<html>The main class, where execution begins. The available<br>"
                                  + "choices include all classes with a method signature<br>"
                                  + "<br>&nbsp;&nbsp;&nbsp;&nbsp;<code>public static void main( String[] )</code><br><br>"
                                  + "You may enter a different classname; the value in this<br>"
                                  + "field becomes the JAR manifest's 'Main-Class' parameter.");
        
        f.addRow(GUI.mkLabel("Digital signature:"), true, signingPane);
        JPanel digestsLabel = new JPanel(new BorderLayout());
        digestsLabel.add("North", GUI.mkLabel("Create digest signatures:"));
        digestsLabel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        f.addRow(digestsLabel, true, digestPane);

        f.addRow(GUI.mkLabel("Distribution archive:"), true, distroPane);

        f.addRow(GUI.mkLabel("Splash screen image:"), (splashScreenImage = new JTextField(8)));
        splashScreenImage.setToolTipText("<html>The Java SplashScreen image name in the JAR.<br>"
                + "This must include the path beginning with a '/'<br>"
                + "character and specify a file packaged in the<br>"
                + "JAR, either as an included Library, or explicitly<br>"
                + "added/included.");
        f.addRow(GUI.mkLabel("Heading:"), descriptionShort);
        JPanel descrLabel = new JPanel(new BorderLayout());
        descrLabel.add("North", GUI.mkLabel("Description:"));
        descrLabel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
		f.addRow(descrLabel, true, descriptionPane);
		
        final JButton extractFilePick = new JButton("Pick\u2026", Images.getIcon("/img/folder.png"));
    	
        JPanel versionFilePane = new JPanel(new BorderLayout());
        versionFilePane.add("West",   GUI.mkLabel("From source file: "));
        versionFilePane.add("Center", (extractFilename = new JTextField()) );
        versionFilePane.add("East",   extractFilePick);

        JPanel versionRegexPane = new JPanel(new BorderLayout());
        versionRegexPane.add("West",   GUI.mkLabel("Extract by regex: "));
        versionRegexPane.add("Center", (extractRegex = new JTextField()) );

        JPanel versionCombinePane = new JPanel(new BorderLayout());
        versionCombinePane.add("West",   GUI.mkLabel("Assemble ${VERSION} from regex groups: "));
        versionCombinePane.add("Center", (extractCombine = new JTextField()) );
        JPanel extractFeedbackPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        extractFeedbackPanel.add(new JLabel(" \u21d2 "));
        extractFeedbackPanel.add(extractFeedback = new JLabel());
        extractFeedback.setFont(extractFeedback.getFont().deriveFont(Font.BOLD));
        extractFeedback.setToolTipText("This is what the ${VERSION} looks like!");
        versionCombinePane.add("East",   extractFeedbackPanel);

        Form pVersion = new Form();
        // Stacks the three version rows, file, regex and combine, on rows 1 to 3 of one column.
        pVersion.add(1, 1, versionFilePane);
        pVersion.add(2, 1, versionRegexPane);
        pVersion.add(3, 1, versionCombinePane);
        
        JLabel pVersionLabel = GUI.mkLabel("Define ${VERSION} tag:");
        pVersionLabel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

        f.addRow(pVersionLabel, true, pVersion);
        pVersionLabel.setToolTipText("Optional: Use ${VERSION} in the Distribution Archive Filename");
        extractFilename.setToolTipText( "<html>Source filename from which to extract version<br>"
                                       +"information. Relative to project directory.");
        extractRegex.setToolTipText(    "<html>Regular expression (with 1+ groups)<br>"
                                       +"defining version information. Example:<br>"
                                       +"<tt>\\bVERSION\\s*=\\s*\"(.*?)\"</tt>");
        extractCombine.setToolTipText("Text combining references to groups as ${1}, ${2}, etc. to produce result");
		
        extractFilePick.addActionListener(new ActionListener()
        {
            private JFileChooser fileChooser;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                if( fileChooser == null ) {
                    fileChooser = new JFileChooser();
                    fileChooser.setDialogTitle("Select Source File");
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                }

                // Needs setProject to have run, since it opens in the project root directory.
                fileChooser.setCurrentDirectory(project.root());
                fileChooser.setSelectedFile(Filename.resolveTilde(extractFilename.getText()));

                int decision = fileChooser.showOpenDialog(Main.this);
                if( decision == JFileChooser.APPROVE_OPTION ) {
                    File f = fileChooser.getSelectedFile();

                    String fName = f.toString(), rName = project.root().toString();
                    
                    // Paths inside the project root are stored relative to it: with root
                    // /home/u/proj and chosen file /home/u/proj/src/V.java, the root length plus
                    // one for the separator is cut, giving "src/V.java". Files outside the root
                    // keep their absolute path.
                    String result = f.toPath().startsWith(project.root().toPath())
                                    ? fName.substring(rName.length()+1)
                                    : f.toString();
                    extractFilename.setText(result);
                }
            }
        });
		
        // One listener is shared by all three extract fields, so an edit to any of them recomputes
        // the preview from all three current values.
        DocumentListener versionExtractProcessor = new DocumentListener()
        {

            @Override
            public void changedUpdate(DocumentEvent event) {}

            @Override
            public void insertUpdate(DocumentEvent e) {
                modified();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                modified();
            }
            
            // Runs on every insertion or removal, including the ones setText causes in setProject,
            // so the preview is refreshed as the fields are loaded.
            private void modified()
            {
                final String result = Builder.resolveVersion( project.root(),
                                                              extractFilename.getText(),
                                                              extractRegex.getText(),
                                                              extractCombine.getText(),
                                                              "${VERSION}" );
                extractFeedback.setText(result);
            }
        };

        extractFilename.getDocument().addDocumentListener(versionExtractProcessor);
        extractRegex.getDocument().addDocumentListener(versionExtractProcessor);
        extractCombine.getDocument().addDocumentListener(versionExtractProcessor);
	}

	@Override
	public void setProject(Project project)
	{
		// Stored first, because the setText calls further down fire the version preview listener,
		// which needs project.root().
		this.project = project;
		Config config = project.config();
		List<Class<?>> javaClasses = new ArrayList<Class<?>>();

		// Only classpath entries of kind "output" are scanned; each entry's directory gets its own
		// class loader in collectJavaEntryPoints.
		for( ClasspathEntry cp : project.classpathEntries() ) {
			if( "output".equals(cp.kind()) ) {
				collectJavaEntryPoints(javaClasses, cp.path());
			}
		}
		
                // Set when any class cannot be inspected, so the explanatory note is printed once
                // after all errors rather than once per class.
                boolean explainUnmetDependency = false;
		final List<Class<?>> javaEntryPoints = new ArrayList<Class<?>>();
		for( Class<?> c : javaClasses ) {
			try {
				// getDeclaredMethod finds only a main declared by the class itself, with exactly
				// one String[] parameter; an inherited main does not make a class an entry point.
				Method m = c.getDeclaredMethod("main", String[].class);
				// Both bits must be set: the masked value equals PUBLIC|STATIC only when the
				// method is public and static, and the return type must be void.
				if( ((m.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC)) == (Modifier.PUBLIC | Modifier.STATIC))
				&&  (m.getReturnType().equals(Void.TYPE)) ) {
					javaEntryPoints.add(c);
				}
			}
			catch( NoSuchMethodException e ) {
			}
			catch( NoClassDefFoundError e ) {
                            System.err.println("ERROR: Cannot inspect "+ c +" ("+ e.toString() +")");
                            explainUnmetDependency = true;
			}
			catch( SecurityException e ) {
			}
		}
		
                if( explainUnmetDependency ) {
                    System.out.println(
                        "NOTE: The above error(s) about being unable to inspect classes result from the fact "+
                        "that we are currently checking only the main project's classes, and if these depend "+
                        "on another project's classes, the dependency is not resolved. This limitation is "+
                        "expected to be removed in the future. You can still type the name of the class if "+
                        "this is your program entry point.");
                }

		// Empties the combo before refilling, so calling setProject again does not append
		// duplicate choices.
		while( mainClass.getItemCount() > 0 ) {
			mainClass.removeItemAt(0);
		}
		for( Class<?> entryPoint : javaEntryPoints ) {
			mainClass.addItem(entryPoint.getName());
		}

		outputPath.setText(config.get("outpath", System.getProperty("user.home")));
		outputBasename.setText(config.get("output-file-basename", project.name()));
		// An explicit "main-class" setting wins; otherwise the first discovered entry point is
		// chosen, or "Main" when none was found, so the field is never left empty.
		mainClass.setSelectedItem(config.get("main-class",
						javaEntryPoints.size() > 0
							? javaEntryPoints.get(0).getName()
							: "Main"));
		// Setting these boxes fires their item listeners when the state changes, which shows or
		// hides the signing and distribution panes and enables the timestamp field to match.
		signJAR.setSelected(config.get("sign-jar", false));
		signPropertiesFile.setText(config.get("sign-properties-file", ""));
		useTSA.setSelected(config.get("time-stamp-authority-enabled", false));
		timeStampAuthority.setText(config.get("time-stamp-authority-url", ""));
		digestSHA256.setSelected(config.get("digest-sha-256", false));
		digestSHA1.setSelected(config.get("digest-sha1", false));
		digestMD5.setSelected(config.get("digest-md5", false));
		
		createDistributionFile.setSelected(config.get("create-distro-file", false));
		distributionFile.setText(config.get("distro-file", ""));
		// With no saved value the archive subdirectory defaults to the project name, and the base
		// name above does the same.
		distributionSubdir.setText(config.get("distro-subdir", project.name()));
		
		splashScreenImage.setText(config.get("splash-screen-image", ""));

		// Descriptions are stored through Base64.encode of their UTF-8 bytes in save, and read
		// back here with Base64.decode and UTF-8, so the two sides must keep the same charset.
		descriptionShort.setText(new String(Base64.decode(config.get("description-short", "").getBytes()), utf8));
		descriptionLong.setText(new String(Base64.decode(config.get("description-long", "").getBytes()), utf8));
		
                // The saved value is a comma-joined list of file, regex and combine template;
                // indexes 0 to 2 assume the three elements save writes.
                List<String> extractInfo = config.get("extract-version", null, ",");
                extractFilename.setText(extractInfo==null ? "" : extractInfo.get(0));
                extractRegex   .setText(extractInfo==null ? "" : extractInfo.get(1));
		extractCombine .setText(extractInfo==null ? "" : extractInfo.get(2));
		
                revalidate();
		// Repaints the whole frame so the shown and hidden panes and the refilled combo appear at
		// once.
		projectConfiguration.gui().frame().repaint();
	}

	@Override
	public void save()
	{
		// Writes the same keys setProject reads; most text values are trimmed, so surrounding
		// blanks are not stored.
		Config config = project.config();
		config.put("outpath", outputPath.getText().trim());
		config.put("output-file-basename", outputBasename.getText().trim());
		// For the editable combo this is the current typed or chosen text, which becomes the saved
		// main class.
		config.put("main-class", mainClass.getSelectedItem().toString().trim());
		config.put("sign-jar", signJAR.isSelected());
		config.put("sign-properties-file", signPropertiesFile.getText().trim());
		config.put("time-stamp-authority-enabled", useTSA.isSelected());
		config.put("time-stamp-authority-url", timeStampAuthority.getText().trim());
		config.put("digest-sha-256", digestSHA256.isSelected());
		config.put("digest-sha1", digestSHA1.isSelected());
		config.put("digest-md5", digestMD5.isSelected());
		
		config.put("create-distro-file", createDistributionFile.isSelected());
		config.put("distro-file", distributionFile.getText().trim());
		config.put("distro-subdir", distributionSubdir.getText().trim());
		
		config.put("splash-screen-image", splashScreenImage.getText().trim());

		// Encodes after trimming, using the UTF-8 bytes, so non-ASCII descriptions survive the
		// round trip through setProject.
		config.put("description-short", new String(Base64.encode(descriptionShort.getText().trim().getBytes(utf8))));
		config.put("description-long", new String(Base64.encode(descriptionLong.getText().trim().getBytes(utf8))));

		List<String> extractInfo = new ArrayList<String>();
		// The file name and regex are stored as typed, without trimming, since blanks in a regex
		// can matter; only the combine template is trimmed.
		extractInfo.add( extractFilename.getText() );
		extractInfo.add( extractRegex.getText() );
		extractInfo.add( extractCombine.getText().trim() );
		config.put("extract-version", extractInfo, ",");
        }

	@Override
	public Icon getIcon()
	{
		return Images.getIcon("/img/house.png");
	}

	@Override
	public String getTitle()
	{
		return SORT_ID;
	}

    /**
     * Builds one class loader rooted at the output directory and walks its files recursively;
     * every class that loads is added, and setProject filters for main methods later.
     */
    private void collectJavaEntryPoints(final List<Class<?>> javaEntryPoints, final File path)
    {
        try {
            // A directory's URI ends in "/", which makes URLClassLoader treat it as a directory of
            // class files rather than as a JAR, and escapes spaces and other special characters.
            final URL[] urls = new URL[] { path.toURI().toURL() };
            final ClassLoader cl = URLClassLoader.newInstance(urls);

            // Passes the root path as a string so the recursive walk can strip it from each file
            // path to get a class name.
            collectJavaEntryPoints(javaEntryPoints, path.toString(), path.listFiles(), cl);
        }
        catch( MalformedURLException x ) {
            x.printStackTrace();
        }
    }
	
	/**
	 * Adds every .class file below the root that the loader can load, turning its path into a
	 * binary class name; load failures are printed and the walk goes on.
	 */
	private void collectJavaEntryPoints(final List<Class<?>> javaEntryPoints,
	                                    final String rootName,
			                            final File[] files,
			                            final ClassLoader cl)
    {
        // listFiles() yields null for a missing or unreadable directory
        if( files == null ) {
            return;
        }
        for( final File f : files ) {
            if( f.isDirectory() ) {
                // Recurses into subdirectories with the same root and loader, so package
                // directories of any depth are covered.
                collectJavaEntryPoints(javaEntryPoints, rootName, f.listFiles(), cl);
            }
            else if( f.isFile() ){
                String name = f.toString();
                if( name.endsWith(".class") ) {
                	if( name.startsWith(rootName) ) {
                		// Makes the path relative to the root: with root /p/out and file
                		// /p/out/com/x/App.class this leaves "/com/x/App.class".
                		name = name.substring(rootName.length());
                	}
                	// Drops the separator left after the root, on either platform, giving
                	// "com/x/App.class".
                	if( name.startsWith("/") || name.startsWith("\\") ) {
                		name = name.substring(1);
                	}
                    // Removes ".class" and turns both separator kinds into dots: "com/x/App.class"
                    // becomes "com.x.App". Nested classes such as App$1.class become "com.x.App$1"
                    // and are loaded as well.
                    String className = name.substring(0, name.length()-".class".length());
                    className = className.replace('/', '.').replace('\\', '.');
    				try {
    					Class<?> c = cl.loadClass(className);
    					javaEntryPoints.add(c);
    				}
    			 	catch( ClassNotFoundException x) {
                                    System.err.println("ERROR: Cannot load project's class from "+ rootName +": "+ className);
    				}
                    catch( NoClassDefFoundError e ) {
                        System.err.println("ERROR: Cannot load project's class from "+ rootName +": "+ className);
                    }
    				catch( SecurityException e ) {
    				}
                }
            }
        }
    }
	
	/**
	 * Charset shared by the description encode in save and decode in setProject.
	 */
	private static final Charset utf8 = Charset.forName("UTF-8");
	private static final long serialVersionUID = 1735631424275632426L;

}
