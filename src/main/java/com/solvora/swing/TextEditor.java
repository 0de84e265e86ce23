/*
 * A styled Swing text pane that sets up named character styles, Ctrl key bindings for bold,
 * italic, underline, undo and redo, and accepts embedded link components. Every document edit goes
 * through one undo manager, which the undo and redo actions both read and refresh against each
 * other. Inserted links are held weakly and repaint the pane when they report a change.
 */
package com.solvora.swing;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/** A styled text pane with key bindings for bold, italic, underline, undo and
 * redo, which supports embedded {@link Link} instances.
 * 
 * @see Link
 */
public class TextEditor extends JTextPane implements ChangeListener
  {
    public TextEditor()
      {
        setEditable(true);
        setCaretPosition(0);
        // The actions must exist before initStyles registers the edit listener that refreshes
        // them, and before bindKeys puts them in the input map.
        undoAction = new UndoAction();
        redoAction = new RedoAction();
        initStyles();
        bindKeys();
      }

    /**
     * Inserts text at the caret and leaves the caret just after it.
     */
    public void insertText(String text)
      {
        // Deleting the selection first puts the caret at its start. For example, with 3..7
        // selected, inserting "abc" leaves the caret at 3 + 3 = 6.
        replaceSelection("");
        int caret = getCaretPosition();
        replaceSelection(text);
        setCaretPosition(caret + text.length());
      }

    public void insertLink(Link link)
      {
        // A weak reference keeps this set from holding a link alive once the pane no longer uses
        // it.
        links.add(new WeakReference<Link>(link));
        // Link changes reach stateChanged, which repaints the pane.
        link.addChangeListener(this);
        link.setFont(getFont());
        replaceSelection("");
        int caret = getCaretPosition();
        insertComponent(link);
        // An embedded component takes up one character position in the document, so the caret
        // moves past it by one.
        setCaretPosition(caret + 1);
        revalidate();
        repaint();
      }

    /**
     * Applies the spacing to every paragraph, because the range runs from 0 to Integer.MAX_VALUE.
     */
    public void setParagraphSpacing(int below)
      {
        SimpleAttributeSet sas = new SimpleAttributeSet();
        StyleConstants.setSpaceBelow(sas, below);
        // The final true replaces each paragraph's existing attributes, so only these two remain
        // at paragraph level.
        StyleConstants.setFontFamily(sas, "Serif");
        ((StyledDocument) getDocument()).setParagraphAttributes(0,
                Integer.MAX_VALUE, sas, true);
      }

    /**
     * This method initializes five logical styles for use in the document,
     * each derived from the default style:
     * <ul>
     * <li>plain - the default style for plain text</li>
     * <li>bold - a bold style</li>
     * <li>italic - an italicized style</li>
     * <li>underline - an underlined style</li>
     * <li>link - a blue, underlined style</li>
     * </ul>
     */
    private void initStyles()
      {
        StyledDocument doc = getStyledDocument();
        // The default style comes from the default style context, which is shared across the JVM.
        // The styles added below are derived from it and fall back to it for any attribute they do
        // not set.
        Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(
                StyleContext.DEFAULT_STYLE);
        StyleConstants.setFontFamily(defaultStyle, "Monospaced");
        StyleConstants.setFontSize(defaultStyle, 11);

        doc.addStyle("plain", defaultStyle);

        Style s = doc.addStyle("bold", defaultStyle);
        StyleConstants.setBold(s, true);

        s = doc.addStyle("italic", defaultStyle);
        StyleConstants.setItalic(s, true);

        s = doc.addStyle("underline", defaultStyle);
        StyleConstants.setUnderline(s, true);

        s = doc.addStyle("link", defaultStyle);
        StyleConstants.setUnderline(s, true);
        StyleConstants.setForeground(s, Color.blue);

        // The listener is added only after the styles, so every later document edit is recorded
        // for undo.
        doc.addUndoableEditListener(new UndoEditListener());
      }

    private void bindKeys()
      {
        InputMap inputMap = getInputMap();

        bind(inputMap, KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK), "bold", new StyledEditorKit.BoldAction());
        bind(inputMap, KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK), "italic", new StyledEditorKit.ItalicAction());
        bind(inputMap, KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK), "underline", new StyledEditorKit.UnderlineAction());
        bind(inputMap, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK), "undo", undoAction);
        // Ctrl+Shift+Z is a different keystroke from Ctrl+Z, so the two bindings do not clash.
        bind(inputMap, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK), "redo", redoAction);
      }

    private static void bind(InputMap inputMap, KeyStroke key, String styleName,
                             Action action)
      {
        // For undo and redo, this name is later replaced by updateUndoState or updateRedoState.
        action.putValue(Action.NAME, styleName);
        inputMap.put(key, action);
      }

    private final UndoAction undoAction;
    private final RedoAction redoAction;
    private final UndoManager undoManager = new UndoManager();
    /**
     * Links are added by insertLink and are never removed in the code shown.
     */
    private final Set<WeakReference<Link>> links = new HashSet<WeakReference<Link>>();

    /**
     * Listener for undoable events.
     */
    private class UndoEditListener implements UndoableEditListener
      {
        @Override
        public void undoableEditHappened(UndoableEditEvent e)
          {
            // A new edit makes undo possible and clears any redo history, so both actions are
            // refreshed.
            undoManager.addEdit(e.getEdit());
            undoAction.updateUndoState();
            redoAction.updateRedoState();
          }
      }

    /**
     * This is the undo action.
     */
    private class UndoAction extends AbstractAction
      {
        private static final long serialVersionUID = -7057529118533986529L;

        public UndoAction()
          {
            super("Undo");
            setEnabled(false);
          }

        /**
         * The enabled state is refreshed even when undo fails, so the action still matches the
         * manager.
         */
        @Override
        public void actionPerformed(ActionEvent e)
          {
            try
              {
                undoManager.undo();
              }
            catch (CannotUndoException ex)
              {
                System.out.println("Unable to undo: " + ex);
                ex.printStackTrace();
              }
            updateUndoState();
            redoAction.updateRedoState();
          }

        /**
         * While undo is possible, the action's name shows the manager's undo presentation name.
         * Otherwise it is disabled and reset to "Undo".
         */
        protected void updateUndoState()
          {
            if (undoManager.canUndo())
              {
                setEnabled(true);
                putValue(Action.NAME, undoManager.getUndoPresentationName());
              }
            else
              {
                setEnabled(false);
                putValue(Action.NAME, "Undo");
              }
          }
      }

    /**
     * This is the redo action.
     */
    private class RedoAction extends AbstractAction
      {
        private static final long serialVersionUID = 5325069684976655965L;

        public RedoAction()
          {
            super("Redo");
            setEnabled(false);
          }

        /**
         * Like undo, this refreshes both actions even if redo fails.
         */
        @Override
        public void actionPerformed(ActionEvent e)
          {
            try
              {
                undoManager.redo();
              }
            catch (CannotRedoException ex)
              {
                System.out.println("Unable to redo: " + ex);
                ex.printStackTrace();
              }
            updateRedoState();
            undoAction.updateUndoState();
          }

        /**
         * Mirrors updateUndoState, using the manager's redo state and presentation name.
         */
        protected void updateRedoState()
          {
            if (undoManager.canRedo())
              {
                setEnabled(true);
                putValue(Action.NAME, undoManager.getRedoPresentationName());
              }
            else
              {
                setEnabled(false);
                putValue(Action.NAME, "Redo");
              }
          }
      }

    private static final long serialVersionUID = 3039744033536689637L;

    /**
     * Called by each inserted link when it changes. The whole pane is repainted so the link's new
     * appearance shows.
     */
    @Override
    public void stateChanged(ChangeEvent e)
      {
        repaint();
      }
  }
