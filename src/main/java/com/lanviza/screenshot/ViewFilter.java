package com.lanviza.screenshot;

import android.view.View;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The views the app keeps out of the recording (trackView, trackViewId or a secure-view log line):
 * they are masked in screenshots, their text is left out of the view tree and touches on them are
 * not recorded.
 */
public class ViewFilter {
	/**
	 * Weak keys, so a tracked view is not kept alive by the session.
	 */
	private final WeakHashMap<View, Boolean> views = new WeakHashMap<View, Boolean>();
	/**
	 * Matched by View.getId(), so every view with a tracked id is hidden.
	 */
	private final Set<Integer> viewIds = new HashSet<Integer>();

	public synchronized void addTrackedView(View view) {
		views.put(view, Boolean.TRUE);
	}

	public synchronized void addViewId(Integer id) {
		viewIds.add(id);
	}

	public synchronized boolean shouldHide(View view) {
		return views.containsKey(view) || viewIds.contains(view.getId());
	}

	/**
	 * True when the view or one of its parents is hidden; a null view (no view under the touch) is
	 * recorded.
	 */
	public boolean shouldIgnoreTouch(View view) {
		// Walks up through View parents; the root's parent is not a View, which ends the walk.
		for (View v = view; v != null; v = (v.getParent() instanceof View) ? (View) v.getParent() : null) {
			if (shouldHide(v)) {
				return true;
			}
		}
		return false;
	}
}
