/*
 * Holds a list of regex Patterns that callers can iterate. addTo and save do nothing, and no
 * method in this class adds to the list, so it starts empty.
 */
package com.solvora.boxer.config.option;

import com.solvora.boxer.config.Option;
import com.solvora.swing.Form;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

// This is just a sketch yet, not the real thing.
class ExclusionFilter implements Option, Iterable<Pattern>
    {
    @Override
    public Iterator<Pattern> iterator()
        { return this.exclude.iterator(); }

    @Override
    public void addTo(Form form)
        {
        
        }
    
    @Override
    public void save()
        {
        
        }
    
    private final List<Pattern> exclude = new ArrayList<>();
    }
