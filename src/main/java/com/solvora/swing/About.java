/*
 * Builds a panel that shows a logo on the left and read-only HTML text on the right, with links
 * that change color on hover and open in the system browser when clicked. The constructor sets up
 * the editor pane and its hyperlink listener, lays out the two parts and sets the HTML last. Hover
 * coloring changes one shared style and reapplies it to the anchor's character range. A click
 * hands the URL to Desktop inside a SwingWorker so the browser launch does not run on the event
 * thread.
 */
package com.solvora.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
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

public class About extends JPanel {

	private static final long serialVersionUID = 7294034656545407785L;

	public About(String htmlText, Font font, Icon logo) {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

		JPanel iconPane = new JPanel(new BorderLayout());
		iconPane.add(BorderLayout.NORTH, new JLabel(logo));
		iconPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 12));

		// Create the text...
		final JEditorPane output = new JEditorPane();
		output.setFont(font);
		// The content type must be set before setText so the text is parsed as HTML and the
		// document below is an HTMLDocument, which the cast relies on.
		output.setContentType("text/html");
		output.setEditable(false);
		output.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		// Make the links work...
		final HTMLDocument doc = (HTMLDocument) output.getDocument();
		// The document's style sheet serves as the StyleContext that owns the link style reused by
		// every hover event.
		StyleContext ss = doc.getStyleSheet();
		final Style highlight = ss.addStyle("HighlightLink", null);
		output.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// ENTERED and EXITED both recolor the anchor's whole offset range; passing false
				// merges the color into the existing attributes instead of replacing them.
				if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
					Element anchor = e.getSourceElement();
					int start = anchor.getStartOffset();
					int end = anchor.getEndOffset();
					highlight.addAttribute(StyleConstants.Foreground, Color.RED);
					// The length is end minus start, so an anchor spanning offsets 10 to 18
					// recolors 8 characters.
					doc.setCharacterAttributes(start, end - start, highlight, false);
				} else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
					Element anchor = e.getSourceElement();
					int start = anchor.getStartOffset();
					int end = anchor.getEndOffset();
					highlight.addAttribute(StyleConstants.Foreground, Color.BLUE);
					doc.setCharacterAttributes(start, end - start, highlight, false);
				} else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					final Desktop desktop = Desktop.getDesktop();
					// Use a SwingWorker to keep the browser launch off the UI thread...
					new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() {
							try {
								// Any failure is printed to standard error and never propagated;
								// the catch-all branch also covers runtime errors such as a null
								// URL on the event.
								desktop.browse(e.getURL().toURI());
							} catch (URISyntaxException x) {
								x.printStackTrace(System.err);
							} catch (IOException x) {
								x.printStackTrace(System.err);
							} catch (Throwable x) {
								System.err.println("Malformed URI? " + e.getURL());
								x.printStackTrace();
							}
							return null;
						}
					}.execute();
				}
			}
		});

		JScrollPane sOutput = new JScrollPane(output);

		add(BorderLayout.WEST, iconPane);
		add(BorderLayout.CENTER, sOutput);

		// The HTML is set after the listener is attached, so the links in the text respond as soon
		// as the panel is shown.
		output.setText(htmlText);
	}

}
