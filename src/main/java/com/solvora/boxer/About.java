/*
 * Builds a panel that shows a fixed HTML text beside an icon. The constructor puts the icon column
 * on the west and a scrolled, read-only editor pane in the centre, and sets the text last. A
 * listener on the pane turns a link red when the pointer enters it and blue when it leaves. Both
 * colour changes reuse one style object and write into the pane's own document. An activated link
 * is handed to the desktop browser on a background worker.
 */
package com.solvora.boxer;

import com.solvora.Boxer;
import com.solvora.swing.Images;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTMLDocument;

/**
 * Shows the description and copyright of Boxer together with a summary of the
 * GNU General Public License v3 that it is distributed under.
 */
public class About extends JPanel {

    private static final long serialVersionUID = 7294034656545407785L;

    /**
     * The HTML text shown in the panel.
     */
    private static final String about = "<!doctype html><html><head><style>body{font-size:100%;}</style></head><body>"
            + "<b>Boxer</b> " + Boxer.VERSION + " (" + Boxer.VERDATE + ")<br>\n"
            + "Copyright \u00A9 2013 Jane Doe<br>\n"
            + "All rights reserved<br>"
            + "<p>Uses Eclipse .classpath information to assist in packaging Java software for distribution. "
            + "For more information, updates, and documentation, please visit <a href=\"http://boxer.example/boxer.html\">http://boxer.example/boxer.html</a></p>"
            + "<p>My thanks also go to John Roe for his awesome Silk icon set: <a href=\"http://www.famfamfam.com/lab/icons/silk/\">http://www.famfamfam.com/lab/icons/silk/</a></p>"
            + "<p><b>License</b> (GNU General Public License v3)</p>"
            + "<p>This program is free software: you can redistribute it and/or modify it under the terms of the GNU General Public License as published by the Free Software Foundation, either version 3 of the License, or (at your option) any later version.</p>"
            + "<p>This program is distributed in the hope that it will be useful, but WITHOUT ANY WARRANTY; without even the implied warranty of MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE. See the GNU General Public License for more details.</p>"
            + "<p>A copy of the GNU General Public License should be included with this program (inside the JAR and/or as a separate file). If not, see <a href=\"http://www.gnu.org/licenses/\">http://www.gnu.org/licenses/</a></p>"
            + "</body></html>";

    /**
     * The given font is applied to the editor pane only, so the icon label keeps its default look.
     */
    About(Font font) {
        super(new BorderLayout());
        // A 12-pixel empty margin surrounds the whole panel, and the icon column adds 12 more
        // pixels on its right to separate the icon from the text.
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JPanel iconPane = new JPanel(new BorderLayout());
        // Placing the label at North of a BorderLayout keeps the icon at its natural size at the
        // top instead of stretching it to the panel's height.
        iconPane.add("North", new JLabel(Images.getIcon("/img/about-icon.png")));
        iconPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 12));

        final JEditorPane output = new JEditorPane();
        output.setFont(font);
        // Setting the HTML content type installs an HTML editor kit and document, so the cast to
        // HTMLDocument below works and the later setText is parsed as markup rather than shown as
        // plain text.
        output.setContentType("text/html");
        output.setEditable(false);
        output.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        final HTMLDocument doc = (HTMLDocument) output.getDocument();
        final StyleContext ss = doc.getStyleSheet();
        // This single style is shared by both hover branches: each branch overwrites its
        // Foreground attribute just before applying it, so the last colour set is the one used.
        final Style highlight = ss.addStyle("HighlightLink", null);
        output.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                    final Element anchor = e.getSourceElement();
                    // The anchor element's end offset is exclusive, so end - start is the link's
                    // length; an anchor spanning offsets 120 to 150 recolours 30 characters.
                    int start = anchor.getStartOffset();
                    int end = anchor.getEndOffset();
                    highlight.addAttribute(StyleConstants.Foreground, Color.RED);
                    // Passing false merges the colour into the existing attributes instead of
                    // replacing them, so the link keeps its other attributes, such as its target.
                    doc.setCharacterAttributes(start, end - start, highlight, false);
                } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                    final Element anchor = e.getSourceElement();
                    int start = anchor.getStartOffset();
                    int end = anchor.getEndOffset();
                    // Leaving the link restores blue through the same shared style and the same
                    // offset range.
                    highlight.addAttribute(StyleConstants.Foreground, Color.BLUE);
                    doc.setCharacterAttributes(start, end - start, highlight, false);
                }
                else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    final Desktop desktop = Desktop.getDesktop();
                    // Opening the browser runs on a SwingWorker, so the event dispatch thread is
                    // not held up while the browser starts.
                    new SwingWorker<Void, Void>() {
                        public Void doInBackground() {
                            try {
                                // The event is captured from the enclosing listener. A URL that
                                // cannot be turned into a URI, or a failed launch, is printed to
                                // standard error and the worker returns null.
                                desktop.browse(e.getURL().toURI());
                            } catch (URISyntaxException x) {
                                x.printStackTrace(System.err);
                            } catch (IOException x) {
                                x.printStackTrace(System.err);
                            }
                            return null;
                        }
                    }.execute();
                }
            }
        });

        // The scroll pane lets the long license text scroll inside the fixed 640 by 480 dialog
        // that GUI.about creates.
        JScrollPane sOutput = new JScrollPane(output);

        add("West", iconPane);
        add("Center", sOutput);

        // The text is set after the listener and layout are in place. It is the static string
        // built once at class load, so it includes the version values read at that moment.
        output.setText(about);
    }
}
