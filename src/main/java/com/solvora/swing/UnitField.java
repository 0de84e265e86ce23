package com.solvora.swing;

import com.solvora.convert.Value;
import com.solvora.convert.Value.Type;
import com.solvora.convert.Value.Unit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A combination {@link JTextField} and {@link JComboBox} that allows input of
 * certain {@link Value}s in the form of a floating point number and
 * drop-down units to match any of the types {@link Value} supports, such as
 * {@link Type#MASS} or {@link Type#LENGTH}.
 * 
 */
public class UnitField extends JPanel
  {
    private static final long serialVersionUID = -1369143921749457916L;

    private static final Map<Type, Unit[]> TYPE_CHOICES = new HashMap<Type, Unit[]>();

    /**
     * Groups every Unit by its Type, in the declaration order of Unit.values(). A Type with no
     * Unit gets no entry, so a field built for it passes null to the combo box.
     */
    static
      {
        Map<Type, List<Unit>> byType = new HashMap<Type, List<Unit>>();
        for (Unit u : Unit.values())
          {
            final Type unitType = u.type();
            List<Unit> list = byType.get(unitType);
            if (list == null)
              byType.put(unitType, list = new ArrayList<Unit>());
            list.add(u);
          }
        for (Map.Entry<Type, List<Unit>> e : byType.entrySet())
          {
            List<Unit> v = e.getValue();
            Unit[] u = new Unit[v.size()];
            v.toArray(u);
            TYPE_CHOICES.put(e.getKey(), u);
          }
      }

    /**
     * Demo window with one field for each of four types.
     */
    public static void main(String[] args)
      {
        JFrame f = new JFrame("Unit Testing");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel p = new JPanel(new GridLayout(0, 1));
        p.add(new UnitField(Type.MASS));
        p.add(new UnitField(Type.LENGTH));
        p.add(new UnitField(Type.TEMPERATURE));
        p.add(new UnitField(Type.LUMINOSITY));
        f.setContentPane(p);
        f.pack();
        f.setVisible(true);
      }

    /** Constructor for a user-interface component that can be used to modify a
     * value.
     * 
     * @param type
     *            The {@link Type} of value this field will accept (the units).
     *            The user can change the unit via the dropdown on the right,
     *            but the field always expects units of the given {@link Type}.
     */
    public UnitField(Type type)
      {
        super(new BorderLayout());
        this.type = type;
        text = new JTextField(4);
        text.setFont(font);
        text.getDocument().addDocumentListener(entryHandler);
        // The first unit of the type starts out selected. oldUnits records it as the unit that
        // value is expressed in.
        units = new JComboBox<Unit>(TYPE_CHOICES.get(type));
        units.setFont(font);
        units.setRenderer(new UnitsRenderer());
        units.addItemListener(conversionListener);
        // Units stay disabled until the text parses, so there is never a conversion of a number
        // that was never entered.
        units.setEnabled(false);
        oldUnits = (Unit) units.getSelectedItem();
        add(BorderLayout.WEST, new JLabel(type + ": "));
        add(BorderLayout.CENTER, text);
        add(BorderLayout.EAST, units);
      }

    /** Set the value of this field to an arbitrary floating point number.
     * 
     * @param value
     *            The value to set.
     * @return This runtime object.
     */
    public UnitField setValue(double value)
      {
        text.setText(String.valueOf(this.value = value));
        return this;
      }

    /** Set the value of this field to a floating point number with specific
     * units.
     * 
     * @param value
     *            The value to set.
     * @param unit
     *            The units to use.
     * @return This runtime object.
     */
    public UnitField setValue(double value, Unit unit)
      {
        if (unit.type() != type)
          throw new IllegalArgumentException("Expected a unit of type " + type + ", not " + unit.type());
        // The listener is detached so this programmatic selection converts nothing.
        units.removeItemListener(conversionListener);
        text.setText(String.valueOf(this.value = value));
        units.setSelectedItem(unit);
        oldUnits = unit;
        units.addItemListener(conversionListener);
        return this;
      }

    /** Set the value of this field from a composite number-and-unit string.
     * 
     * @param valuePlusUnit
     *            The string to parse.
     * @return This runtime object.
     */
    public UnitField setValue(String valuePlusUnit)
      {
        return setValue(Value.parse(valuePlusUnit, type));
      }

    /** Set the value of this field from a {@link Value} instance.
     * 
     * @param value
     *            The value to set.
     * @return This runtime object.
     */
    public UnitField setValue(Value value)
      {
        return setValue(value.doubleValue(), value.unit());
      }

    /** Get a new {@link Value} from this field.
     * 
     * @return A new {@link Value}.
     */
    public Value getValue()
      {
        // Built from the last value that parsed. Text shown in red does not reach it.
        return new Value(getDouble(), getUnit());
      }

    /** Get the units type from the field.
     * 
     * @return The current selected units in the drop-down.
     */
    public Unit getUnit()
      {
        return (Unit) units.getSelectedItem();
      }

    /** Get the floating point number content of the field.
     * 
     * @return The floating point number in the field, without the units.
     */
    public double getDouble()
      {
        return value;
      }

    private class EntryHandler implements DocumentListener
      {
        @Override
        public void changedUpdate(DocumentEvent e)
          {
            process();
          }

        @Override
        public void insertUpdate(DocumentEvent e)
          {
            process();
          }

        @Override
        public void removeUpdate(DocumentEvent e)
          {
            process();
          }

        private void process()
          {
            // Only typing by the user is parsed. Programmatic setText calls, from setValue or from
            // a conversion, happen while the text field lacks focus and are skipped here, so they
            // cause no re-entry.
            if (text.isFocusOwner())
              {
                String s = text.getText();
                try
                  {
                    // A bare number is taken in the currently selected unit.
                    value = Double.parseDouble(s);
                    text.setForeground(normalColor);
                    units.setEnabled(true);
                  }
                catch (Exception x)
                  {
                    try
                      {
                        // Otherwise the text may carry its own unit of the same type. oldUnits is
                        // updated before the selection, so the item event that follows finds
                        // nothing to convert.
                        final Value v = Value.parse(s, oldUnits.type());
                        value = v.doubleValue();
                        oldUnits = v.unit();
                        units.setSelectedItem(oldUnits);
                        text.setForeground(normalColor);
                        units.setEnabled(true);
                      }
                    catch (Exception ex)
                      {
                        // On failure, value keeps the last good number, and units are disabled so
                        // that stale number cannot be converted.
                        text.setForeground(errorColor);
                        units.setEnabled(false);
                      }
                  }
              }
          }

        private final Color normalColor = Color.BLACK;
        private final Color errorColor = Color.RED;
      }

    private class ConversionListener implements ItemListener
      {
        @Override
        public void itemStateChanged(ItemEvent e)
          {
            // Converts only when the user picks a unit. A change fires two item events, and the
            // second finds toUnits equal to oldUnits, so the value is converted once.
            if (units.isFocusOwner())
              try
                {
                  final Unit toUnits = (Unit) units.getSelectedItem();
                  if (toUnits != oldUnits)
                    {
                      final double v = oldUnits.convert(value, toUnits);
                      System.err.println("Convert " + value + " " + oldUnits.suffix() + " to " + v + " " + toUnits.suffix());
                      // The new text lands while the combo box has focus, so EntryHandler does not
                      // parse it back.
                      text.setText(String.valueOf(value = v));
                      oldUnits = toUnits;
                    }
                }
              catch (Exception x)
                {
                  // On failure, value and oldUnits are left as they were.
                  x.printStackTrace();
                }
          }
      }

    private double value;
    /**
     * The unit that value is currently expressed in, used as the source of the next conversion.
     */
    private Unit oldUnits;
    private final Type type;
    private final JTextField text;
    private final JComboBox<Unit> units;
    private final EntryHandler entryHandler = new EntryHandler();
    private final ConversionListener conversionListener = new ConversionListener();
    private static final Font font = new Font("SansSerif", Font.PLAIN, 11);

    /** This class is used to render the units in our {@link JComboBox}.
     */
    private class UnitsRenderer extends JLabel implements ListCellRenderer<Unit>
      {
        private static final long serialVersionUID = -9144168476692220531L;

        UnitsRenderer()
          {
            setOpaque(true);
          }

        @Override
        public Component getListCellRendererComponent(JList<? extends Unit> list, Unit value,
                                                      int index, boolean isSelected,
                                                      boolean hasFocus)
          {
            setText(value.suffix());
            if (isSelected)
              {
                setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
              }
            else
              {
                setForeground(list.getForeground());
                setBackground(list.getBackground());
              }
            return this;
          }
      }
  }
