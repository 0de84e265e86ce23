/*
 * An editable setting: addTo puts its widgets on a Form, and save persists their values.
 */
package com.solvora.boxer.config;

import com.solvora.swing.Form;

public interface Option
    {
    public void addTo(Form form);
    
    public void save();
    }
