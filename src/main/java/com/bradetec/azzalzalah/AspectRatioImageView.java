/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio. A bit mask attribute picks
 * which measured side is kept, and the other side is derived from the drawable's intrinsic size;
 * with both bits set, the image is scaled to fit inside both. Optionally, an ancestor view named
 * by id, scaled by width and height ratios, caps the space available. All the work happens in
 * onMeasure, which rewrites the specs as EXACTLY before handing them to ImageView.
 */
package com.bradetec.azzalzalah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
	extends ImageView {

	private final boolean widthFixed;
	private final boolean heightFixed;
	/**
	 * -1, the default when the attribute is absent, means no ancestor bound is applied.
	 */
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(
			attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// fixedSides is a bit mask: 1 keeps the width spec and derives height, 2 the reverse, 3
		// fits both.
		widthFixed = (typedArray.getInt(R.styleable.AspectRatioImageView_fixedSides, 0) & 1) == 1;
		heightFixed = (typedArray.getInt(R.styleable.AspectRatioImageView_fixedSides, 0) & 2) == 2;
		relativeToId = typedArray.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_relativeWidthRatio, 1);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_relativeHeightRatio, 1);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The modes are read but not used; only the sizes drive the result.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Padding is removed so the ratio math applies to the content area and is added back when
		// the final specs are built.
		double resizedWidth = (double)MeasureSpec.getSize(widthMeasureSpec) -
			horizontalPadding;
		double resizedHeight =
			((double)MeasureSpec.getSize(heightMeasureSpec)) -
			verticalPadding;

		// Both ratios at 1 skip the ancestor search entirely, even when relativeToId is set.
		if (relativeToId != -1 && (widthRatio != 1 || heightRatio != 1)) {

			View ancestor = (View)getParent();

			// Walks up the parent chain until a view with the matching id is found, or a non-View
			// parent ends the walk with null.
			while (ancestor != null && ancestor.getId() != relativeToId) {
				ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
			}

			if (ancestor != null) {
				ViewGroup.LayoutParams params = ancestor.getLayoutParams();
				if (params != null) {
					double resizedWidthA = 0;
					// A positive fixed layout size is preferred; wrap or match values are
					// negative, so the measured size is used instead. Example: params.width 400,
					// widthRatio 0.5, padding 20 gives 180.
					if (params.width > 0) {
						resizedWidthA = params.width * widthRatio - horizontalPadding;
					} else {
						resizedWidthA =	ancestor.getMeasuredWidth() * widthRatio - horizontalPadding;
					}
					double resizedHeightA = 0;
					if (params.height > 0) {
						resizedHeightA = params.height * heightRatio - verticalPadding;
					} else {
						resizedHeightA = ancestor.getMeasuredHeight() * heightRatio - verticalPadding;
					}
					// The ancestor bound can only shrink the available space, never grow it, and
					// non-positive bounds are ignored.
					if (resizedHeightA > 0 && resizedHeight > resizedHeightA) {
						resizedHeight = resizedHeightA;
					}
					if (resizedWidthA > 0 && resizedWidth > resizedWidthA) {
						resizedWidth = resizedWidthA;
					}
				}
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Fit mode uses the smaller scale factor. Example: space 300 by 400, drawable 200 by
			// 100, gives ratios 1.5 and 4, so fitRatio is 1.5 and the size is 300 by 150 plus
			// padding.
			if (widthFixed && heightFixed) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size (-1) fall back to normal ImageView
				// measuring.
				if (w > 0 && h > 0) {
					double fitRatio = Math.min(Math.abs(resizedWidth / w), Math.abs(resizedHeight / h));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w * fitRatio + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(h * fitRatio + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFixed) {
				double w = drawable.getIntrinsicWidth();
				if (w > 0) {
					// Height is derived from the possibly ancestor-clamped width, and the added
					// 0.5 rounds to the nearest pixel. Example: width 300, drawable 200 by 100,
					// gives 300*100/200+0.5 = 150.5, so 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(resizedWidth * drawable.getIntrinsicHeight() / w + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFixed) {
				double h = drawable.getIntrinsicHeight();
				if (h > 0) {
					// Mirror of the width case: width is derived from the available height times
					// the drawable's width-to-height ratio, rounded to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(resizedHeight * drawable.getIntrinsicWidth() / h + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
