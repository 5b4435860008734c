/*
 * Displays its drawable scaled to fill the padded view while keeping its aspect ratio, cropping
 * the overflow on one axis, and uses bit flags to choose which part stays visible. The flags come
 * from the cropMode attribute or from setCropFrag. The scale type is forced to MATRIX because
 * applyCropFrag builds the image matrix itself, and it recomputes that matrix after every layout
 * and on each flag change.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import rc.letshow.ui.R;

/**
 * 带剪裁功能的ImageView<br>
 * 
 * <ul>
 * <li>通过xml的cropFrag属性指定裁剪位置</li>
 * <li>注意：<strong>scaleType总是被强制为MATRIX类型</strong></li>
 * </ul>
 * 
 *
 */
public class CroppedImageView extends ImageView {
	
	/**
	 * Bit flags combined with OR; the horizontal and vertical choices are resolved separately.
	 */
	public static final int CROP_LEFT = 1;
	public static final int CROP_TOP = 1 << 1;
	public static final int CROP_RIGHT = 1 << 2;
	public static final int CROP_BOTTOM = 1 << 3;
	public static final int CROP_CENTER_HORIZONTAL = 1 << 4;
	public static final int CROP_CENTEL_VERTICAL = 1 << 5;
	private static final int CROP_BASE = CROP_LEFT;
	private static final int CROP_DEFAULT = CROP_CENTEL_VERTICAL | CROP_CENTER_HORIZONTAL;

	@SuppressWarnings("unused")
	private static final String TAG = "CroppedImageView";
	
	private int mCropFrag = CROP_DEFAULT;
	private Matrix mMatrix = new Matrix();

	public CroppedImageView(Context context) {
		this(context, null);
	}
	
	public CroppedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CroppedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setScaleType(ScaleType.MATRIX);
		
		if (attrs != null) {
	        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CroppedImageView);
	        mCropFrag = a.getInt(R.styleable.CroppedImageView_cropMode, CROP_DEFAULT);
	        a.recycle();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyCropFrag();
	}
	
	public void setCropFrag(int frag) {
		mCropFrag = frag;
		applyCropFrag();
	}
	
	@Override
	public void setScaleType(ScaleType scaleType) {
		// Any requested type is replaced, since ImageView only uses the image matrix in MATRIX
		// mode.
		super.setScaleType(ScaleType.MATRIX);
	}
	
	private void applyCropFrag() {
		float dx = 0;
		float dy = 0;
		
		// Left alone gives 0 and right alone gives 1; both, neither or a center flag give 0.5, so
		// the center flags work only by leaving out the side flags.
		if ((mCropFrag & CROP_BASE) == CROP_BASE && (mCropFrag & CROP_RIGHT) == 0) {
			dx = 0;
		} else if ((mCropFrag & CROP_BASE) == 0 && (mCropFrag & CROP_RIGHT) == CROP_RIGHT) {
			dx = 1f;
		} else {
			dx = 0.5f;
		}
		
		if ((mCropFrag & CROP_TOP) == CROP_TOP && (mCropFrag & CROP_BOTTOM) == 0) {
			dy = 0;
		} else if ((mCropFrag & CROP_TOP) == 0 && (mCropFrag & CROP_BOTTOM) == CROP_BOTTOM) {
			dy = 1f;
		} else {
			dy = 0.5f;
		}
		
		Drawable drawable = getDrawable();
		if (null == drawable) {
			return;
		}

	    final int dwidth = drawable.getIntrinsicWidth();
	    final int dheight = drawable.getIntrinsicHeight();
	    final int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
	    final int vheight = getHeight() - getPaddingTop() - getPaddingBottom();
	    
	    // Sizes are zero before the first layout; onLayout reapplies the crop once they are known.
	    if (vwidth == 0 || vheight == 0) {
	    	return;
	    }
	    
        mMatrix.reset();
        float scale;
        float dtx = 0;
        float dty = 0;
        
        // 图像比控件更宽时按高度缩放，否则按宽度缩放
        if (dwidth * vheight > vwidth * dheight) {
            scale = (float) vheight / (float) dheight;
            dtx = (vwidth - dwidth * scale) * dx;
        } else {
            scale = (float) vwidth / (float) dwidth;
            dty = (vheight - dheight * scale) * dy;
        }
        
        mMatrix.setScale(scale, scale);
        // The offset is applied after scaling and turned into whole pixels by adding 0.5 and
        // truncating.
        mMatrix.postTranslate((int) (dtx + 0.5f), (int) (dty + 0.5f));
        setImageMatrix(mMatrix);
	}
	
}
