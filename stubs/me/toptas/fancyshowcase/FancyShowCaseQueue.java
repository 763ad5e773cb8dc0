/* Stand-in for FancyShowCaseView (not served): shows its showcases one after another. */
package me.toptas.fancyshowcase;

import java.util.LinkedList;

public class FancyShowCaseQueue {
	private final LinkedList<FancyShowCaseView> queue = new LinkedList<>();

	public FancyShowCaseQueue add(final FancyShowCaseView view) {
		queue.add(view);
		return this;
	}

	public void show() {
		if (!queue.isEmpty()) {
			queue.poll().show(this);
		}
	}
}
