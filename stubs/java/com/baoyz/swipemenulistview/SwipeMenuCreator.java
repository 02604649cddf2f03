/*
 * Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry
 * reachable here serves: a small working replacement written from this app's calls.
 */
package com.baoyz.swipemenulistview;

/** Builds the menu that a left swipe shows behind a row. */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
