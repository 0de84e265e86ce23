/*
 * Lays out child components on a GridBagLayout grid from a table of placements instead of adding
 * them straight away. Each add or addRow call records a placement keyed by its row and column and
 * marks the layout stale. The real child list is rebuilt from that table later, the next time the
 * minimum size is asked for or the panel paints. The addRow helpers fill the next free row with a
 * label in column 0, a field from column 1 and an optional suffix after the field.
 */
package com.solvora.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Form is a panel which lays out components using a grid where the grid rows shift as needed for
 * optionally-hidden components. Each component added can declare its weight, orientation, and
 * sizing details.
 */
public class Form extends JPanel {
	public static enum Sizing {
		NONE, WIDTH, HEIGHT, BOTH
	}

	public static enum Anchor {
		CENTER, NORTH, NORTHEAST, EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, NORTHWEST
	}

	private static final long serialVersionUID = 1656902463225948277L;

	/**
	 * Row that addRow fills next: one past the highest row passed to add so far; row spans are not
	 * counted.
	 */
	private int autoRow = 0;
	/**
	 * Set whenever the placement table changes; cleared once rebuildLayout has re-added every
	 * child.
	 */
	private boolean invalid;

	private final GridBagLayout layout;
	/**
	 * One constraints object is reused for every child; GridBagLayout.setConstraints keeps its own
	 * copy, so later changes don't reach earlier children. The insets set in the constructor apply
	 * to all children.
	 */
	private final GridBagConstraints constraints = new GridBagConstraints();
	/**
	 * Keyed by toID, so a second add at the same row and column replaces the first placement.
	 */
	private final Map<String, Item> content = new HashMap<String, Item>();

	public Form() {
		// Default insets: 1 pixel above and below, 3 on the left, none on the right.
		this(new Insets(1, 3, 1, 0));
	}

	public Form(Insets insets) {
		super(null);
		layout = new GridBagLayout();
		setOpaque(false);
		setLayout(layout);
		constraints.insets = insets;
	}

	public void addRow(Component label, boolean northWestLabel, Component field) {
		// Anchors the label to the top-left of its cell, which suits fields taller than one line;
		// the field gets span 1 and no suffix.
		if (northWestLabel) {
			int row = autoRow;
			if (label != null) {
				add(row, 0, label, 0.0, 0.0, 1, 1, 0, 0, Sizing.NONE, Anchor.NORTHWEST);
			}
			add(row, 1, field, 1.0, 0.0, 1, 1, 0, 0, Sizing.WIDTH, Anchor.WEST);
		} else {
			addRow(label, field);
		}
	}

	public void addRow(Component label, Component field) {
		addRow(label, field, null);
	}

	public void addRow(Component field) {
		addRow(null, field, null);
	}

	public void addRow(Component label, Component field, Component suffix) {
		addRow(label, field, 1, suffix);
	}

	public void addRow(Component label, Component field, int span, Component suffix) {
		// Example: with autoRow 3 and span 2, the label goes to (3,0), the field fills columns 1
		// and 2 and takes all extra width (weight 1.0), the suffix lands in column 3, and autoRow
		// becomes 4.
		int row = autoRow;
		if (label != null) {
			add(row, 0, label, 0.0, 0.0, 1, 1, 0, 0, Sizing.NONE, Anchor.WEST);
		}
		add(row, 1, field, 1.0, 0.0, 1, span, 0, 0, Sizing.WIDTH, Anchor.WEST);
		if (suffix != null) {
			// The suffix follows the field's last column.
			add(row, 1 + span, suffix, 0.0, 0.0, 1, 1, 0, 0, Sizing.NONE, Anchor.WEST);
		}
	}

	public void add(int row, int col, Component item) {
		add(row, col, item, 1.0, 0.0);
	}

	public void add(int row, int col, Component item, double weightx, double weighty) {
		add(row, col, item, weightx, weighty, 1, 1);
	}

	public void add(int row, int col, Component item, double weightx, double weighty, int rowSpan, int colSpan) {
		add(row, col, item, weightx, weighty, rowSpan, colSpan, 0, 0, Sizing.WIDTH, Anchor.WEST);
	}

	public void add(int row, int col, Component item, double weightx, double weighty, int rowSpan, int colSpan, int extrax, int extray, Sizing sizing, Anchor anchor) {
		synchronized (content) {
			content.put(toID(row, col), new Item(item, row, col, rowSpan, colSpan, weightx, weighty, extrax, extray, sizing, anchor));
			// Math.max keeps autoRow from moving back when an earlier row is filled later: an add
			// at row 1 after one at row 5 leaves it at 6.
			autoRow = Math.max(row + 1, autoRow);
		}
		invalid = true;
	}

	@Override
	public Dimension getMinimumSize() {
		rebuildLayout();
		return super.getMinimumSize();
	}

	@Override
	public Dimension getPreferredSize() {
		// Preferred and minimum sizes are the same, both taken from the table just rebuilt by
		// getMinimumSize.
		return getMinimumSize();
	}

	public void clear() {
		synchronized (content) {
			// Only a non-empty table marks the layout stale, so clearing an empty form causes no
			// rebuild.
			if (!content.isEmpty()) {
				content.clear();
				invalid = true;
			}
		}
	}

	@Override
	public void remove(Component item) {
		synchronized (content) {
			// Drops the placement that holds this exact component, compared by identity. The child
			// itself leaves the panel at the next rebuild. An unknown component changes nothing.
			String toBeRemoved = null;
			for (Map.Entry<String, Item> e : content.entrySet()) {
				if (e.getValue().item == item) {
					toBeRemoved = e.getKey();
					break;
				}
			}
			if (toBeRemoved != null) {
				content.remove(toBeRemoved);
				invalid = true;
			}
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		// Rebuilding here picks up changes made after the last size query before the children
		// paint.
		rebuildLayout();
		super.paintComponent(g);
	}

	private void rebuildLayout() {
		if (invalid) {
			synchronized (content) {
				// Hidden components are added too: GridBagLayout gives them no space, so a row
				// holding only hidden items takes no height, and showing one later lays it out.
				removeAll();
				// The order of this copy doesn't matter, because each child's cell comes from its
				// own gridx and gridy.
				List<Item> items = new ArrayList<Item>();
				for (Item item : content.values()) {
					items.add(item);
				}
				for (Item item : items) {
					constraints.gridx = item.col;
					constraints.gridy = item.row;
					constraints.gridwidth = item.colSpan;
					constraints.gridheight = item.rowSpan;
					switch (item.sizing) {
					case NONE:
						constraints.fill = GridBagConstraints.NONE;
						break;
					case WIDTH:
						constraints.fill = GridBagConstraints.HORIZONTAL;
						break;
					case HEIGHT:
						constraints.fill = GridBagConstraints.VERTICAL;
						break;
					case BOTH:
						constraints.fill = GridBagConstraints.BOTH;
						break;
					}
					// Compass anchors map to orientation-relative constants, so with a
					// right-to-left component orientation WEST anchors to the right edge and EAST
					// to the left.
					switch (item.anchor) {
					case CENTER:
						constraints.anchor = GridBagConstraints.CENTER;
						break;
					case NORTH:
						constraints.anchor = GridBagConstraints.PAGE_START;
						break;
					case NORTHEAST:
						constraints.anchor = GridBagConstraints.FIRST_LINE_END;
						break;
					case EAST:
						constraints.anchor = GridBagConstraints.LINE_END;
						break;
					case SOUTHEAST:
						constraints.anchor = GridBagConstraints.LAST_LINE_END;
						break;
					case SOUTH:
						constraints.anchor = GridBagConstraints.PAGE_END;
						break;
					case SOUTHWEST:
						constraints.anchor = GridBagConstraints.LAST_LINE_START;
						break;
					case WEST:
						constraints.anchor = GridBagConstraints.LINE_START;
						break;
					case NORTHWEST:
						constraints.anchor = GridBagConstraints.FIRST_LINE_START;
						break;
					}
					constraints.weightx = item.weightx;
					constraints.weighty = item.weighty;
					// extrax and extray become internal padding, added to the child's minimum
					// width and height.
					constraints.ipadx = item.extrax;
					constraints.ipady = item.extray;
					layout.setConstraints(item.item, constraints);
					add(item.item);
				}
			}
			invalid = false;
		}
	}

	private static String toID(int row, int col) {
		return new StringBuilder().append(row).append("/").append(col).toString();
	}

	/**
	 * One recorded placement: the component plus every GridBag setting used when it is re-added.
	 */
	private static class Item {
		private final Component item;
		private final int row;
		private final int col;
		private final int rowSpan;
		private final int colSpan;
		private final int extrax;
		private final int extray;
		private final double weightx;
		private final double weighty;
		private final Sizing sizing;
		private final Anchor anchor;

		Item(Component item, int row, int col, int rowSpan, int colSpan, double weightx, double weighty, int extrax, int extray, Sizing sizing, Anchor anchor) {
			this.item = item;
			this.row = row;
			this.col = col;
			this.rowSpan = rowSpan;
			this.colSpan = colSpan;
			this.weightx = weightx;
			this.weighty = weighty;
			this.extrax = extrax;
			this.extray = extray;
			this.sizing = sizing;
			this.anchor = anchor;
		}
	}
}
