package com.solvora.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A type-safe "Recent Documents" menu, which handles a <tt>List</tt>
 * of recent elements, and enforces a maximum number.
 *
 * @param <T> the element type which matches the "T" of the list returned by
 * getAllRecent()
 */
public class JRecentMenu<T> extends JMenu
{
	public JRecentMenu()
	{
		// Passing null as the clear name means no clear item and no separator are ever added.
		this("Recent",10,null);
	}

	/**
	 * @param title the name of the menu
	 * @param maxItems the maximum number of items to show in the menu
	 * @param clearName the name of the "clear" option at the end of the list,
	 * which when selected will trigger removeAllRecent()
	 */
	public JRecentMenu(String title, int maxItems, String clearName)
	{
		super(title);
		this.maxEntryCount=maxItems;
		if (clearName==null)
		{
			clearMenu=null;
		}
		else
		{
			clearMenu=new JMenuItem(clearName);
			clearMenu.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					removeAllRecent();
				}
			});
		}
	}

	/**
	 * Matches the source of an <tt>ActionEvent</tt>
	 * against our internal list of items, and if a match is found
	 * (because it equals the <tt>JMenuItem</tt> behind the entry),
	 * then return the <T> for the item.  Otherwise, return null.
	 *
	 * @param eventSource the thing that was clicked (the source of an <tt>ActionEvent</tt>)
	 * @return the <T> the menu entry correlates to, or null if no match was found
	 */
	public T matchItem(Object eventSource)
	{
		// Matches by identity against the JMenuItem held in each entry, so only the exact item
		// object that fired the event matches.
		for (Entry e : items)
		{
			if (e.getJMenuItem()==eventSource) return e.getItem();
		}
		return null;
	}

	/**
	 * @return the recent items
	 */
	public synchronized List<T> getAllRecent()
	{
		List<T> result=new ArrayList<T>();
		for (Entry e : items)
		{
			result.add(e.getItem());
		}
		return result;
	}

	/**
	 * Set the recently-opened items, as they would appear in a list from getAllRecent()
	 *
	 * @param items the list of items to set
	 */
	public synchronized void setRecent(List<T> items)
	{
		// Existing entries are discarded first, so this replaces the list rather than merging into
		// it; a null list just leaves the menu empty.
		removeAllRecent();
		if (items!=null)
		{
			// Only listeners registered on this menu at this moment are copied onto each new item;
			// listeners added later reach only items created afterwards.
			ActionListener[] listeners=getActionListeners();
			for (T v : items)
			{
				if (v==null) continue;
				this.items.add(new Entry(v,listeners));
				// Stops once the list reaches maxEntryCount, so later items in the argument are
				// dropped.
				if (this.items.size()>=maxEntryCount) break;
			}
			rebuildMenu();
		}
	}

	/**
	 * Add the item (or move it) to the top of the menu
	 *
	 * @param item the item to add or move
	 */
	public synchronized void addRecent(T item)
	{
		if (item==null) return;
		int count=items.size();
		for (int i=0; i<count; ++i)
		{
			Entry e=items.get(i);
			// Duplicates are found with equals(), not identity; a match already at the top leaves
			// the menu untouched.
			if (e.getItem().equals(item))
			{
				if (i>0)
				{
					items.remove(i);
					items.add(0,e);
					rebuildMenu();
				}
				return;
			}
		}
		Entry e=new Entry(item,getActionListeners());
		items.add(0,e);
		// The oldest entries sit at the end, so trimming from there keeps the newest maxEntryCount
		// items.
		while (items.size()>maxEntryCount)
		{
			e=items.remove(items.size()-1);
			clean(e);
		}
		rebuildMenu();
	}

	/**
	 * Empty the "recently opened" list
	 */
	public synchronized void removeAllRecent()
	{
		if (items.size()>0)
		{
			for (Entry e : items)
			{
				clean(e);
			}
			removeAll();
			items.clear();
		}
		rebuildMenu();
	}

	/**
	 * Rebuild the menu UI now
	 */
	private void rebuildMenu()
	{
		removeAll();
		for (Entry e : items)
		{
			add(e.getJMenuItem());
		}
		if ((items.size()>0)&&(clearMenu!=null))
		{
			addSeparator();
			add(clearMenu);
		}
	}

	/**
	 * Clean up (remove) listeners of an
	 * entry about to be thrown away.
	 *
	 * @param e the entry being discarded
	 */
	private void clean(Entry e)
	{
		// Strips every listener, including the Entry itself, so a discarded item no longer calls
		// back into the menu.
		JMenuItem jmi=e.getJMenuItem();
		for (ActionListener l : jmi.getActionListeners())
		{
			e.getJMenuItem().removeActionListener(l);
		}
	}

	/**
	 * Encapsulates the object being managed by the menu, and what it looks like
	 * in the menu UI.
	 */
	private class Entry implements ActionListener
	{
		Entry(T item, ActionListener[] listeners)
		{
			this.item=item;
			menuItem=new JMenuItem(item.toString());
			// The entry listens to its own item, so choosing an item moves it to the top of the
			// list.
			menuItem.addActionListener(this);
			for (ActionListener l : listeners)
			{
				menuItem.addActionListener(l);
				System.out.println("Added ActionListener to "+item);
			}
		}

		T getItem() { return item; }

		JMenuItem getJMenuItem() { return menuItem; }

		@Override
		public void actionPerformed(ActionEvent e)
		{
			T item=matchItem(e.getSource());
			if (item!=null)
			{
				addRecent(item);
			}
		}

		private final T item;
		private final JMenuItem menuItem;
	}

	private final int maxEntryCount;
	private final JMenuItem clearMenu;
	private final List<Entry> items=new ArrayList<Entry>();

	private static final long serialVersionUID=-7726650810680095587L;
}
