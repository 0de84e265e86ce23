/*
 * Runs a step-by-step wizard: pages are stacked as cards in a scrolling panel above Back, Next,
 * Finish and Cancel buttons. CardLayout reports no index, so curPageIndex tracks the shown card
 * and must be moved in step with every card move. Each added page gets the shared PageController
 * as listener. A page calls setReady to enable or disable Next, or Finish on the last page, while
 * updateButtons rereads isOK whenever the shown page changes. Finish and Cancel reach registered
 * ActionListeners as events whose commands isFinished and isCanceled test.
 */
package com.solvora.swing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Guide is a multi-panel container which walks users through stepwise decisions, where each step
 * may be optional or value-dependent.
 */
public class Guide extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * True only while the constructor adds its own children; afterwards every add override treats
	 * the component as a Page, and a non-Page fails the cast.
	 */
	private boolean isInitializing = true;
	/**
	 * Index into pages of the shown card, or -1 when there are no pages.
	 */
	private int curPageIndex = -1;
	private final CardLayout cards;
	private final JPanel pagePanel;
	private final JPanel buttonBar;
	private final JButton backButton;
	private final JButton nextButton;
	private final JButton finishButton;
	private final JButton cancelButton;
	private final PageStateListener controller;
	/**
	 * When set, addPage moves past a current page that is already OK as soon as the page after it
	 * is added.
	 */
	private final boolean skipReadyPages;
	private final List<Page> pages;
	private final List<ActionListener> actionListeners = new ArrayList<ActionListener>();

	public Guide() {
		this(false);
	}

	public Guide(boolean skipReadyPages) {
		this(skipReadyPages, null);
	}

	public Guide(boolean skipReadyPages, Icon[] iconsBackNextFinishCancel) {
		super(new BorderLayout());

		// Fields and initializers:
		this.skipReadyPages = skipReadyPages;
		buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pages = new ArrayList<Page>();
		curPageIndex = -1;
		controller = new PageController();

		// Create buttons:
		Icon back, next, finish, cancel;
		// A shorter array leaves the remaining buttons without icons; a null array loads the
		// bundled images.
		if (iconsBackNextFinishCancel != null) {
			back = (iconsBackNextFinishCancel.length > 0 ? iconsBackNextFinishCancel[0] : null);
			next = (iconsBackNextFinishCancel.length > 1 ? iconsBackNextFinishCancel[1] : null);
			finish = (iconsBackNextFinishCancel.length > 2 ? iconsBackNextFinishCancel[2] : null);
			cancel = (iconsBackNextFinishCancel.length > 3 ? iconsBackNextFinishCancel[3] : null);
		} else {
			back = Images.getIcon("/img/icon_back.png");
			next = Images.getIcon("/img/icon_next.png");
			finish = Images.getIcon("/img/icon_accept.png");
			cancel = Images.getIcon("/img/icon_cancel.png");
		}
		// A one-row grid gives the four buttons equal widths; the flow layout around it aligns
		// them right.
		JPanel buttonGrid = new JPanel(new GridLayout(1, 0));
		buttonGrid.add(backButton = new JButton("Back", back));
		buttonGrid.add(nextButton = new JButton("Next", next));
		buttonGrid.add(finishButton = new JButton("Finish", finish));
		buttonGrid.add(cancelButton = new JButton("Cancel", cancel));
		buttonBar.add(buttonGrid);

		// Setup layout:
		pagePanel = new JPanel(cards = new CardLayout());
		add(new JScrollPane(pagePanel), BorderLayout.CENTER);
		add(buttonBar, BorderLayout.SOUTH);
		// From here on, add calls insert pages. Until a page arrives, Back and Next are disabled
		// and Finish is hidden, so Cancel is the only button that works.
		isInitializing = false;
		backButton.setEnabled(false);
		nextButton.setEnabled(false);
		finishButton.setVisible(false);

		// Setup events:
		backButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// updateButtons disables Back on the first page and hides Next on the last, so
				// these card moves never wrap around.
				cards.previous(pagePanel);
				curPageIndex--;
				updateButtons();
			}
		});
		nextButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cards.next(pagePanel);
				curPageIndex++;
				updateButtons();
			}
		});
		final Guide guide = this;
		finishButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Finish events carry id 1 and Cancel events id 0; listeners tell them apart by
				// command through isFinished and isCanceled.
				ActionEvent event = new ActionEvent(guide, 1, "FINISHED");
				for (ActionListener l : actionListeners) {
					l.actionPerformed(event);
				}
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ActionEvent event = new ActionEvent(guide, 0, "CANCELED");
				for (ActionListener l : actionListeners) {
					l.actionPerformed(event);
				}
			}
		});
	}

	public void addActionListener(ActionListener l) {
		actionListeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		actionListeners.remove(l);
	}

	public boolean isFinished(ActionEvent e) {
		return "FINISHED".equals(e.getActionCommand());
	}

	public boolean isCanceled(ActionEvent e) {
		return "CANCELED".equals(e.getActionCommand());
	}

	@Override
	public void add(Component c, Object x) {
		// Every add overload works this way: the JPanel version during construction and page
		// insertion after it, with any constraint argument ignored.
		if (isInitializing) {
			super.add(c, x);
		} else {
			addPage((Page)c);
		}
	}

	@Override
	public void add(Component c, Object x, int n) {
		if (isInitializing) {
			super.add(c, x, n);
		} else {
			addPage((Page)c, n);
		}
	}

	@Override
	public Component add(Component c) {
		if (isInitializing) {
			return super.add(c);
		} else {
			return addPage((Page)c);
		}
	}

	@Override
	public Component add(String s, Component x) {
		if (isInitializing) {
			return super.add(s, x);
		} else {
			return addPage((Page)x);
		}
	}

	@Override
	public Component add(Component x, int n) {
		if (isInitializing) {
			return super.add(x, n);
		} else {
			return addPage((Page)x, n);
		}
	}

	@Override
	public void remove(int n) {
		// n counts pages, not the guide's own children.
		removePage(pages.get(n));
	}

	@Override
	public void remove(Component c) {
		removePage((Page)c);
	}

	public Page addPage(Page page) {
		return addPage(page, pages.size());
	}

	public Page addPage(Page page, int n) {
		// Inserts into the list and the card panel at the same position, so card order matches
		// page order; an n past the end throws before anything changes.
		pages.add(n, page);
		page.addPageStateListener(controller);
		pagePanel.add(page, n);
		if (curPageIndex < 0) {
			pagePanel.setVisible(true);
			curPageIndex = 0;
			cards.first(pagePanel);
		} else if (n == 0) {
			// The new first page is shown.
			curPageIndex = 0;
			cards.first(pagePanel);
		} else if (n <= curPageIndex) {
			// The shown page moved one place on.
			curPageIndex++;
		}
		if (skipReadyPages) {
			// This holds only when the current page is second to last. For example, page 0 is
			// shown and OK, a second page is added, 0 + 2 == 2, and the guide moves on to page 1.
			if (curPageIndex + 2 == pages.size()) {
				Page p = pages.get(curPageIndex);
				if (p.isOK()) {
					curPageIndex++;
					cards.next(pagePanel);
				}
			}
		}
		updateButtons();
		return page;
	}

	public void removePage(Page page) {
		int pageIndex = pages.indexOf(page);
		if (pageIndex >= 0) {
			pages.remove(pageIndex);
			page.removePageStateListener(controller);
			pagePanel.remove(page);
			// Removing an earlier page keeps the shown page. Removing the current page shows the
			// page before it, or the new first page; removing the last page gives -1 and hides all
			// buttons.
			if (curPageIndex > pageIndex) {
				curPageIndex--;
			} else if (curPageIndex == pageIndex) {
				// Example: removing the shown page 2 of 4 leaves 3 pages and shows index
				// min(max(1, 0), 2) = 1; removing the shown page 0 of 3 shows the new page 0.
				curPageIndex = Math.min(Math.max(pageIndex - 1, 0), pages.size() - 1);
				// CardLayout shows cards only by name or by stepping, so this restarts at the
				// first card and steps forward curPageIndex times.
				cards.first(pagePanel);
				for (int i = 0; i < curPageIndex; i++) {
					cards.next(pagePanel);
				}
			}
			updateButtons();
		}
	}

	@Override
	public void removeAll() {
		removeAllPages();
	}

	public void removeAllPages() {
		// Detaching the controller means later setReady calls from removed pages no longer change
		// the buttons.
		for (Page page : pages) {
			page.removePageStateListener(controller);
		}
		pages.clear();
		pagePanel.removeAll();
		// Buttons need updating only if a page was shown; Cancel stays visible either way.
		if (curPageIndex >= 0) {
			curPageIndex = -1;
			updateButtons();
		}
	}

	/**
	 * Sets every button from curPageIndex alone: Back is disabled on the first page, Next shows on
	 * every page but the last, Finish only on the last, and the shown button's enabled state
	 * follows the page's isOK.
	 */
	private void updateButtons() {
		if (curPageIndex < 0) {
			backButton.setVisible(false);
			nextButton.setVisible(false);
			finishButton.setVisible(false);
		} else {
			Page page = pages.get(curPageIndex);
			backButton.setVisible(true);
			backButton.setEnabled(curPageIndex > 0);
			if (curPageIndex + 1 < pages.size()) {
				nextButton.setVisible(true);
				nextButton.setEnabled(page.isOK());
				finishButton.setVisible(false);
			} else {
				nextButton.setVisible(false);
				finishButton.setVisible(true);
				finishButton.setEnabled(page.isOK());
			}
		}
	}

	/**
	 * Base for wizard steps: subclasses report readiness through isOK, which is read when the page
	 * is shown, and through setReady while it is shown. The listener methods are private but
	 * reachable from Guide, which registers its controller when the page is added.
	 */
	public static abstract class Page extends JPanel {
		private static final long serialVersionUID = 1L;

		public Page() {
			super(new BorderLayout());
		}

		public Page(LayoutManager layout) {
			super(layout);
		}

		protected final void setReady(boolean isReady) {
			// Sends READY or NEEDY to every registered listener; a page not yet in a guide has
			// none.
			PageStateEvent e = new PageStateEvent(this, isReady ? PageStateEvent.Type.READY : PageStateEvent.Type.NEEDY);
			notifyPageStateListeners(e);
		}

		private final void notifyPageStateListeners(PageStateEvent e) {
			for (PageStateListener l : psListeners) {
				l.pageStateChanged(e);
			}
		}

		private final void addPageStateListener(PageStateListener l) {
			psListeners.add(l);
		}

		private final void removePageStateListener(PageStateListener l) {
			psListeners.remove(l);
		}

		private final List<PageStateListener> psListeners = new ArrayList<Guide.PageStateListener>();

		public abstract boolean isOK();
	}

	private static class PageStateEvent extends EventObject {
		private static final long serialVersionUID = 1L;

		public static enum Type {
			READY, NEEDY
		}

		private Type type;

		PageStateEvent(Page source, Type type) {
			super(source);
			this.type = type;
		}

		public Page getPage() {
			return (Page)getSource();
		}

		public Type getType() {
			return type;
		}
	}

	private interface PageStateListener {
		public void pageStateChanged(PageStateEvent e);
	}

	private class PageController implements PageStateListener {
		@Override
		public void pageStateChanged(PageStateEvent e) {
			Page page = e.getPage();
			PageStateEvent.Type type = e.getType();
			// Only the current page's state drives the buttons.
			if (pages.indexOf(page) != curPageIndex) {
				return;
			}
			switch (type) {
			case READY:
				// READY enables whichever of Next or Finish is showing for the current position;
				// NEEDY below disables it.
				if (curPageIndex + 1 < pages.size()) {
					nextButton.setEnabled(true);
				} else {
					finishButton.setEnabled(true);
				}
				break;
			case NEEDY:
				if (curPageIndex + 1 < pages.size()) {
					nextButton.setEnabled(false);
				} else {
					finishButton.setEnabled(false);
				}
				break;
			default:
				System.err.println("Unexpected page state event signal: " + type);
				break;
			}
		}
	}
}
