/*
 * Declares the contract for an animated element: timing, movement and scaling setup, lifecycle
 * control, touch handling, per-frame calculation against a timeline and bounds, and drawing onto a
 * Canvas.
 */
package rc.letshow.AnimationHelper;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

public interface ISpirit {
	void setOnSpiritEventListener(OnSpiritEventListener listener);
	
	void setDuration(int duration);
	
	void setDuration(int duration,int outDelay);
	
	void setDuration(int inDelay,int duration,int outDelay);
	
	void setSize(int width,int height);
	
	void translate(PointF from,PointF to);
	
	void scale(float from,float to);
	
	void setClickable(boolean clickable);
	
	void start();
	
	void stop();
	
	void reset();
	
	void destroy();
	
	boolean onTouch(float x,float y);
	
	boolean onCalcFrame(int timeline,Rect range);
	
	void onRender(Canvas surface);
	
	/**
	 * Both callbacks receive the element that raised the event, so one listener can serve several
	 * elements.
	 */
	public interface OnSpiritEventListener{
		void onDestroy(ISpirit spirit);
		void onClick(ISpirit spirit);
	}
}
