/*
 * Builds a panel for editing one end or both ends of a range. Each end is a pane with an enabling
 * checkbox, a comparator combo box and an editor component supplied by the caller. The constructor
 * fills a comparator-to-label map, builds the low pane and, if a high editor is given, builds the
 * high pane, an AND/OR label and the listeners from connect. Those listeners tie the high pane to
 * the low checkbox. They also rerun fixLoHi on every comparator or checkbox change, so the label
 * reads AND or OR, or the changed combo turns red.
 */
package com.solvora.swing;

import com.solvora.ComparableRange;
import com.solvora.ComparableRange.Comparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel that lays out one or two comparison panes left to right. The high pane, the label between
 * them and the linking listeners exist only when a high-end editor is given.
 */
@SuppressWarnings("javadoc")
public class RangeEditor extends JPanel
{
    /**
     * Constructor for a simple (low-value and high-value) range.
     * 
     * @param lowEnd    the component used to edit the low value of a range
     * @param highEnd   the component used to edit the high value of a range
     */
    public RangeEditor(JComponent lowEnd, JComponent highEnd) {
        // A null map makes the full constructor use each Comparator's own visual string as its
        // label.
        this(lowEnd, highEnd, null);
    }
    
    /**
     * Supplied labels override the defaults per comparator, and any comparator that is missing or
     * mapped to null gets getVisual(). After that merge the labels must be distinct, or building
     * the low EditPane throws IllegalArgumentException. A null highEnd gives a single-ended editor
     * with hEnd and andOrLabel left null.
     */
    public RangeEditor(JComponent lowEnd, JComponent highEnd, Map<Comparator, String> comparisons) {
        super(new BorderLayout());
        setOpaque(false);
        JPanel elementRoot = null; // to be the container created by addLayout.
        if (lowEnd == null) {
            throw new IllegalArgumentException("The lowEnd range cannot be null");
        }
        this.comparisons = new LinkedHashMap<Comparator, String>();  // first does final assign of comparisons!
        if (comparisons != null) {
            // Supplied entries go in first, so they decide the order of the combo box items; a
            // null value here is replaced by the next loop.
            for (Map.Entry<Comparator, String> e : comparisons.entrySet()) {
                this.comparisons.put(e.getKey(), e.getValue());
            }
        }
        // Every comparator not yet labelled gets its default visual, so each pane lists all
        // Comparator values. Example: supplying one entry puts it first, then the rest follow in
        // declaration order.
        for (Comparator e : Comparator.values()) {
            if (this.comparisons.get(e) == null) {
                this.comparisons.put(e, e.getVisual());
            }
        }
        lEnd = new EditPane(lowEnd);  // after final assign of comparisons!
        // The first call places the low pane at WEST of this panel and returns this. Each later
        // call nests its component one panel deeper, in the CENTER of the panel returned before.
        elementRoot = addLayout(elementRoot, lEnd);
        if (highEnd != null) {
            hEnd = new EditPane(highEnd);
            andOrLabel = new JLabel(AND);
            // The listeners added here set andOrLabel's text and enabled state when they fire, so
            // the label is created first.
            connect(lEnd, hEnd);
            // The blank labels pad the AND/OR text on both sides.
            elementRoot = addLayout(elementRoot, new JLabel("   "));
            elementRoot = addLayout(elementRoot, andOrLabel);
            elementRoot = addLayout(elementRoot, new JLabel("   "));
            elementRoot = addLayout(elementRoot, hEnd);
        }
        else {
            hEnd = null;
            andOrLabel = null;
        }
        // Sets the initial label text and combo colors; with no high end, only the low pane is
        // marked valid.
        fixLoHi(lEnd, hEnd, false);
    }
    
    @Override
    public Dimension getMinimumSize() {
        // Using the preferred size as the minimum keeps layout managers that honor minimum sizes
        // from squeezing the chained panes.
        return super.getPreferredSize();
    }
    
    /**
     * Chains BorderLayout panels so that each addition sits at WEST and the next panel fills
     * CENTER, giving a left-to-right row at preferred widths. Pass null on the first call and then
     * the returned panel on each later call.
     */
    private JPanel addLayout(JPanel current, JComponent addition) {
        if (current == null) {
            add(BorderLayout.WEST, addition);
            return this;
        }
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.add(BorderLayout.WEST, addition);
        current.add(BorderLayout.CENTER, p);
        return p;
    }

    // ==================================================================================================================================
    // OVERRIDES AND LOCALS
    // ==================================================================================================================================

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        lEnd.setEnabled(isEnabled);
        // The high pane and the label depend on the low checkbox as well as this flag, as in
        // connect's listeners. For example, re-enabling while the low box is unchecked leaves the
        // high pane disabled.
        if (hEnd != null) {
            boolean lSel = lEnd.getEnabler().isSelected();
            hEnd.setEnabled(lSel && isEnabled);
            andOrLabel.setEnabled(lSel && hEnd.getEnabler().isSelected() && isEnabled);
        }
    }

    public void setFirstEnabled(boolean isEnabled) {
        // The selection change fires the checkbox listener, which updates this pane's combo and
        // editor and, when both ends exist, the high pane and the label.
        lEnd.getEnabler().setSelected(isEnabled);
    }

    public boolean isFirstEnabled() {
        return lEnd.getEnabler().isSelected();
    }

    public void setSecondEnabled(boolean isSecondaryEnabled) {
        // A single-ended editor ignores this.
        if (hEnd != null) {
            hEnd.getEnabler().setSelected(isSecondaryEnabled);
        }
    }

    public boolean isSecondEnabled() {
        return (hEnd == null) ? false : hEnd.getEnabler().isSelected();
    }
    
    public void setFirstComparator(Comparator comparator) {
        // When both ends exist, the resulting selection event reruns fixLoHi through the listener
        // added in connect.
        lEnd.setComparator(comparator);
    }
    
    public void setSecondComparator(Comparator comparator) {
        if (hEnd != null) {
            hEnd.setComparator(comparator);
        }
    }
    
    public Comparator getFirstComparison() {
        // The pane maps the selected label back to its comparator.
        return lEnd.getComparator();
    }
    
    public Comparator getSecondComparison() {
        return (hEnd == null) ? null : hEnd.getComparator();
    }
    
    public JComponent getFirstEditor() {
        return lEnd.editor;
    }
    
    public JComponent getSecondEditor() {
        return (hEnd == null) ? null : hEnd.editor;
    }

    // ==================================================================================================================================
    // class EditPane
    // ==================================================================================================================================

    private class EditPane extends JPanel
    {
        /**
         * As a non-static inner class, each pane reads the outer instance's comparisons, so that
         * map must be fully built before any pane exists. The pane builds forward and reverse
         * label tables. A label shared by two comparators would make the reverse lookup ambiguous,
         * so it throws IllegalArgumentException.
         */
        EditPane(JComponent editor) {
            super(new BorderLayout());
            setOpaque(false);
            JPanel elementRoot = null; // to be the container created by addLayout.
            this.editor = editor;
            enabled = new JCheckBox();
            // Starts checked, so the combo box and the editor start enabled.
            enabled.setSelected(true);
            Comparator[] comparableValues = Comparator.values();
            // Sized to all Comparator values, which matches the map after the outer constructor
            // fills it.
            String[] comps = new  String[comparableValues.length];
            c2v = new HashMap<Comparator, String>();
            v2c = new HashMap<String, Comparator>();
            int i = 0;
            for (Map.Entry<Comparator, String> e : comparisons.entrySet()) {
                Comparator k = e.getKey();
                String v = e.getValue();
                comps[i++] = v;
                c2v.put(k, v);
                if (v2c.get(v) != null) {
                    throw new IllegalArgumentException("Duplicate visual comparison: '" + v + "'");
                }
                v2c.put(v, k);
            }
            comparatorSelector = new JComboBox<String>(comps);
            // Saved so that setValid(true) can restore the original color after it was painted
            // red.
            comboBackground = comparatorSelector.getBackground();
            // Calls the pane's own addLayout, so the checkbox, combo and editor chain inside this
            // pane rather than the outer panel.
            elementRoot = addLayout(elementRoot, enabled);
            elementRoot = addLayout(elementRoot, comparatorSelector);
            elementRoot = addLayout(elementRoot, editor);
            enabled.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Only the combo box and editor follow the checkbox, while the pane is enabled.
                    // The checkbox itself stays enabled so it can be checked again.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        comparatorSelector.setEnabled(isEnabled());
                        editor.setEnabled(isEnabled());
                    }
                    else {
                        comparatorSelector.setEnabled(false);
                        editor.setEnabled(false);
                    }
                }
            });
        }
        
        private JPanel addLayout(JPanel current, JComponent addition) {
            if (current == null) {
                add(BorderLayout.WEST, addition);
                return this;
            }
            JPanel p = new JPanel(new BorderLayout());
            p.setOpaque(false);
            p.add(BorderLayout.WEST, addition);
            current.add(BorderLayout.CENTER, p);
            return p;
        }
        
        @Override
        public void setEnabled(boolean isEnabled) {
            super.setEnabled(isEnabled);
            enabled.setEnabled(isEnabled);
            // The combo and the editor need both the pane enabled and the checkbox checked. The
            // checkbox itself needs only the pane to be enabled, so it can still be ticked.
            comparatorSelector.setEnabled(enabled.isSelected() && isEnabled);
            editor.setEnabled(enabled.isSelected() && isEnabled);
        }
        
        void setValid(boolean isValid) {
            // Only the combo box shows validity: a red background and a tooltip when invalid, or
            // the saved background and no tooltip otherwise.
            if (isValid) {
                comparatorSelector.setBackground(comboBackground);
                comparatorSelector.setToolTipText(null);
            }
            else {
                comparatorSelector.setBackground(Color.red);
                comparatorSelector.setToolTipText("<html>The combination of left and right side<br>comparisons do not make sense.");
            }
        }
        
        void setComparator(Comparator comparator) {
            comparatorSelector.setSelectedItem(c2v.get(comparator));
        }
        
        Comparator getComparator() {
            // The selected item is the label string, so v2c turns it back into a comparator. An
            // item that is not in the table gives null.
            return v2c.get(comparatorSelector.getSelectedItem());
        }
        
        JCheckBox getEnabler() {
            return enabled;
        }

        JComboBox<String> getComparatorSelector() {
            return comparatorSelector;
        }
        
        private final JComponent editor;
        private final JCheckBox enabled;
        private final JComboBox<String> comparatorSelector;
        private final Map<Comparator, String> c2v;
        private final Map<String, Comparator> v2c;
        private final Color comboBackground;
        
        private static final long serialVersionUID = -4491653205185145047L;
    }
    
    /**
     * Adds four listeners. The low checkbox enables or disables the high pane and the label. Both
     * combo boxes and the high checkbox rerun fixLoHi. The boolean passed to fixLoHi names the
     * side that changed, so that side is the one marked when the pair makes no sense.
     */
    private void connect(final EditPane lo, final EditPane hi) {
        lo.getEnabler().addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Re-checking the low end enables the label only if the high end is also
                    // checked, and the high end, while the low end is enabled.
                    andOrLabel.setEnabled(hi.getEnabler().isSelected() && lo.isEnabled());
                    hi.setEnabled(lo.isEnabled());
                }
                else {
                    // Unchecking the low end disables the whole high end, whatever the high end's
                    // own checkbox says.
                    andOrLabel.setEnabled(false);
                    hi.setEnabled(false);
                }
            }
        });
        lo.getComparatorSelector().addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED events are handled, so the deselect event that comes with each
                // combo change doesn't run fixLoHi a second time.
                if (e.getStateChange() == ItemEvent.SELECTED && hi != null) {
                    fixLoHi(lo, hi, true);
                }
            }            
        });
        hi.getEnabler().addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // hi is enabled only while the low end is checked and enabled.
                andOrLabel.setEnabled(hi.getEnabler().isSelected() && hi.isEnabled());
                // Rerunning fixLoHi lets unchecking clear the red marking and re-checking
                // recompute AND/OR, since isSecondEnabled reads this checkbox.
                fixLoHi(lEnd, hEnd, false);
            }
        });
        hi.getComparatorSelector().addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    fixLoHi(lo, hi, false);
                }
            }
        });
    }

    /**
     * Connector texts; the spaces around each word give visual padding.
     */
    private static final String AND = " AND ";
    private static final String OR  = " OR ";
    
    /**
     * Checks the pair only when the high end exists and is checked. Intersecting comparisons are
     * joined with AND and disjoint ones with OR, and both sides are then valid. Otherwise the
     * label text stays unchanged and only the changed side is marked. For example, if
     * ComparableRange reports neither for the pair after a low combo change, the low combo turns
     * red and the high combo is restored.
     */
    private void fixLoHi(EditPane lo, EditPane hi, boolean changedLow) {
        if (isSecondEnabled()) {
            final Comparator lActual = lo.getComparator();
            final Comparator hActual = hi.getComparator();
            if (ComparableRange.isIntersectingComparison(lActual, hActual)) {
                andOrLabel.setText(AND);
                lo.setValid(true);
                hi.setValid(true);
            }
            else if (ComparableRange.isDisjointComparison(lActual, hActual)) {
                andOrLabel.setText(OR);
                lo.setValid(true);
                hi.setValid(true);
            }
            else if (changedLow) {
                lo.setValid(false);
                hi.setValid(true);
            }
            else {
                lo.setValid(true);
                hi.setValid(false);
            }
        }
        else {
            lo.setValid(true);
            // a single-ended editor has no high end
            if (hi != null) {
                hi.setValid(true);
            }
        }
    }

    // ==================================================================================================================================
    // LOCAL DATA
    // ==================================================================================================================================

    private final EditPane lEnd, hEnd;
    /**
     * Null when single-ended; otherwise its text is set by fixLoHi.
     */
    private final JLabel andOrLabel;
    /**
     * Comparator-to-label map used by both panes, holding every Comparator value in insertion
     * order.
     */
    private final Map<Comparator, String> comparisons;
    
    private static final long serialVersionUID = 2220583325335183773L;
}
