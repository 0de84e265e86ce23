package com.solvora.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A UI component which renders a link in a simple underlined blue or red (mousedown) font.
 *
 * A <tt>ChangeEvent</tt> is fired to the registered listeners whenever the URI, text or
 * font of the link changes.
 */
public class Link extends JButton implements Icon, MouseListener
{
	/**
	 * Create a new Link.
	 *
	 * @param uri the destination URI of the link
	 * @param text the descriptive text of the link
	 */
	public Link(URI uri, String text)
	{
		// JButton's constructor may call the overridden setText and setFont before this class's
		// field initializers run, so fireChangeEvent must cope with a null listener set.
		super(text);
		setURI(uri);
		setText(text);
		addMouseListener(this);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void setURI(URI uri)
	{
		this.uri=uri;
		fireChangeEvent(new ChangeEvent(this));
	}

	public URI getURI()
	{
		return uri;
	}

	@Override
	public void setFont(Font font)
	{
		super.setFont(font);
		fireChangeEvent(new ChangeEvent(this));
		// Dropping the cached border makes the next render recompute the top spacer from the new
		// font's descent.
		border=null;
	}

	@Override
	public void setText(String text)
	{
		super.setText(text);
		fireChangeEvent(new ChangeEvent(this));
	}

	/**
	 * Add a listener to this object
	 */
	public void addChangeListener(ChangeListener listener)
	{
		if (changeListeners==null)
		{
			changeListeners=new HashSet<ChangeListener>();
		}
		changeListeners.add(listener);
	}

	/**
	 * Remove a specific listener from this object
	 */
	public void removeChangeListener(ChangeListener listener)
	{
		if (changeListeners==null)
		{
			changeListeners=new HashSet<ChangeListener>();
		}
		changeListeners.remove(listener);
	}

	/**
	 * Fire (broadcast) a <tt>ChangeEvent</tt> to all listeners.
	 */
	private void fireChangeEvent(ChangeEvent e)
	{
		// Null while the superclass constructor is still running, when the overridden setters
		// already fire events.
		if (changeListeners!=null)
		{
			for (ChangeListener l : changeListeners)
			{
				l.stateChanged(e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.Icon#getIconHeight()
	 */
	@Override
	public int getIconHeight()
	{
		return dim.height;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.Icon#getIconWidth()
	 */
	@Override
	public int getIconWidth()
	{
		return dim.width;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
	 */
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		render(g,x,y);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		paintIcon(this,g,0,-2);
	}

	private void render(Graphics g, int x, int y)
	{
		Graphics2D g2=(Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		FontRenderContext frc=g2.getFontRenderContext();

		if (border==null)
		{
			// "hg" has a descender, so its descent sets the spacer height; a descent of 3.6 gives
			// a top inset of (int)7.2 = 7 pixels.
			LineMetrics m=getFont().getLineMetrics("hg",frc);
			float vOfs=m.getDescent();
			border=BorderFactory.createEmptyBorder((int)(vOfs*2),0,0,0);
			setBorder(border);
		}

		String text=getText();
		TextLayout layout=new TextLayout(text,getFont(),frc);
		Rectangle2D rect=layout.getBounds();
		// The underline also uses w, running from x to x+w.
		int w=(int)Math.ceil(rect.getWidth())+1;
		int h=(int)Math.ceil(rect.getHeight());
		// When the measured size differs from the cached one, this pass only stores the new
		// metrics and requests a layout without drawing; the text appears on the following paint.
		// Because the cached size starts at 1x1, the first paint normally takes this branch.
		if ((w!=dim.width)||(h!=dim.height))
		{
			dim=new Dimension(w,h);
			LineMetrics metrics=getFont().getLineMetrics(text,frc);
			uOffset=metrics.getUnderlineOffset();
			ascent=metrics.getAscent();
			revalidate();
		}
		else
		{
			// Red only while the button is held down over the link; moving off with the button
			// held shows blue again.
			if (isMouseHovering&&isMouseDown)
			{
				g2.setColor(Color.red);
			}
			else
			{
				g2.setColor(Color.blue);
			}
			layout.draw(g2,x,y+ascent+1);
			// The underline is drawn only while hovering.
			if (isMouseHovering)
			{
				// The underline sits uOffset below the baseline, and the baseline is ascent below
				// the top of the text area.
				int vOfs=y+(int)(ascent+uOffset)+1;
				g2.drawLine(x,vOfs,x+w,vOfs);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseEntered(MouseEvent e)
	{
		isMouseHovering=true;
		repaint();
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseExited(MouseEvent e)
	{
		isMouseHovering=false;
		repaint();
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		isMouseDown=true;
		repaint();
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		isMouseDown=false;
		revalidate();
		repaint();
	}

	//
	// Private Data

	/** size of string when rendered */
	private Dimension dim=new Dimension(1,1);
	/** offset (from ascent) of underline */
	private float uOffset;
	/** offset from the top of the string to the baseline */
	private float ascent;
	/** spacer for the top of the icon */
	private Border border;
	/** set when the mouse cursor is hovering over the link, so we can paint a line */
	private boolean isMouseHovering;
	/** set when the user is holding down the mouse button */
	private boolean isMouseDown;
	/** the URI reference of the link */
	private URI uri;
	/** listeners to notify when the link changes */
	private Set<ChangeListener> changeListeners=new HashSet<ChangeListener>();

	private static final long serialVersionUID=4184868747886984491L;
}
