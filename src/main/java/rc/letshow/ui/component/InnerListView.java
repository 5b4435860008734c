/*
 * A ListView that, once first laid out, looks up its nearest PinScrollView ancestor and registers
 * itself with it. While registered, each scroll callback that finds the first row flush with the
 * top of the list calls routeTouchToChild(false) on that ancestor. isAcceptMotionEvent offers
 * callers the same top-of-list test, so they can decide whether a down event should go to the
 * list.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

import rc.letshow.common.utils.LogUtil;

public class InnerListView extends ListView {
    public static final String TAG = "InnerListView";

    /**
     * Nearest PinScrollView ancestor, found once after the first global layout. It stays null when
     * there is none, and in that case no scroll listener is set.
     */
    private PinScrollView   _pinSrollView = null;
    private boolean _ingoreTouchEvent = false;

    public InnerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public InnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }
    public InnerListView(Context context) {
        super(context);

        init();
    }

    private void init(){
        // Parents are known only once the view is in a laid-out hierarchy, so the search waits for
        // the first global layout. The listener is removed straight away so the search runs only
        // once; the older method name is used below Jelly Bean.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // 查找PinScrollView
                ViewParent parent = getParent();
                while (parent != null) {
                    if (parent instanceof PinScrollView) {
                        _pinSrollView = (PinScrollView)parent;
                        _pinSrollView.registeInnerScrollView(InnerListView.this);
                        break;
                    }
                    parent = parent.getParent();
                }

                if(_pinSrollView != null) {
                    setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // The flag is cleared on every scroll callback and set again only
                            // while the first row's top is 0.
                            if(_pinSrollView == null) return;
                            _ingoreTouchEvent = false;
                            // Here firstVisibleItem is 0, so getChildAt(0) is the first row. A top
                            // of 0 means the list is scrolled fully up, while a row scrolled
                            // partly off the top has a negative top.
                            if(firstVisibleItem == 0) {
                                View firstVisibleItemView = getChildAt(firstVisibleItem);
                                if (firstVisibleItemView != null) {
                                    int itemTop = firstVisibleItemView.getTop();

                                    LogUtil.d(TAG, "onScroll,firstVisibleItem:%d,ScrollY:%d,firstItemTop:%d", firstVisibleItem, getScrollY(), itemTop);
                                    if(itemTop == 0){
                                        _pinSrollView.routeTouchToChild(false);
                                        _ingoreTouchEvent = true;
                                    }
                                }
                            }
                        }
                    });
                }

                LogUtil.d(TAG, "PinScrollView:%d", _pinSrollView == null ? 0 : 1);
            }
        });
    }

    /**
     * Both touch overrides only log and then defer to ListView.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        LogUtil.d(TAG, "onInterceptTouchEvent:%d", ev.getAction());
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        LogUtil.d(TAG, "onTouchEvent:%d,(%f,%f)--->", ev.getAction(), ev.getX(), ev.getY());
        boolean retval = super.onTouchEvent(ev);
        LogUtil.d(TAG, "onTouchEvent:%b<<<", retval);

        return retval;
    }

    /**
     * Returns false only for a down event while the first row is visible with its top at 0,
     * meaning the list cannot scroll further up. Every other case returns true, including move
     * events and an empty list where getChildAt(0) is null.
     */
    public boolean isAcceptMotionEvent(boolean bDownEvent) {
        if(bDownEvent && getFirstVisiblePosition() == 0) {
            View firstVisibleItemView = getChildAt(0);
            if (firstVisibleItemView != null) {
                int itemTop = firstVisibleItemView.getTop();
                if(itemTop == 0){
                    return false;
                }
            }
        }

        return true;
    }
}
