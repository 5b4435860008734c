/*
 * A ScrollView that scrolls its content only until a chosen "pin" view reaches the top, then
 * forwards further drags to registered inner list views. All added children go into one internally
 * created vertical LinearLayout. setPinViewID installs a layout listener that records the pin
 * view's top as the scroll limit and sizes the grow view to fill the viewport below the pin.
 * onOverScrolled clamps scrolling at that limit and turns routing on once it is reached. While
 * routing is on, onTouchEvent hands events to the first shown inner list that accepts them, and
 * routeTouchToChild(false) during a press restarts the ScrollView's own drag.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.common.utils.LogUtil;

public class PinScrollView extends ScrollView
{
	public final static String TAG = "PinScrollView" ;
	/**
	 * Top of the pin view inside the root layout, used as the largest allowed scrollY; it stays 0
	 * until the layout listener sees a pin view with nonzero height.
	 */
	private int _pinMarginTotal ;
	private int _pinMarginOffset ;
	private int _pinViewID ;
	private int _growViewID ;
	private LinearLayout _rootView ;
	
	/**
	 * When true, onTouchEvent tries to hand events to an inner list before scrolling itself.
	 */
	private boolean _bTouchRouteToChild = false ; 
	private List<InnerListInfo> _innerScrollView = new ArrayList<InnerListInfo>() ;
	/**
	 * Points at the event being handled only while onTouchEvent is routing it, so
	 * routeTouchToChild can resend it if routing is switched off mid-gesture; otherwise null.
	 */
	MotionEvent _current_route_action = null ;
	
	/**
	 * Y of the previous routed event, compared with the current one to tell drag direction.
	 */
	private float _lastMotionY ;
	
	/**
	 * True between a down and the matching up or cancel, whether seen in intercept or touch
	 * handling.
	 */
	boolean _bPress ;
	
	public PinScrollView(Context context) {
		super(context);
		createRootView() ;
	}

	public PinScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createRootView() ;
	}

	public PinScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createRootView() ;
	}
	
	/**
	 * Each addView overload redirects to the inner root layout, so layouts declaring children of
	 * this view actually fill the root layout.
	 */
	@Override
	public void addView(View child) {
		_rootView.addView(child) ;
	}

	@Override
	public void addView(View child, int index) {
		_rootView.addView(child, index) ;
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		_rootView.addView(child, params) ;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		_rootView.addView(child, index, params) ;
	}

	public void setPinViewID(int pinViewID, int scrollGrowViewID)
	{
		_pinViewID = pinViewID ;
		_growViewID = scrollGrowViewID ;
		
		// The listener stays registered, so it runs after every layout pass; the early return
		// keeps it from resizing again when the pin position has not changed.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout()
			{
				View pinView = findViewById(_pinViewID) ;
				View growView = findViewById(_growViewID) ;
				if ( pinView.getHeight() > 0 )
				{
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)pinView.getLayoutParams() ;
					int pinViewTop = pinView.getTop() ;
					// Skipping unchanged positions matters because setLayoutParams below requests
					// another layout, which would otherwise repeat indefinitely.
					if ( pinViewTop == _pinMarginTotal )
						return ;
					
					_pinMarginTotal = pinViewTop ;
					_pinMarginOffset = 0 ;
					
					// The root layout's parent is this ScrollView, so this is the visible viewport
					// height.
					int scrollViewHeight = ((View)_rootView.getParent()).getHeight() ;
					ViewGroup.LayoutParams growViewParams = growView.getLayoutParams() ;
					// Makes the pin and grow views fill the viewport exactly when scrolled to the
					// pin. Example: viewport 800, pin top 300, grow top 360 gives 800 - 60 = 740.
					growViewParams.height = scrollViewHeight - ( growView.getTop() - pinView.getTop() ) ;
					growView.setLayoutParams(growViewParams) ;
					LogUtil.d(TAG, "onGlobalLayout,pinMargin:%d,scrollViewHeight:%d,scrollChildHeight:%d", 
							_pinMarginTotal, scrollViewHeight,scrollViewHeight + pinView.getTop() ) ;
				}
				else
				{
					LogUtil.d(TAG, "onGlobalLayout,growView height:0" ) ;
				}
			}
		});
	}
	
	/**
	 * Records the inner list with its offset from this view in window coordinates at call time;
	 * routeToChild recomputes the offset on every event.
	 */
	public void registeInnerScrollView(InnerListView view)
	{
		int[] offsetInWin = {0,0} ;
		int[] offsetInWin2 = {0,0} ;
		getLocationInWindow(offsetInWin) ;
		view.getLocationInWindow(offsetInWin2) ;
		InnerListInfo info = new InnerListInfo() ;
		info._view = view ;
		info._offsetX = offsetInWin2[0] - offsetInWin[0] ;
		info._offsetY = offsetInWin2[1] - offsetInWin[1] ;
		_innerScrollView.add(info) ;
	}
	
	/**
	 * Writes the child's position relative to this view into offset, as a difference of window
	 * locations. Example: this at (0,100), child at (20,400) gives (20,300).
	 */
	private void getChildViewOffset(View childView, int[] offset)
	{
		int[] offsetInWin = {0,0} ;
		int[] offsetInWin2 = {0,0} ;
		getLocationInWindow(offsetInWin) ;
		childView.getLocationInWindow(offsetInWin2) ;
		offset[0] = offsetInWin2[0] - offsetInWin[0] ;
		offset[1] = offsetInWin2[1] - offsetInWin[1] ;
	}

	public void routeTouchToChild(boolean bTouchRouteToChild)
	{
		LogUtil.d(TAG, "ingnoreInterceptTouch:%b", bTouchRouteToChild) ;
		boolean bLastIgnoredInterepectTouch = _bTouchRouteToChild ;
		_bTouchRouteToChild = bTouchRouteToChild ;
		
		// Only a switch from on to off during a press needs work: the held event is fed to the
		// ScrollView's intercept logic as a cancel and then a down, so its drag tracking restarts
		// at the current finger position.
		if ( bLastIgnoredInterepectTouch && !bTouchRouteToChild && _bPress )
		{
			if ( _current_route_action != null )
			{
				LogUtil.d(TAG, "fire cancel,down to self") ;
				_current_route_action.setAction(MotionEvent.ACTION_CANCEL) ;
				super.onInterceptTouchEvent(_current_route_action) ;
				_current_route_action.setAction(MotionEvent.ACTION_DOWN) ;
				super.onInterceptTouchEvent(_current_route_action) ;
				
			}
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Press tracking is updated here as well, because the ScrollView may see a down in
		// intercept before any onTouchEvent call.
		if ( ev.getAction() == MotionEvent.ACTION_DOWN )
		{
			_bPress = true ;
		}
		else if ( ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() ==MotionEvent.ACTION_UP )
		{
			_bPress = false ;
		}
		
		LogUtil.d(TAG, "onInterceptTouchEvent:%d", ev.getAction() ) ;
		return super.onInterceptTouchEvent(ev) ;
	}
	
	//if route ev to child, return true. or return false.
	private boolean routeToChild(MotionEvent ev)
	{
		// Only the first shown inner list is considered; the loop breaks after it whether or not
		// it accepted the event, and hidden lists are logged and skipped.
		for ( int i = 0; i < _innerScrollView.size(); ++i )
		{
			InnerListInfo info = _innerScrollView.get(i) ;
			InnerListView view = info._view ;
			if ( view.isShown() )
			{
				int[] offset = {0,0} ;
				getChildViewOffset(info._view,offset) ;
				float offsetX = offset[0] ;
				float offsetY = offset[1] ;

				// A larger Y than last time means the finger moves down; the inner list decides
				// from this direction whether it wants the event.
				boolean bMoveDown = (int) ev.getY() > _lastMotionY ;
				_lastMotionY = ev.getY() ;
				boolean bAccept = view.isAcceptMotionEvent(bMoveDown) ;
				LogUtil.d(TAG, "child view isAcceptMotionEvent(%d):%b,scrolldown:%b", ev.getAction(), bAccept, bMoveDown) ;
				if ( bAccept )
				{
					// Shifts the event into the child's coordinates for dispatch; the matching
					// shift after dispatch restores it for the caller.
					ev.offsetLocation(-offsetX, -offsetY) ;
					// On the first move after routing begins, the child gets a cancel, a down and
					// then the move, so it starts a new gesture at the current point.
					if ( _bFirstChangeRouteEv && ev.getAction() == MotionEvent.ACTION_MOVE )
					{
						LogUtil.d( TAG, "onTouchEvent:%d,route to child,curScroll(%d,%d)", ev.getAction(),getScrollX(), getScrollY());
						ev.setAction(MotionEvent.ACTION_CANCEL);
						view.dispatchTouchEvent(ev);
						ev.setAction(MotionEvent.ACTION_DOWN);
						view.dispatchTouchEvent(ev);
						ev.setAction(MotionEvent.ACTION_MOVE);
						view.dispatchTouchEvent(ev);
						_bFirstChangeRouteEv = false ;
					}
					else
						view.dispatchTouchEvent(ev) ;
					ev.offsetLocation(offsetX, offsetY);
					return true ;
				}
				break ;
			}
			else
				LogUtil.e(TAG, "not found visiable view!") ;
		}
		
		return false ;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		
		if ( ev.getAction() == MotionEvent.ACTION_DOWN )
		{
			_bPress = true ;
			// Seeds the direction check in routeToChild with the press position.
			_lastMotionY = ev.getY() ;
		}
		else if ( ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() ==MotionEvent.ACTION_UP )
		{
			_bPress = false ;
		}
		
		boolean bRouteToChild = false ;
		if ( _bTouchRouteToChild )
		{
			// Cleared right after routing so routeTouchToChild never resends an event that is no
			// longer being handled.
			_current_route_action = ev ;
			bRouteToChild = routeToChild(ev) ;
			if ( bRouteToChild )
			{
				// When a routed gesture ends, the flag is re-armed for the next one and the
				// ScrollView's intercept state receives a cancel so its own drag ends too; the
				// action is then set back to up.
				if (ev.getAction() == MotionEvent.ACTION_UP) 
				{
					_bFirstChangeRouteEv = true ;
					ev.setAction(MotionEvent.ACTION_CANCEL) ;
					super.onInterceptTouchEvent(ev) ;
					ev.setAction(MotionEvent.ACTION_UP) ;
				}
			}
			_current_route_action = null ;
		}
		
		if ( bRouteToChild )
			return true ;
		
		// Any event the ScrollView handles itself re-arms the synthetic down for the next time
		// routing takes over.
		_bFirstChangeRouteEv = true ;
		boolean bRet = super.onTouchEvent(ev) ;
		
		LogUtil.d( TAG, "onTouchEvent:%d,ret:%b", ev.getAction(), bRet );
		return bRet ;
	}
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) 
	{
		int lastScrollY = getScrollY() ;
		LogUtil.d(TAG, "onOverScrolled,scrollY from-to:(%d,%d),max:%d", lastScrollY, scrollY, _pinMarginTotal ) ;
		// Caps scrolling at the pin position. Example: pin at 300 and requested 340 gives 300.
		int finalScrollY = (scrollY > _pinMarginTotal ? _pinMarginTotal : scrollY) ; 
		super.onOverScrolled(scrollX, finalScrollY, clampedX, clampedY);
		int truly_scrollY = getScrollY() ;
		
		// Routing is switched on only when the content scrolled further down and reached the pin;
		// scrolling back up never turns it on here.
		if ( truly_scrollY > lastScrollY )
		{
			if( truly_scrollY >= _pinMarginTotal )
				routeTouchToChild(true) ;
		}
	}

	private boolean _bFirstChangeRouteEv = true ;
	/**
	 * Called from every constructor; the null check keeps the root layout single. super.addView is
	 * needed because this class's addView overrides would insert into the root layout itself.
	 */
	private void createRootView()
	{
		if ( _rootView == null )
		{
			_rootView = new LinearLayout(getContext()) ;
			_rootView.setOrientation(LinearLayout.VERTICAL) ;
			// The root layout is given a fixed height of 5000 pixels with full width.
			super.addView(_rootView,-1,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,5000)) ;
		}
	}
	
	
	/**
	 * Holder for one registered inner list and its offset at registration time.
	 */
	class InnerListInfo{
		int _offsetX ;
		int _offsetY ;
		InnerListView _view ;
	}
}
