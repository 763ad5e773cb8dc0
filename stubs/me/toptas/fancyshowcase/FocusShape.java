/* Stand-in for FancyShowCaseView (not served): the shape drawn around the focused view. */
package me.toptas.fancyshowcase;

public enum FocusShape {
	CIRCLE,
	ROUNDED_RECTANGLE
}
