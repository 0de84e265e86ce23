/*
 * Paints a rounded-rectangle outline with a given color and stroke width around a component. The
 * border's insets come only from the corner radius, not from the thickness. A main method shows
 * the border inside a red line border in a test frame.
 */
package com.solvora.swing;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.AbstractBorder;

public class RoundedLineBorder extends AbstractBorder
{
    
    /**
     * Demo: a green panel with a red line border outside a blue rounded border, placed between
     * four labels.
     */
    public static void main(String[] args) {
        JFrame f = new JFrame("RoundedLineBorder Test");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel q = new JPanel();
        q.setBackground(Color.green);
        q.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.red, 5),
                new RoundedLineBorder(Color.blue, 5, 25, Color.black)));
        JPanel p = new JPanel(new BorderLayout());
        p.add(BorderLayout.NORTH, new JLabel("Top"));
        p.add(BorderLayout.SOUTH, new JLabel("Bottom"));
        p.add(BorderLayout.WEST, new JLabel("West"));
        p.add(BorderLayout.EAST, new JLabel("East"));
        p.add(BorderLayout.CENTER, q);
        f.setContentPane(p);
        f.setSize(320, 200);
        f.setVisible(true);
    }

    public RoundedLineBorder(Color lineColor, int thickness, int cornerRadius, Color outsideColor) {
        this.lineColor = lineColor;
        this.thickness = thickness;
        this.cornerRadius = cornerRadius;
        this.outsideColor = outsideColor;
        // A stroke is centred on its path, so the rectangle is shifted in by half the thickness
        // and shrunk by the full thickness to keep the line inside the bounds. Example: thickness
        // 5 gives halfThick 2 by integer division and a 5-pixel shrink in width and height.
        this.stroke = new BasicStroke(thickness);
        this.halfThick = thickness / 2;
        // Each side gets half the radius: radius 25 gives insets of 12.
        this.insets = new Insets(cornerRadius / 2, cornerRadius / 2, cornerRadius / 2, cornerRadius / 2);
    }
    
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Nothing is drawn when the thickness is zero or negative or the context isn't a
        // Graphics2D.
        if (thickness > 0 && g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) g;
            // The color and stroke are restored afterwards because the same Graphics keeps
            // painting other things.
            Color savedColor = g2.getColor();
            Stroke savedStroke = g2.getStroke();
            g2.setColor(lineColor);
            g2.setStroke(stroke);
            g2.draw(new RoundRectangle2D.Double(x + halfThick, y + halfThick,
                    width - thickness, height - thickness,
                    cornerRadius, cornerRadius));
            g2.setStroke(savedStroke);
            g2.setColor(savedColor);
        }
    }
    
    @Override
    public Insets getBorderInsets(Component c) {
        // Returns a new Insets each time, so callers can't change the stored values.
        return new Insets(insets.top, insets.left, insets.bottom, insets.right);
    }
    
    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // With no object to reuse, a new one is returned; otherwise the given one is filled and
        // returned.
        if (insets == null) {
            return new Insets(this.insets.top, this.insets.left, this.insets.bottom, this.insets.right);
        }
        insets.set(this.insets.top, this.insets.left, this.insets.bottom, this.insets.right);
        return insets;
    }

    private final Color lineColor;
    private final Color outsideColor;
    private final int thickness;
    private final int cornerRadius;
    private final int halfThick;
    private final Stroke stroke;
    private final Insets insets;

    private static final long serialVersionUID = -5292059611781074742L;

    
}
