/*
 * Keeps unread counts for four action bar tabs in static state and shows them as badges. Every
 * badge created for a tab stays in that tab's list, and each count change is applied to all of
 * them. Counts change only through the public increment and reset methods. They pass -1 for tabs
 * that must stay unchanged. addTabs attaches new badges and then reapplies the stored counts.
 */
package com.lo2.base;

import android.app.ActionBar;

import com.widget.badge.TabBadge;

import java.util.ArrayList;

public class TabBadgeManager {

	/**
	 * Lists grow on each addTabs call and are never cleared, so badges from earlier action bars
	 * keep being updated.
	 */
	private static ArrayList<TabBadge> firstTabBadges = new ArrayList<TabBadge>();
	private static ArrayList<TabBadge> secondTabBadges = new ArrayList<TabBadge>();
	private static ArrayList<TabBadge> thirdTabBadges = new ArrayList<TabBadge>();
	private static ArrayList<TabBadge> fourthTabBadges = new ArrayList<TabBadge>();

	/**
	 * Counts are static, so they outlive any single action bar and are reapplied by refreshAll.
	 */
	private static int firstTabCount = 0;
	private static int secondTabCount = 0;
	private static int thirdTabCount = 0;
	private static int fourthTabCount = 0;
	
	public void addTabs(ActionBar bar) {
		// Anything other than exactly four tabs adds no badges and leaves the stored counts
		// untouched.
		if (bar==null || bar.getTabCount() != 4) {
			return;
		} 
		
		// Each badge wraps the tab's custom view, so every tab must have a custom view set.
		firstTabBadges.add(new TabBadge(bar.getThemedContext(), bar.getTabAt(0).getCustomView()));
		secondTabBadges.add(new TabBadge(bar.getThemedContext(), bar.getTabAt(1).getCustomView()));
		thirdTabBadges.add(new TabBadge(bar.getThemedContext(), bar.getTabAt(2).getCustomView()));
		fourthTabBadges.add(new TabBadge(bar.getThemedContext(), bar.getTabAt(3).getCustomView()));

		refreshAll();
		
	}
	
	private static void updateCounts(int tab1Count, int tab2Count, int tab3Count, int tab4Count) {
		// A negative count means leave this tab alone; zero or more is shown and stored.
		if (tab1Count >=0 && firstTabBadges != null) {
			setBadge(firstTabBadges, tab1Count);
			firstTabCount = tab1Count;
		}
		if (tab2Count >=0 && secondTabBadges != null) {
			setBadge(secondTabBadges, tab2Count);
			secondTabCount = tab2Count;
		}
		if (tab3Count >=0 && thirdTabBadges != null) {
			setBadge(thirdTabBadges, tab3Count);
			thirdTabCount = tab3Count;
		}
		if (tab4Count >=0 && fourthTabBadges != null) {
			setBadge(fourthTabBadges, tab4Count);
			fourthTabCount = tab4Count;
		}
		
	}
	
	/**
	 * Reapplies the stored counts to every badge, so newly added badges show current values at
	 * once.
	 */
	private static void refreshAll() {
		if (firstTabBadges != null) {
			setBadge(firstTabBadges, firstTabCount);
		}
		if (secondTabBadges != null) {
			setBadge(secondTabBadges, secondTabCount);
		}
		if (thirdTabBadges != null) {
			setBadge(thirdTabBadges, thirdTabCount);
		}
		if (fourthTabBadges != null) {
			setBadge(fourthTabBadges, fourthTabCount);
		}		
	}
	
	public static void incrementFirstTab() {
		// For example, with a count of 2 this passes 3 for the first tab and -1 for the others, so
		// every first-tab badge shows "3".
		updateCounts(firstTabCount + 1, -1,-1,-1);
		
	}

	public static void incrementSecondTab() {
		updateCounts(-1, secondTabCount + 1, -1,-1);

	}

	public static void incrementThirdTab() {
		updateCounts(-1, -1, thirdTabCount + 1,-1);

	}
	
	public static void resetFirstTab() {
		updateCounts(0,-1,-1,-1);
	}
	
	public static void resetThirdTab() {
		updateCounts(-1,-1,0,-1);
	}
	
	private static void setBadge(ArrayList<TabBadge> badges, int count) {
		// Zero hides the badges instead of showing "0"; any other count is shown as text.
		if (count==0) {
			for (TabBadge badge : badges) {
				badge.hide();
			}
		} else {
			for (TabBadge badge : badges) {
				badge.setText(String.valueOf(count));
				badge.show();
			}
		}

	}

}
