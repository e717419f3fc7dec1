/*
 * Sizes an ImageView from its drawable's intrinsic proportions. The constructor reads the match
 * flags, an optional ancestor id and two ratios from styled attributes once. onMeasure first works
 * out the content box (spec size minus padding) and may narrow it to a fraction of that ancestor's
 * size. It then derives one or both dimensions so the drawable keeps its shape, and passes exact
 * specs to ImageView's own measuring. When no flag applies, or the drawable has no usable
 * intrinsic size, it measures as a plain ImageView.
 */
package com.mivorio.dev653890.app649692;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 0x01 of the match-size attribute; when it is set alone, height is derived from the
	 * available width.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * -1 when the attribute is absent, which turns off the ancestor limit altogether.
	 */
	private final int parentViewId;
	/**
	 * Share of the ancestor's width this view may use, default 1.0; when both ratios are 1.0 the
	 * ancestor search is skipped even if an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableResources.Attrs.AspectRatioImageView, defStyle, 0);

		// index 0: match size flags, 1: height ratio, 2: parent view id, 3: width ratio
		matchWidth = ((a.getInt(0, 0) & 0x01) == 0x01);
		matchHeight = ((a.getInt(0, 0) & 0x02) == 0x02);
		parentViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);

		// Recycling must come after every read, since the TypedArray goes back to a shared pool.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		/* compute constraintWidth from widthMeasureSpec */
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);

		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);

		int pH = getPaddingLeft() + getPaddingRight();
		int pV = getPaddingTop() + getPaddingBottom();

		double constraintWidth = MeasureSpec.getSize(widthMeasureSpec)-pH;
		double constraintHeight = MeasureSpec.getSize(heightMeasureSpec)-pV;

		if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parent chain to the first ancestor with the matching id; if none
			// matches, the constraints stay as computed above.
			View parent = (View)getParent();
			while (parent != null) {
				if (parent.getId() == parentViewId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead.
						// Example: ancestor 600, widthRatio 0.5, horizontal padding 20 gives 280,
						// so a 500 constraint becomes 280.
						double parentConstraintWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
						parentConstraintWidth *= widthRatio;
						parentConstraintWidth -= pH;
                        // The ancestor can only narrow the constraint, never widen it, and a
                        // non-positive result is ignored.
                        if (parentConstraintWidth > 0 && constraintWidth > parentConstraintWidth) {
							constraintWidth = parentConstraintWidth;
                        }
						double parentConstraintHeight = params.height > 0 ? params.height : parent.getMeasuredHeight();
						parentConstraintHeight *= heightRatio;
						parentConstraintHeight -= pV;
                        if (parentConstraintHeight > 0 && constraintHeight > parentConstraintHeight) {
							constraintHeight = parentConstraintHeight;
                        }
					}
					break;
				}
				parent = (View)parent.getParent();
			}
		}

        Drawable d = getDrawable();

        if (d != null) {
			if (matchWidth && matchHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so they fall through to the
				// default measure.
				if (iw > 0 && ih > 0) {
					// A larger box ratio means the box is relatively wider than the drawable, so
					// height binds. Example: box 400x200 (ratio 2), drawable 100x100 (ratio 1)
					// gives yScale 2 and a 200x200 result.
					double c_ratio = Math.abs(constraintWidth / constraintHeight);
					double d_ratio = Math.abs(iw / ih);

					double xScale;
					double yScale;
					// scale by whichever dimension constrains the drawable more
					if (c_ratio > d_ratio) {
                        yScale = Math.abs(constraintHeight / ih);
						xScale = yScale;
					}
					else {
                        xScale = Math.abs(constraintWidth / iw);
						yScale = xScale;
					}

					// Adding 0.5 before the int cast rounds to nearest; padding is added back
					// because the scale was computed on the content box.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (iw * xScale + 0.5) + pH, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (ih * yScale + 0.5) + pV, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (matchWidth) {
				double iw = d.getIntrinsicWidth();

				if (iw > 0) {
					// Example: constraintWidth 300 and a 150x100 drawable give h = 300 * 100 / 150
					// = 200.
					double h = constraintWidth * d.getIntrinsicHeight() / iw;

					// The incoming width spec is passed through unchanged; only the height is
					// forced exact.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (h + 0.5) + pV, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (matchHeight) {
				double ih = d.getIntrinsicHeight();

				if (ih > 0) {
					double w = constraintHeight * d.getIntrinsicWidth() / ih;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (w + 0.5) + pH, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
        }

		// Reached when there is no drawable, no match flag, or no positive intrinsic size on the
		// dimension used.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
