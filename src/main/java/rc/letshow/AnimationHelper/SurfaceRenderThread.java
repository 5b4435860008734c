/*
 * One shared thread redraws every registered ImageSurfaceView, calling render() about every 66 ms
 * plus the time the drawing takes. Adding and removing edit a pending list under _monitor and set
 * _swapList; each loop copies the pending list over the render list, so only the render thread
 * reads the render list. start() creates a thread only when none is running, and stop() empties
 * the pending list and lets run() end.
 */
package rc.letshow.AnimationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 多个SurfaceView，对应一个线程
 */
public class SurfaceRenderThread implements Runnable {
    /**
     * Shared instance; every caller goes through inst().
     */
    static SurfaceRenderThread g_SurfaceRenderThread = new SurfaceRenderThread();
    public static SurfaceRenderThread inst() {
        return g_SurfaceRenderThread;
    }

    protected boolean _keepRun;
    protected Object _monitor = new Object();

    protected List<ImageSurfaceView> _ImageSurfaceViewList = new ArrayList<ImageSurfaceView>();
    protected List<ImageSurfaceView> _ImageSurfaceViewListTmp = new ArrayList<ImageSurfaceView>();

    protected boolean _swapList = false;
    /**
     * True from start() until run() ends, so start() can tell whether a thread is still running.
     */
    protected boolean _start = false;
    public void start() {

        // _start stays true until run() returns, so a start() right after stop() keeps the
        // running thread going instead of creating a new one.
        synchronized( _monitor ) {
            _keepRun = true;
            if (!_start) {
                _start = true;
                // A new thread begins with an empty render list until the next swap copies in the
                // pending list.
                _ImageSurfaceViewList.clear();
                new Thread(this).start();
            }
        }
    }

    public void stop() {
        // The loop exits after its current sleep; the views must be added again after a later
        // start().
        _keepRun = false;
        synchronized( _monitor ) {
            _swapList = true;
            _ImageSurfaceViewListTmp.clear();
        }
    }

    public void addSurfaceView(ImageSurfaceView ImageSurfaceView) {
        synchronized( _monitor ) {
            _swapList = true;
            _ImageSurfaceViewListTmp.add(ImageSurfaceView);
        }
    }

    public void removeSurfaceView(ImageSurfaceView ImageSurfaceView) {
        synchronized( _monitor ) {
            _swapList = true;
            _ImageSurfaceViewListTmp.remove(ImageSurfaceView);
        }
    }

    @Override
    public void run() {
        while (_keepRun) {
            loop();

            try {
                Thread.sleep(66);
            } catch (Exception e) {

            }
        }
        // If start() was called after the while condition failed, _start was still true and
        // start() created no thread, so a replacement thread is created here.
        synchronized( _monitor ) {
            if (_keepRun) {
                new Thread(this).start();
            } else {
                _start = false;
            }
        }
    }

    protected void loop() {
        //有变化时，用临时列表替换渲染列表
        if (_swapList) {
            synchronized( _monitor ) {
                // The render list is replaced with the pending list's content, not merged with it;
                // the pending list keeps the full set of views.
                _ImageSurfaceViewList.clear();
                // Copied under the lock, but render() below runs without it, so add and remove
                // never wait for drawing.
                for (int i = 0; i < _ImageSurfaceViewListTmp.size(); i++) {
                    _ImageSurfaceViewList.add(_ImageSurfaceViewListTmp.get(i));
                }

                _swapList = false;
            }
        }

        for (int i = 0; i < _ImageSurfaceViewList.size(); i++) {
            _ImageSurfaceViewList.get(i).render();
        }
    }
}
