/*
 * Builds and runs the main window: a workspace selector, a project selector and a row of About,
 * Configure, Package and Exit buttons. run starts a background check for the jarsigner tool, picks
 * a look and feel, wires each button and restores the saved window bounds. The About dialog,
 * configuration editor and packager are each created on first use and then reused. One static
 * Settings instance is shared through settings(), and shutdown saves the window bounds and
 * workspace before exiting. The jarsigner result is guarded by a lock, so a reader that asks while
 * the check holds the lock waits for its result.
 */
package com.solvora.boxer;

import com.solvora.Runner;
import com.solvora.Settings;
import com.solvora.boxer.config.ProjectConfiguration;
import com.solvora.boxer.packaging.ProjectPackager;
import com.solvora.swing.Images;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class GUI implements Runnable {

    /**
     * Stays null unless the background check finds all three expected options in the tool's
     * output.
     */
    private String jarSignerBinary;
    private ProjectConfiguration projectConfiguration;
    private ProjectPackager projectPackager;
    private JFrame frame;
    private JDialog aboutDialog;
    private WorkspaceSelector workspaceSelector;

    public void run() {
        // The check starts first so it can run on its own thread while the window is being built.
        verifyJarSignerBinaryIsAvailable();

        try {
            // Windows and Mac OS X get the system look and feel, and everything else gets Nimbus.
            // If the change throws, the current look and feel stays in place.
            final String osName = System.getProperties().getProperty("os.name").toUpperCase();
            if (osName.indexOf("WINDOWS") > -1 || osName.indexOf("MAC OS X") > -1) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else {
                UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            }
        } catch (Exception x) {
            // Ignore errors.
        }

        final JButton about = new JButton("About", Images.getIcon("/img/information.png"));
        final JButton configure = new JButton("Configure", Images.getIcon("/img/wrench.png"));
        final JButton buildJar = new JButton("Package", Images.getIcon("/img/package.png"));
        final JButton exit = new JButton("Exit", Images.getIcon("/img/cross.png"));

        about.setToolTipText("Copyright, description, and license information");
        configure.setToolTipText("Configure how the selected project is to be packaged");
        buildJar.setToolTipText("Package the selected project according to the configuration");
        exit.setToolTipText("Exit Boxer");

        final ProjectSelector projectSelector = new ProjectSelector(this, configure, buildJar);
        // The workspace selector takes the project selector, so the project selector has to be
        // created first.
        workspaceSelector = new WorkspaceSelector(this, projectSelector);

        // One row with as many columns as buttons, a 4-pixel gap, and equal widths for all
        // buttons.
        JPanel cmdGrid = new JPanel(new GridLayout(1, 0, 4, 0));
        cmdGrid.add(about);
        cmdGrid.add(configure);
        cmdGrid.add(buildJar);
        cmdGrid.add(exit);

        // Wrapping the grid in a right-aligned FlowLayout keeps the buttons at their preferred
        // size on the right instead of stretching across the window.
        JPanel cmdRight = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        cmdRight.add(cmdGrid);

        JPanel main = new JPanel(new BorderLayout());
        main.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
        main.add("North", workspaceSelector);
        main.add("Center", projectSelector);
        main.add("South", cmdRight);

        about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                about();
            }
        });

        configure.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Nothing happens when no project is selected.
                Project p = projectSelector.getSelectedProject();
                if (p != null) {
                    configure(p);
                }
            }
        });

        buildJar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Project p = projectSelector.getSelectedProject();
                if (p != null) {
                    try {
                        packageProject(p);
                    } catch (IOException x) {
                        // A packaging IOException is printed to standard error and the window
                        // stays open.
                        x.printStackTrace(System.err);
                    }
                }
            }
        });

        exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                shutdown();
            }
        });

        frame = new JFrame("Boxer");
        // Closing the window does nothing by itself, so the close event goes through shutdown and
        // the settings are saved, as with the Exit button.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                shutdown();
            }
        });
        frame.setContentPane(main);
        frame.pack();
        Rectangle bounds = frame.getBounds();
        // The packed size is raised to at least 540 by 400, so a packed 480 by 350 window becomes
        // 540 by 400, and a larger size is kept.
        bounds.width = Math.max(bounds.width, 540);
        bounds.height = Math.max(bounds.height, 400);
        frame.setBounds(bounds);
        // Reads the bounds saved under the key that shutdown writes, passing the computed bounds
        // as the second argument.
        frame.setBounds(config.get("main-window-xywh", frame.getBounds()));
        frame.setVisible(true);
    }

    public JFrame frame() {
        return frame;
    }

    public static Settings settings() {
        // Created on the first call and returned from then on.
        if (config == null) {
            config = Settings.getInstance(GUI.class);
        }
        return config;
    }

    public String isJarSignerAvailable() {
        // Returns "jarsigner" when the check succeeded and null otherwise; a caller blocks while
        // the check thread holds the lock.
        synchronized (jarSignerLock) {
            return this.jarSignerBinary;
        }
    }

    void about() {
        if (aboutDialog == null) {
            // The dialog is modal and kept after its first use, so setVisible blocks until it is
            // closed and the same panel reappears next time.
            aboutDialog = new JDialog(frame, true);
            aboutDialog.add(new About(plainLabelFont));
            aboutDialog.setTitle("About Boxer");
            Rectangle bounds = aboutDialog.getBounds();
            // The size is fixed at 640 by 480 and the dialog is centred over the main frame.
            bounds.width = 640;
            bounds.height = 480;
            aboutDialog.setBounds(bounds);
            aboutDialog.setLocationRelativeTo(frame);
        }
        aboutDialog.setVisible(true);
    }

    void configure(Project project) {
        if (projectConfiguration == null) {
            // One configuration editor serves every project; edit is given the project each time.
            projectConfiguration = new ProjectConfiguration(this);
        }
        projectConfiguration.edit(frame, project);
    }

    void packageProject(Project project) throws IOException {
        if (projectPackager == null) {
            projectPackager = new ProjectPackager(this);
        }
        // The packager gets the shared settings along with the frame and project.
        projectPackager.build(frame, config, project);
    }

    public static JLabel mkLabel(String text) {
        return mkLabel(text, false);
    }

    public static JLabel mkLabel(String text, boolean bold) {
        JLabel label = new JLabel(text);
        label.setFont(bold ? strongLabelFont : plainLabelFont);
        return label;
    }
    
    private void shutdown() {
        // The bounds are saved before the process ends, so the next run's call in run restores
        // them; System.exit also ends the background check if it is still running.
        config.put("main-window-xywh", frame.getBounds());
        workspaceSelector.save();
        System.exit(0);
    }

    private void verifyJarSignerBinaryIsAvailable() {
        new Thread() {
            public void run() {
                synchronized (jarSignerLock) {
                    // The tool's output is collected in memory. It counts as available only when
                    // that output mentions -keystore, -storepass and -keypass.
                    OutputStream stdout = new ByteArrayOutputStream();
                    try {
                        Runner.execute(null, stdout, null, "jarsigner");
                        String out = stdout.toString();
                        if (out.indexOf("-keystore") > -1 && out.indexOf("-storepass") > -1
                                && out.indexOf("-keypass") > -1) {
                            jarSignerBinary = "jarsigner";
                        }
                    } catch (IOException x) {
                        // On an IOException the field stays null.
                        x.printStackTrace(System.err);
                    }
                }
            }
        }.start();
    }

    /**
     * Each window has its own lock, but the settings and fonts below are static and shared by all
     * callers.
     */
    private final Object jarSignerLock = new Object();
    private static Settings config;
    private static final Font plainLabelFont = new Font("Dialog", Font.PLAIN, 12);
    private static final Font strongLabelFont = new Font("Dialog", Font.BOLD, 12);
}
