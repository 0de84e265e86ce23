/*
 * Provides a custom tab header for a JTabbedPane: a label showing the tab's title and icon, plus
 * an optional small close button. The label stores no text or icon itself. Its getters and setters
 * find the tab that holds this header and read or write the pane's title and icon at that index.
 * Clicking the label selects its tab. addTab inserts the tab first, then builds the header, wires
 * the close action and installs the header at that index.
 */
package com.solvora.swing;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicButtonUI;

public class TabTitle extends JPanel
{
    /**
     * A negative index appends the tab at the end. The close listener looks up the tab by its
     * header at click time rather than reusing tabIndex, because inserting or removing other tabs
     * shifts indexes.
     */
    public static TabTitle addTab(final JTabbedPane tabs, int index, String title, Icon icon, Component component, boolean addCloseButton) {
        int tabIndex = (index < 0) ? tabs.getTabCount() : index;
        tabs.insertTab(title, icon, component, null, tabIndex);
        final TabTitle tabTitle = new TabTitle(tabs, addCloseButton);
        if (addCloseButton) {
            tabTitle.getCloseButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int index = tabs.indexOfTabComponent(tabTitle);
                    if (index > -1) {
                        tabs.setTabComponentAt(index, null);
                    }
                    tabs.removeTabAt(index);
                }
            });
        }
        tabs.setTabComponentAt(tabIndex, tabTitle);
        return tabTitle;
    }

    public TabTitle(final JTabbedPane tabs, boolean addCloseButton) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);
        final TabTitle tabTitle = this;
        // Anonymous label whose text and icon live in the tabbed pane. While this header isn't
        // installed on any tab, the getters return null and the setters do nothing.
        title = new JLabel()
                {
                    @Override
                    public Icon getIcon() {
                        int index = tabs.indexOfTabComponent(tabTitle);
                        if (index > -1) {
                            return tabs.getIconAt(index);
                        }
                        return null;
                    }
                    
                    @Override
                    public void setIcon(Icon icon) {
                        int index = tabs.indexOfTabComponent(tabTitle);
                        if (index > -1) {
                            tabs.setIconAt(index, icon);
                            // Revalidating lets the header resize to fit the new icon or text.
                            revalidate();
                        }
                    }
                    
                    @Override
                    public String getText() {
                        int index = tabs.indexOfTabComponent(tabTitle);
                        if (index > -1) {
                            return tabs.getTitleAt(index);
                        }
                        return null;
                    }
                    
                    @Override
                    public void setText(String text) {
                        int index = tabs.indexOfTabComponent(tabTitle);
                        if (index > -1) {
                            tabs.setTitleAt(index, text);
                            revalidate();
                        }
                    }

                    private static final long serialVersionUID = -9053887467207771208L;
                };
        title.setOpaque(false);
        title.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
        add( title );
        // Because the label has its own mouse listener, clicks on it don't reach the tabbed pane,
        // so this listener selects the tab itself. It scans tabs from last to first for the one
        // whose header is the clicked component or holds it as its title label.
        title.addMouseListener( new MouseAdapter(){
            @Override
            public void mouseClicked( MouseEvent e ){
            	Component clicked = e.getComponent(); 
                for( int i = tabs.getTabCount() - 1 ; i >= 0 ; i-- ){
                    Component c = tabs.getTabComponentAt( i );
                    if( c == clicked || (c instanceof TabTitle && ((TabTitle)c).title == clicked) ){
                        tabs.setSelectedIndex( i );
                        break;
                    }
                }
            }
        });
        // The close button sits in a wrapper panel with a 1-pixel top border, and the whole header
        // has a 2-pixel top border.
        JPanel p = new JPanel( new BorderLayout());
        p.setOpaque( false );
        if( addCloseButton ){
        	p.add( close = new CloseButton() );
        }
        else {
            close = null;
        }
        p.setBorder( BorderFactory.createEmptyBorder( 1,0,0,0 ));
        add( p );
        setBorder( BorderFactory.createEmptyBorder( 2, 0, 0, 0 ));
    }

    @Override
    public void setToolTipText( String text ){
    	// Also set on the label, so the tooltip appears when the pointer is over the label.
    	super.setToolTipText(text);
    	title.setToolTipText(text);
    }
    
    public void setTitle( String title ){
    	this.title.setText(title);
    }
    
    public String getTitle(){
    	return title.getText();
    }

    public void setIcon( Icon icon ){
        title.setIcon(icon);
    }
    
    public Icon getIcon(){
        return title.getIcon();
    }
    
    public AbstractButton getCloseButton(){
        // Null when the header was built without a close button.
        return close;
    }
    
    private class CloseButton extends JButton
    {
    	
    	CloseButton(){
    		// A fixed 14x14 size, BasicButtonUI and no content fill give a flat button. The etched
    		// border is painted only while the pointer is over it, through the shared listener.
    		setPreferredSize( new Dimension( 14, 14 ));
    		setUI(new BasicButtonUI());
    		setContentAreaFilled(false);
    		setFocusable( false );
    		setBorder(BorderFactory.createEtchedBorder());
    		setBorderPainted(false);
    		addMouseListener(closeButtonMouseListener);
    		setRolloverEnabled(true);
    		setOpaque( false );
    	}
    	
    	// we don't want to update UI for this Button....
    	@Override
    	public void updateUI(){
    		;
    	}
    	
    	@Override
    	protected void paintComponent( Graphics g ) {
    		super.paintComponent( g );
    		// Draws on a copy of the Graphics, so the rendering hint, translation and stroke don't
    		// carry over to other painting; the copy is disposed at the end.
    		Graphics2D g2 = (Graphics2D) g.create();
    		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    		// A one-pixel shift while the button is pressed with the pointer inside gives a pushed
    		// look.
    		if(getModel().isPressed() && mouseInside) {
    			g2.translate(1, 1);
    		}
    		int d = 4;
    		int wide = getWidth();
    		int high = getHeight();
    		g2.setStroke(crossStroke);
    		if( mouseInside ){
    			g2.setColor(getBackground());
    			g2.fillRect( 0, 0, wide, high );
    			g2.setColor( Color.red );
    		}
    		else
    			g2.setColor(Color.black);
    		// The cross runs from d to size minus d minus 1 on each axis. In the 14x14 button with
    		// d = 4, the lines go from (4,4) to (9,9) and from (9,4) to (4,9).
    		int w = wide - d - 1;
    		int h = high - d - 1;
    		g2.drawLine( d, d, w, h );
    		g2.drawLine( w, d, d, h );
    		g2.dispose();
    	}

    	private static final long serialVersionUID = -4808819655693963652L;
    }
    
    /**
     * One listener per header. It shows the border and sets mouseInside, which paintComponent
     * reads to fill the background and draw the cross red instead of black.
     */
    private final MouseListener closeButtonMouseListener = new MouseAdapter(){
    	@Override
    	public void mouseEntered( MouseEvent e ){
    		Component c = e.getComponent();
    		if( c instanceof AbstractButton ){
    			((AbstractButton)c).setBorderPainted(true);
    			mouseInside = true;
    		}
    	}
    	@Override
    	public void mouseExited( MouseEvent e ){
    		Component c = e.getComponent();
    		if( c instanceof AbstractButton ){
    			((AbstractButton)c).setBorderPainted(false);
    			mouseInside = false;
    		}
    	}
    };

    private boolean mouseInside;
    
    private final JLabel title;
    private final JButton close;
    
    private final static BasicStroke crossStroke = new BasicStroke(1f);
    private static final long serialVersionUID = 607256873278952373L;
}
