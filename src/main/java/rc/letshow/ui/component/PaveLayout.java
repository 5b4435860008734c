/*
 * Lays out children in one row spread across the width, with the first child at the left padding,
 * even gaps between children, and shorter children aligned to the bottom of the content area.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PaveLayout extends ViewGroup {

	public PaveLayout(Context context) {
		super(context);
	}

	public PaveLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PaveLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		int width = 0;
		int height = 0;
		// Unless both dimensions are exact, the wanted size is the sum of child widths by the
		// tallest child's height. Each exact dimension then overrides its own axis, and padding is
		// added only to the axes that are not exact.
		if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
			width = widthSize;
			height = heightSize;
		} else {
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				if (child.getMeasuredHeight() > height) {
					height = child.getMeasuredHeight();
				}
				width += child.getMeasuredWidth();
			}
		}
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			width += getPaddingLeft() + getPaddingRight();
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height += getPaddingTop() + getPaddingBottom();
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int childMarginLeft = 0;
		int childMarginRight = 0;
		int width = right - left;
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int realHeight = bottom - top - getPaddingTop() - getPaddingBottom();
		int count = getChildCount();
		if (count <= 0) {
			return;
		}
		View child = getChildAt(0);
		int realWidth = child.getMeasuredWidth();
		int realHeight2 = child.getMeasuredHeight();
		if (count == 1 ) {
			// A lone child is right-aligned: left works out to width - paddingRight - realWidth.
			left = paddingLeft +
					(width - childMarginLeft - childMarginRight - realWidth - paddingLeft - paddingRight);
			child.layout(left, paddingTop, left + realWidth, realHeight2 + paddingTop);
			return;
		} else if (count > 1) {
			// nothing to do here
		} else {
			return;
		}
		// children are spaced by the first child's width plus an even gap
		int spaceWidth = (width - childMarginLeft - childMarginRight - realWidth *count - paddingLeft - paddingRight)/(count - 1);
		left = paddingLeft;
		for (int index = 0; index < count; index++) {
			child = getChildAt(index);
			int childWidth = child.getMeasuredWidth();
			realHeight2 = child.getMeasuredHeight();
			// Shorter children are bottom-aligned, and a child at least as tall as the content
			// area is laid out at exactly that height.
			if (realHeight2 < realHeight) {
				child.layout(left, paddingTop + realHeight - realHeight2,
						left + childWidth, paddingTop + realHeight);
			} else {
				child.layout(left, paddingTop,
						left + childWidth,  paddingTop + realHeight);
			}
			left = left + realWidth + spaceWidth;
		}
	}
	
}
