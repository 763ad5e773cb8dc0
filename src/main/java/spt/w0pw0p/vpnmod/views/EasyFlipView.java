/*
 * A frame layout that shows one of its first two children at a time: it hides the second once
 * inflated, and each flip swaps which of the two is visible.
 */
package spt.w0pw0p.vpnmod.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

//Two sides, one shown at a time
public class EasyFlipView extends FrameLayout {
	public EasyFlipView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Assumes the layout gives at least two children; with fewer, getChildAt returns null and
		// this throws.
		getChildAt(1).setVisibility(View.GONE);
	}

	public void flipTheView() {
		final View front = getChildAt(0);
		// Only VISIBLE counts as shown, so a front left INVISIBLE is made visible by the next
		// flip.
		final boolean frontShown = front.getVisibility() == View.VISIBLE;
		front.setVisibility(frontShown ? View.GONE : View.VISIBLE);
		getChildAt(1).setVisibility(frontShown ? View.VISIBLE : View.GONE);
	}
}
