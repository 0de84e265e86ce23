package com.solvora.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Like a {@link JSplitPane} on steroids; splitting into <b>multiple</b> regions, and allowing the resizing
 * of multiple areas simultaneously.
 */
public class MultiSplitPane extends JPanel
{
	/**
	 * A component plus its resize weight and its share of the pane's length. The one-argument form
	 * starts unsized with a weight of 0.5.
	 */
	public static class Element implements Cloneable
	{
		public Element(Component component)
		{
			this(component,0.5d,0.5d,false);
		}

		public Element(Component component, double weight, double size)
		{
			this(component,weight,size,true);
		}

		private Element(Component component, double weight, double size, boolean isSized)
		{
			this.component=component;
			this.resizeWeight=weight;
			this.relativeSize=size;
			this.isSized=isSized;
		}

		/**
		 * Component displayed in the SplitPane<br>
		 *
		 * @return the UI component
		 */
		public Component component() { return component; }

		/**
		 * Defines how this part of the SplitPane will resize when the window is expanded/shrunk.<br>
		 * 1.0 means all of the resizing will go into this area; 0.0 means none of it will.
		 *
		 * @return a value from 0 to 1 (inclusive)
		 */
		public double resizeWeight() { return resizeWeight; }

		/**
		 * Set the relative size of the component, from 0.0 to 1.0
		 *
		 * @param size the relative size of this component
		 */
		public void setRelativeSize(double size)
		{
			this.relativeSize=size;
			isSized=true;
		}

		public double getRelativeSize() { return relativeSize; }

		/**
		 * @return <tt>true</tt> if a relative size has been given to this object
		 */
		boolean isSized() { return isSized; }

		@Override
		public Element clone()
		{
			// The copy shares the same component and keeps whether a size was given.
			return new Element(component,resizeWeight,relativeSize,isSized);
		}

		private final Component component;
		private final double resizeWeight;
		private double relativeSize;
		private boolean isSized;
	}

	public enum SplitOrientation
	{
		HORIZONTAL(JSplitPane.HORIZONTAL_SPLIT),
		VERTICAL(JSplitPane.VERTICAL_SPLIT);

		int getJSplitPaneOrientation() { return orientation; }

		private SplitOrientation(int orientation) { this.orientation=orientation; }

		private final int orientation;
	}

	public MultiSplitPane(Element... elements)
	{
		this(SplitOrientation.HORIZONTAL,true,elements);
	}

	public MultiSplitPane(SplitOrientation direction, boolean continuousLayout, Element... elements)
	{
		super(new BorderLayout());
		this.orientation=direction;
		this.continuousLayout=continuousLayout;
		setElements(elements);
	}

	public void setElements(Element... elements)
	{
		if (elements!=null)
		{
			this.elements=new Element[elements.length];
			for (int i=0; i<elements.length; ++i)
			{
				// Each element is copied, so later changes the caller makes to its own Element
				// objects do not reach this pane. A null entry in the array throws
				// NullPointerException. The layout is only marked invalid here and is rebuilt on
				// the next paint.
				this.elements[i]=elements[i].clone();
			}
		}
		else
		{
			this.elements=new Element[0];
		}
		invalid=true;
	}

	/**
	 * Set the size (in <em>pixels</em>) of the splitter bars between regions
	 *
	 * @param dividerSize the size of the divider bar between the regions
	 */
	public void setDividerSize(int dividerSize)
	{
		// Applied only when the layout is next rebuilt, which this setter does not trigger.
		this.dividerSize=dividerSize;
	}

	/**
	 * Set the relative sizes of each of the SplitPane areas.
	 *
	 * @param areaWeights how big each area should be relative to the others
	 */
	public void setAreaWeights(double[] areaWeights)
	{
		// Every given weight counts towards the total, including any beyond the number of
		// elements. For example, {1,1,2} with two elements gives 0.25 and 0.25.
		double total=0d;
		for (int i=0; i<areaWeights.length; ++i)
		{
			total+=areaWeights[i];
		}

		// A total of zero or less leaves every element unchanged. Elements without a matching
		// weight keep their previous size.
		if (total>0)
		{
			for (int i=0; i<elements.length; ++i)
			{
				if (i<areaWeights.length)
				{
					elements[i].setRelativeSize(areaWeights[i]/total);
				}
			}
			invalid=true;
			repaint();
		}
	}

	/**
	 * Get the floating-point sizes of each of the SplitPane divisions.
	 *
	 * @return an array of values between 0.0 and 1.0
	 */
	public double[] getAreaWeights()
	{
		// Measured from the components' current bounds along the split axis, not from the stored
		// relative sizes.
		double[] weights=new double[elements.length];
		int totalSize=0;

		for (int i=0; i<weights.length; ++i)
		{
			Rectangle bounds=elements[i].component.getBounds();
			int dimension;
			if (orientation==SplitOrientation.HORIZONTAL)
			{
				dimension=bounds.width;
			}
			else
			{
				dimension=bounds.height;
			}
			weights[i]=dimension;
			totalSize+=dimension;
		}

		for (int i=0; i<weights.length; ++i)
		{
			// If all bounds are still zero, as before the first layout, every weight becomes 0/0,
			// i.e. NaN.
			weights[i]/=totalSize;
		}

		return weights;
	}

	public Element[] elements()
	{
		Element[] elements=new Element[this.elements.length];
		for (int i=0; i<elements.length; ++i)
		{
			elements[i]=this.elements[i].clone();
		}
		return elements;
	}

	@Override
	public void paintComponent(Graphics g)
	{
		// The layout is rebuilt lazily here, and only when it is marked invalid.
		rebuildLayout();
		super.paintComponent(g);
	}

	public void setDividerColor(Color dividerColor)
	{
		this.dividerColor=dividerColor;
	}

	private synchronized void rebuildLayout()
	{
		if (invalid)
		{
			super.removeAll();

			// Pixel length along the split axis; relative sizes are converted against this value.
			Rectangle bounds=getBounds();
			int totalSize;
			if (orientation==SplitOrientation.HORIZONTAL)
			{
				totalSize=bounds.width;
			}
			else
			{
				totalSize=bounds.height;
			}

			for (int i=0; i<elements.length; ++i)
			{
				// Unsized elements share the length equally; four elements get 0.25 each.
				if (!elements[i].isSized())
				{
					elements[i].setRelativeSize(1d/elements.length);
				}
			}

			JSplitPane p=null;

			// Builds a right-leaning chain. Each pane holds one element on the left and the next
			// pane on the right, and the last element becomes the right component of the final
			// pane. A single element fills only the left side of one pane, and no elements adds
			// nothing.
			for (int i=0; i<elements.length; ++i)
			{
				if (i==0)
				{
					p=new JSplitPane(orientation.getJSplitPaneOrientation(),continuousLayout);
					p.setBackground(Color.BLACK);
					p.setUI(new BasicSplitPaneUI()
					{
						/*
						 * (non-Javadoc)
						 * @see javax.swing.plaf.basic.BasicSplitPaneUI#createDefaultDivider()
						 */
						@Override
						public BasicSplitPaneDivider createDefaultDivider()
						{
							return new BasicSplitPaneDivider(this)
							{
								/*
								 * (non-Javadoc)
								 * @see javax.swing.plaf.basic.BasicSplitPaneDivider#setBorder(javax.swing.border.Border)
								 */
								@Override
								public void setBorder(Border b)
								{
									// Do nothing, i.e. do not allow the border to be set.
								}

								/*
								 * (non-Javadoc)
								 * @see javax.swing.plaf.basic.BasicSplitPaneDivider#paint(java.awt.Graphics)
								 */
								@Override
								public void paint(Graphics g)
								{
									// dividerColor is read at paint time, so setDividerColor takes
									// effect on the next repaint without a rebuild.
									g.setColor(dividerColor);
									Dimension d=getSize();
									g.fillRect(0,0,d.width,d.height);
								}

								private static final long serialVersionUID=7826209942007617869L;
							};
						}
					});
					p.setBorder(null);
					p.setDividerSize(dividerSize);
					add("Center",p);
					p.setLeftComponent(elements[i].component());
					p.setResizeWeight(elements[i].resizeWeight());
					// Each divider location is a fraction of the whole panel but is measured from
					// the nested pane's own left edge. For example, 900 pixels and three elements
					// of 1/3 give 300 in every pane, so the second divider falls about 300 pixels
					// past the first.
					int thisSize=(int)(elements[i].getRelativeSize()*totalSize);
					p.setDividerLocation(thisSize);
				}
				else if (i+1<elements.length)
				{
					JSplitPane q=new JSplitPane(orientation.getJSplitPaneOrientation(),continuousLayout);
					q.setBackground(Color.BLACK);
					q.setUI(new BasicSplitPaneUI()
					{
						/*
						 * (non-Javadoc)
						 * @see javax.swing.plaf.basic.BasicSplitPaneUI#createDefaultDivider()
						 */
						@Override
						public BasicSplitPaneDivider createDefaultDivider()
						{
							return new BasicSplitPaneDivider(this)
							{
								/*
								 * (non-Javadoc)
								 * @see javax.swing.plaf.basic.BasicSplitPaneDivider#setBorder(javax.swing.border.Border)
								 */
								@Override
								public void setBorder(Border b)
								{
									// Do nothing, i.e. do not allow the border to be set.
								}

								/*
								 * (non-Javadoc)
								 * @see javax.swing.plaf.basic.BasicSplitPaneDivider#paint(java.awt.Graphics)
								 */
								@Override
								public void paint(Graphics g)
								{
									g.setColor(dividerColor);
									Dimension d=getSize();
									g.fillRect(0,0,d.width,d.height);
								}

								private static final long serialVersionUID=-8351730427122268991L;
							};
						}
					});
					q.setDividerSize(dividerSize);
					q.setBorder(null);
					q.setLeftComponent(elements[i].component());
					q.setResizeWeight(elements[i].resizeWeight());
					int thisSize=(int)(elements[i].getRelativeSize()*totalSize);
					q.setDividerLocation(thisSize);
					p.setRightComponent(q);
					p=q;
				}
				else
				{
					p.setRightComponent(elements[i].component());
				}
			}

			// Cleared only after the chain is complete; revalidate then lays out the new panes.
			invalid=false;
			revalidate();
		}
	}

	private Element[] elements;
	private Color dividerColor=Color.WHITE;
	private int dividerSize=12;
	private final SplitOrientation orientation;
	private final boolean continuousLayout;
	private boolean invalid;
	private static final long serialVersionUID=-1462225695250741156L;
}
