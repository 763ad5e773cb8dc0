/* Stand-in for FancyShowCaseView (not served): a dimmed overlay on the activity that outlines the focused
 * view and shows a title; a tap closes it and the queue shows the next. */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FancyShowCaseView extends FrameLayout implements View.OnClickListener {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private View focus;
	private FocusShape shape = FocusShape.CIRCLE;
	private FancyShowCaseQueue queue;

	FancyShowCaseView(final Activity activity) {
		super(activity);
		setBackgroundColor(0xB0000000);
		setWillNotDraw(false);
		setOnClickListener(this);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setColor(Color.WHITE);
		final TextView title = new TextView(activity);
		title.setTextColor(Color.WHITE);
		addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	private TextView getTitleView() {
		return (TextView) getChildAt(0);
	}

	void show(final FancyShowCaseQueue queue) {
		this.queue = queue;
		((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onClick(final View view) {
		((ViewGroup) getParent()).removeView(this);
		queue.show();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final int[] at = new int[2];
		final int[] self = new int[2];
		focus.getLocationOnScreen(at);
		getLocationOnScreen(self);
		final RectF rect = new RectF(at[0] - self[0], at[1] - self[1], at[0] - self[0] + focus.getWidth(), at[1] - self[1] + focus.getHeight());
		if (shape == FocusShape.CIRCLE) {
			canvas.drawCircle(rect.centerX(), rect.centerY(), Math.max(rect.width(), rect.height()) / 2, paint);
		} else {
			canvas.drawRoundRect(rect, 16, 16, paint);
		}
	}

	public static class Builder {
		private final FancyShowCaseView view;

		public Builder(final Activity activity) {
			view = new FancyShowCaseView(activity);
		}

		public Builder focusOn(final View focus) {
			view.focus = focus;
			return this;
		}

		public Builder title(final String title) {
			view.getTitleView().setText(title);
			return this;
		}

		public Builder focusShape(final FocusShape shape) {
			view.shape = shape;
			return this;
		}

		/**
		 * The style argument is ignored in this stub, which applies only the gravity; the library
		 * also sets the title's text appearance from it.
		 */
		public Builder titleStyle(final int style, final int gravity) {
			((LayoutParams) view.getTitleView().getLayoutParams()).gravity = gravity;
			return this;
		}

		public FancyShowCaseView build() {
			return view;
		}
	}
}
