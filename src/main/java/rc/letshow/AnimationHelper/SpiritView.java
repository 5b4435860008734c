/*
 * A SurfaceView that runs its own render thread to advance and draw a set of ISpirit objects until
 * none is left or stop() is called. addSpirit() starts a spirit and queues it in a pending list
 * under monitorList_. On each frame the render thread merges that list into the working list
 * (swap), asks every spirit to advance and widen a dirty rect (calcFrame), drops finished spirits,
 * then draws inside the union of the previous and current dirty rects (render). start() spawns the
 * thread; run() waits for the surface, loops, and then either returns to idle and posts onStop,
 * or, after stop(), clears both lists and calls onStopUnExpect. An ACTION_DOWN touch is offered to
 * the working spirits in list order until one handles it.
 */
package rc.letshow.AnimationHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;

/**
 * 帧动画视图，在独立的渲染线程中计算并绘制所有spirit
 */
public class SpiritView extends SurfaceView implements Runnable, SurfaceHolder.Callback,
        View.OnTouchListener {
    public static final String TAG = "SpiritView";
    protected Thread _thread;
    /**
     * Target milliseconds per frame; with integer division 1000 / 30 gives 33.
     */
    protected int _sleep;
    /**
     * Set by the surface callbacks on the UI thread and polled by the render thread, which gives
     * up its loop as soon as it turns false.
     */
    protected boolean _surfaceCreated;

    /// 一个是工作列表，一个是待加入列表，渲染线程在swap()中把待加入的spirit并入工作列表
    protected List<ISpirit> _Spirites;
    /**
     * Pending list that addSpirit() fills from any thread; only swap() moves its entries into the
     * working list.
     */
    protected List<ISpirit> _SpiritesTmp;

    /**
     * Lets swap() skip taking the lock on frames where nothing was added; cleared together with
     * the pending list under monitorList_.
     */
    protected boolean _swapList;
    protected SurfaceHolder _surfaceHolder;

    public final static int STATE_IDLE = 0;
    public final static int STATE_WAITTING = 1;//已经调用了start，等待渲染线程运行
    public final static int STATE_WORKING = 2;//渲染线程已经运行
    public final static int STATE_STOP = 3;



    protected int _state = STATE_IDLE;
    /**
     * Guards the state changes between stop() and the start and end of run(), so a stop cannot
     * slip between the check and the update.
     */
    private Object monitor_ = new Object();
    /**
     * Guards both spirit lists; it is held for the whole of calcFrame, the drawing loop and touch
     * dispatch, so these never overlap.
     */
    private Object monitorList_ = new Object();


    /**
     * Posted to the UI thread at the end of a normal run so that onStop arrives there; stop()
     * removes it if it is still pending.
     */
    protected Runnable _stopNotifyRuannable = new Runnable() {

        @Override
        public void run() {
            if (_SpiritListener != null) {
                _SpiritListener.onStop(SpiritView.this);
            }
        }
    };

    /**
     * onStart is called on the thread that calls start(), onStop is posted to the UI thread, and
     * onStopUnExpect is called on the render thread after stop().
     */
    public static interface SpiritListener {
        void onStart(SpiritView sv);
        void onStop(SpiritView sv);
        void onStopUnExpect(SpiritView sv);
    }

    protected SpiritListener _SpiritListener;


    /**
     * Frames per second; it is read in init() and again when a run ends, so a new value takes
     * effect for the next run.
     */
    public static int DEFAULT_RENDER_FRAME_SPEED = 30;

    private int mClearColor = 0x0;

    public void setClearColor(int color) {
        mClearColor = color;
    }

    public SpiritView(Context context)
    {
        this(context, null);
    }

    public boolean isAnimationRunning() {
        return this._state == STATE_WORKING;
    }

    public SpiritView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor no holder callback is added and the lists stay null.
        if (!isInEditMode()) {
            init(context);
        }
    }

    protected void init(Context context) {
        _sleep = 1000 / DEFAULT_RENDER_FRAME_SPEED;
        _swapList = false;
        _Spirites = new LinkedList<ISpirit>();
        _SpiritesTmp = new ArrayList<ISpirit>();
        _surfaceHolder = getHolder();
        _surfaceHolder.addCallback(this);
        // A translucent surface placed on top of the window lets everything the spirits don't
        // paint show through.
        _surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
    }

    public void setSpiritListener(SpiritListener spiritListener) {
        _SpiritListener = spiritListener;
    }

    /**
     * The spirit's start() runs on the caller's thread before the spirit is queued; the render
     * thread is not started here, and the method always returns true.
     */
    public boolean addSpirit(ISpirit spirit) {

        spirit.start();
        synchronized(monitorList_) {
            _swapList = true;
            _SpiritesTmp.add(spirit);
        }
        return true;
    }

    /**
     * The flag is read without the lock, so a frame with nothing pending costs no locking; entries
     * are appended in the order they were added.
     */
    protected void swap() {
        if (_swapList) {
            synchronized(monitorList_) {
                for (int i = 0; i < _SpiritesTmp.size(); i++) {
                    _Spirites.add(_SpiritesTmp.get(i));
                }
                _SpiritesTmp.clear();
                _swapList = false;

                LogUtil.d(TAG, "swap,obj count:%d", _Spirites.size());
            }
        }

    }

    /**
     * Returns at once while a run is pending or active, so repeated calls never create a second
     * thread.
     */
    public void start() {
        if (_state == STATE_WORKING || _state == STATE_WAITTING) {
            LogUtil.e(TAG, "start,but state is %d", _state);
            return;
        }

        // A thread still finishing after stop() is waited for, so that only one thread renders.
        Thread prev = _thread;
        // The join is skipped on the render thread itself, for example when a listener calls
        // start() from onStopUnExpect, because a thread joining itself never returns.
        if (prev != null && prev != Thread.currentThread() && prev.isAlive()) {
            try {
                prev.join();
            } catch (InterruptedException e) {
                LogUtil.d(TAG, "start,InterruptedException");
            }
        }

        LogUtil.d(TAG, "start");
        // Both stop() and the end of a normal run hide the view, so it is shown again here.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);

        }

        // Set before the thread starts, so a second start() returns early even if run() has not
        // begun.
        _state = STATE_WAITTING;
        _thread = new Thread(this);
        _thread.start();
        if (_SpiritListener != null) {
            _SpiritListener.onStart(this);
        }

    }

    /**
     * The one-argument form never mutes; clickable installs this view as its own touch listener,
     * and not clickable removes it.
     */
    @Override
    public void setClickable(boolean clickable) {
        setClickable(clickable, false);
    }

    private boolean _muteAllEvent;
    /**
     * With mute set, onTouch returns true for every event, so views below receive none of them.
     */
    public void setClickable(boolean clickable, boolean mute) {
        setOnTouchListener(clickable ? this : null);
        _muteAllEvent = mute;
    }

    /**
     * 只处理ACTION_DOWN，交给各个spirit处理；mute时吞掉所有事件
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN reaches the spirits; every other action only returns the mute flag.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            LogUtil.d(TAG, "onTouch ACTION_DOWN");
            if (_state == STATE_STOP || !_surfaceCreated) {
                return _muteAllEvent;
            }


            boolean handled = handleTouchEvent(event.getX(), event.getY());
            if (_muteAllEvent) {
                handled = true;
            }
            return handled;
        }

        return _muteAllEvent;
    }

    /**
     * Walks the working list in insertion order and stops at the first spirit that returns true;
     * spirits still waiting in the pending list see no touch.
     */
    private boolean handleTouchEvent(float x, float y) {
        synchronized(monitorList_) {
            Iterator<ISpirit> it = _Spirites.iterator();
            while (it.hasNext()) {
                if (_state == STATE_STOP) {
                    return false;
                }

                if (!_surfaceCreated) {
                    return false;
                }

                boolean handled = it.next().onTouch(x ,y);
                if (handled) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only sets the state and hides the view without waiting for the thread; the render thread
     * sees STOP at its next check, clears both lists and calls onStopUnExpect.
     */
    public void stop() {
        LogUtil.d(TAG, "stop...");
        synchronized (monitor_) {
            _state = STATE_STOP;
        }

        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);
        }

        // Pending spirits are no longer merged during this run; they are cleared when run() ends.
        _swapList = false;
        // Prevents an onStop still pending from an earlier normal run from arriving after this
        // stop.
        removeCallbacks(_stopNotifyRuannable);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _surfaceCreated = true;
        LogUtil.d(TAG, "surfaceCreated,type:%d", getLayerType());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        LogUtil.d(TAG, "surfaceChanged,width:%d,height:%d", width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        _surfaceCreated = false;
        LogUtil.d(TAG, "surfaceDestroyed");
    }

    /**
     * Body of the render thread started by start().
     */
    @Override
    public void run() {
        LogUtil.d(TAG, "animation begin,obj:(%d,%d)", _Spirites.size(), _SpiritesTmp.size());

        // stop() may run between start() and this point; the thread then exits without entering
        // WORKING and without calling any listener.
        synchronized(monitor_) {
            if (_state == STATE_STOP) {
                return;
            }
            _state = STATE_WORKING;
        }

        // Polls every 10 ms until surfaceCreated() has run, giving up if stopped meanwhile.
        while (!_surfaceCreated) {
            try {
                //surface没有创建之前，干等着
                if (_state == STATE_STOP) {
                    return;
                }
                Thread.sleep(10);
            } catch (Exception e) {
            }

            if (_state == STATE_STOP) {
                break;
            }
        }



        LogUtil.d(TAG, "beign animation loop");
        loop();

        _sleep = 1000 / DEFAULT_RENDER_FRAME_SPEED;

        // The state check and the switch to IDLE run under monitor_, so stop() cannot interleave
        // with them.
        synchronized(monitor_) {
            if (_state == STATE_STOP) {
                synchronized(monitorList_) {
                    _Spirites.clear();
                    _SpiritesTmp.clear();
                }
                if (_SpiritListener != null) {
                    _SpiritListener.onStopUnExpect(this);
                }
            } else {
                // setVisibility is posted because this code runs on the render thread, not the UI
                // thread. A stopped run was already hidden by stop().
                post(new Runnable() {

                    @Override
                    public void run() {
                        setVisibility(View.INVISIBLE);
                    }
                });
                // IDLE lets the next start() create a new thread.
                _state = STATE_IDLE;
                if (_SpiritListener != null) {
                    post(_stopNotifyRuannable);
                }
            }
        }

        LogUtil.d(TAG, "animation end...");
    }

    /**
     * Each spirit advances by dt ms and grows the dirty rect; a spirit that returns false is
     * destroyed and removed at once. The result is false when the list is empty, or at once when
     * stopped or without a surface, and that ends loop(); for example, if the last spirit
     * finishes, the list is empty and the result is false.
     */
    protected boolean calcFrame(int dt, Rect dirty) {
        synchronized(monitorList_) {
            Iterator<ISpirit> it = _Spirites.iterator();
            while (it.hasNext()) {
                if (_state == STATE_STOP) {
                    return false;
                }
                if (!_surfaceCreated) {
                    return false;
                }

                ISpirit spirit = it.next();
                boolean running = spirit.onCalcFrame(dt, dirty);
                if (!running) {
                    spirit.destroy();
                    it.remove();
                }
            }
        }
        return !_Spirites.isEmpty();
    }

    /**
     * lockCanvas(dirty) limits redrawing to that rect, so only the area that changed is cleared
     * and painted.
     */
    protected void render(Rect dirty) {
        Canvas canvas = _surfaceHolder.lockCanvas(dirty);
        try {

            if (canvas != null) {
                //先清理，再填充底色
                canvas.drawColor(mClearColor, PorterDuff.Mode.CLEAR);
                // CLEAR mode first wipes the area to transparent; this second fill with the
                // default mode then paints the clear colour, which with the default 0 adds
                // nothing.
                canvas.drawColor(mClearColor);

                synchronized(monitorList_) {
                    Iterator<ISpirit> it = _Spirites.iterator();
                    while (it.hasNext() && _state != STATE_STOP) {
                        if (!_surfaceCreated) {
                            // Returning here still runs finally, so the locked canvas is always
                            // posted.
                            return;
                        }

                        it.next().onRender(canvas);
                    }
                }

            } else {
                LogUtil.e(TAG, "lockCanvas failed!");
            }
        }
        catch(Exception e) {
            // An exception from a spirit is only logged, so the thread goes on with the next
            // frame.
            ExceptionLogUtil.logException(e);
        }
        finally {
            //lockCanvas之后必须解锁提交
            if (canvas != null) {
                try {
                    _surfaceHolder.unlockCanvasAndPost(canvas);
                } catch(Exception e) {
                    ExceptionLogUtil.logException(e);
                }
            }

        }

    }

    public void requireSmoothRenderFrame() {
    }

    /**
     * Runs frames until stop(), loss of the surface or an empty working list; frame timing,
     * dirty-rect tracking and pacing all live here.
     */
    protected void loop() {
        long t0 = System.currentTimeMillis();
        long t1;

        Rect rc1 = new Rect();
        Rect rc0 = new Rect();
        Rect rcRender = new Rect();


        // An inverted rect (left = width, right = 0) is empty, so a union with it just gives the
        // other rect; e.g. on a 1080 x 1920 view it starts as (1080, 1920, 0, 0).
        rc0.set(getWidth(), getHeight(), 0, 0);



        // lockCanvas() without a rect covers the whole surface, unlike the later dirty-rect locks,
        // so earlier content outside the later dirty rects is wiped as well; this is done twice.
        if (_surfaceCreated) {
            //清理场景
            for (int i = 0; i < 2; i++) {
                Canvas canvas = null;
                canvas = _surfaceHolder.lockCanvas();

                if (canvas != null) {
                    canvas.drawColor(mClearColor, PorterDuff.Mode.CLEAR);
                    canvas.drawColor(mClearColor);
                    _surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
        while (_state != STATE_STOP) {

            t1 = System.currentTimeMillis();
            // dt is the time since the previous frame started, including that frame's sleep.
            int dt = (int)(t1 - t0);
            swap();

            if (_state == STATE_STOP) {
                break;
            }

            // Reset to inverted each frame so that only spirits that are still alive define this
            // frame's area.
            rc1.set(getWidth(), getHeight(), 0, 0);
            boolean tp = calcFrame(dt, rc1);
            if (!tp) {
                LogUtil.d(TAG, "calcFrame:false,break");
                break;
            }


            if (_state == STATE_STOP) {
                break;
            }


            //刷新区域取上一帧与本帧的并集
            rcRender.left = Math.min(rc0.left, rc1.left);
            rcRender.top = Math.min(rc0.top, rc1.top);
            rcRender.right = Math.max(rc1.right, rc0.right);
            rcRender.bottom = Math.max(rc1.bottom, rc0.bottom);

            // Keeping this frame's rect means the next frame redraws, and so erases, where spirits
            // are drawn now; e.g. previous (100,100,200,150) and current (120,100,220,150) render
            // (100,100,220,150).
            rc0.set(rc1);

            if (!_surfaceCreated) {
                break;
            }

            render(rcRender);

            if (!_surfaceCreated) {
                break;
            }

            if (_state == STATE_STOP) {
                break;
            }

            try {
                long t2 = System.currentTimeMillis();
                // Sleeps what is left of the frame budget: with _sleep 33 and 10 ms of work it
                // sleeps 23 ms, and after 40 ms of work it does not sleep.
                long sl = _sleep - (t2 - t1);

                if (sl > 0) {
                    Thread.sleep(sl);
                }
            } catch (InterruptedException e) {
                LogUtil.d(TAG, "render thread,InterruptedException");
            }


            t0 = t1;
        }
    }
}
