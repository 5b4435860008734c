/*
 * Gives an image view press feedback. While a touch is down it dims the image, or the background
 * when there is no image, and restores full opacity on release or cancel.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class RCImageButton extends ImageView
				implements View.OnTouchListener {

	private Drawable _drawable;

	public RCImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,  defStyle);

		init();
	}

	public RCImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public RCImageButton(Context context) {
		super(context);

		init();
	}

	/**
	 * The view registers itself as its touch listener, so setting another touch listener elsewhere
	 * removes the dimming.
	 */
	private void init() {
		setOnTouchListener(this);
	}

	/**
	 * Puts the current drawable back to full opacity without waiting for a touch to end.
	 */
	public void reset() {
		_drawable = getDrawable();
		if (_drawable == null) _drawable = getBackground();

		if (_drawable != null) _drawable.setAlpha(255);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The drawable is fetched on every event, so an image set between press and release is the
		// one restored.
		_drawable = getDrawable();
		if (_drawable == null) _drawable = getBackground();

		if (_drawable == null) return false;

		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_drawable.setAlpha(120); // 0-255
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_drawable.setAlpha(255);
				break;
		}

		// Returns false so the view's own touch handling, and with it click handling, still runs.
		return false;
	}
}
