/*
 * Transparent SurfaceView drawn above other views that registers with SurfaceRenderThread while
 * its surface exists and unregisters when the surface is destroyed. Each render() call locks the
 * canvas, clears it and passes it to render(Canvas), which subclasses override to draw; the
 * _destroy flag keeps render() away from a surface that is gone.
 */
package rc.letshow.AnimationHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ImageSurfaceView extends SurfaceView implements SurfaceHolder.Callback  {
	public static final String TAG = "ImageSurfaceView";
    protected SurfaceHolder _surfaceHolder;
    /**
     * Starts true and is false only between surfaceCreated and surfaceDestroyed.
     */
    protected boolean _destroy;
    private Paint _Paint = new Paint();
    
	public ImageSurfaceView(Context ctx,AttributeSet attrs){
		super(ctx,attrs);
		init(ctx);
	}
	
	public ImageSurfaceView(Context context) {
		super(context);
		init(context);
	}
	
	protected void init(Context context){
		_destroy = true;
        _surfaceHolder = getHolder();
        _surfaceHolder.addCallback(this);
        _surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true); 
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_destroy = false;
		SurfaceRenderThread.inst().addSurfaceView(ImageSurfaceView.this);
		Log.d(TAG,"getLayerType:"+getLayerType());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		_destroy = true;
		SurfaceRenderThread.inst().removeSurfaceView(ImageSurfaceView.this);
	}

	public void render(){
		
		if(_destroy){
			return;
		}
		
        Canvas cas 	= _surfaceHolder.lockCanvas();
        try{
        	if(cas != null){
				// CLEAR mode wipes the previous frame to full transparency, whereas the default
				// blending of a transparent color would leave old pixels in place.
				cas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				render(cas);
			}else{
				Log.e(TAG,"lockCanvas failed!");
			}
        }catch (Exception e){
        	e.printStackTrace();
        }finally{
        	// The canvas is posted back even when drawing throws, but only if lockCanvas returned
        	// one.
        	if(cas != null){
        		_surfaceHolder.unlockCanvasAndPost(cas);
        	}
        }
	}
	
    protected void render(Canvas cas) {
    	_Paint.setColor(Color.RED);
    	cas.drawCircle(160,120,30, _Paint);
		
		cas.drawText("abcdefg", 10, 120, _Paint);
	}

}
