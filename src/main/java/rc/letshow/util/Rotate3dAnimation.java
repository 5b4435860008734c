/*
 * Flips views around their vertical axis in two chained halves. When a target is given,
 * setRotationView picks the first half, 0 to 90 degrees, and installs an internal listener. When
 * that half ends, the listener either hides the source and shows the target view or swaps the
 * image resource. It then starts a new instance covering 270 to 360 degrees with no target, whose
 * end does nothing further. applyTransformation turns the interpolated time into a Y rotation
 * through a Camera created in initialize.
 */
package rc.letshow.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class Rotate3dAnimation extends Animation {
    private float mFromDegrees;
    private float mToDegrees;
    private float mCenterX;
    private float mCenterY;
    private float mDepthZ = 0f;
    private boolean mReverse = false;
    private Camera mCamera;
    private View mViewSrc;
    private View mViewDest;

    private ImageView mImageView;
    private int mDstImageID;

    public Rotate3dAnimation(){}

    /**
     * Call this after layout: the pivot comes from the source view's current size, which Android
     * reports as 0 before layout, and that would put the pivot at the top-left corner.
     */
    public void setRotationView( View src , View dst )
    {
        mViewSrc = src;
        mViewDest = dst;

        mCenterX = mViewSrc.getWidth() / 2.0f;
        mCenterY = mViewSrc.getHeight() / 2.0f;

        if( dst != null )
        {
            mFromDegrees = 0f;
            mToDegrees = 90f;
        }
        else
        {
            mFromDegrees= 270;
            mToDegrees = 360;
        }

        super.setAnimationListener( new DisplayNextView( src , dst ) );

    }
    /**
     * Image variant of the same flip; a dstResID of 0 selects the second half, which swaps no
     * image at its end.
     */
    public void setRotationView(ImageView v ,int dstResID)
    {
        mImageView = v;
        mDstImageID = dstResID;

        mCenterX = mImageView.getWidth() / 2.0f;
        mCenterY = mImageView.getHeight() / 2.0f;

        if( mDstImageID != 0 )
        {
            mFromDegrees = 0f;
            mToDegrees = 90f;
        }
        else
        {
            mFromDegrees= 270;
            mToDegrees = 360;
        }

        super.setAnimationListener( new DisplayNextView( v , dstResID ) );
    }

    // External listeners are ignored; the internal flip listener is set via super.
    public void setAnimationListener(Animation.AnimationListener animationListener) {
    }

    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = mFromDegrees;
        // Linear blend across the range; for 0 to 90 at an interpolatedTime of 0.5 this gives 45
        // degrees.
        float degrees = fromDegrees + (mToDegrees - fromDegrees) * interpolatedTime;

        final float centerX = mCenterX;
        final float centerY = mCenterY;
        final Camera camera = mCamera;

        final Matrix matrix = t.getMatrix();

        camera.save();
        // The z offset shrinks from mDepthZ to zero over the run, or grows from zero to mDepthZ
        // when reversed.
        if (mReverse) {
            camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Makes the rotation turn around the view's center by shifting the center to the origin,
        // rotating, then shifting back.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    private final class DisplayNextView implements Animation.AnimationListener {

        private ImageView mImageView;
        private int mImageID;

        private View mSrcView;
        private View mDstView;

        private DisplayNextView(View vSrc , View vDst) {
            mSrcView = vSrc;
            mDstView = vDst;
        }

        private DisplayNextView( ImageView v ,int dstResID )
        {
            mImageView = v;
            mImageID = dstResID;
        }

        public void onAnimationStart(Animation animation) {
        }

        /**
         * The second half runs from 270 to 360, so the view, edge-on at 90 degrees when the first
         * half ends, turns back to face forward.
         */
        public void onAnimationEnd(Animation animation) {

            if( mDstView != null )
            {
                mSrcView.setVisibility(View.INVISIBLE);
                mDstView.setVisibility(View.VISIBLE);

                Rotate3dAnimation rotate = new Rotate3dAnimation();
                rotate.setRotationView(mViewDest, null);
                rotate.setDuration(500);
                rotate.setFillAfter(true);
                rotate.setInterpolator(new DecelerateInterpolator());

                mDstView.startAnimation( rotate );
            }
            else
            {
                if( mImageID != 0 )
                {
                    mImageView.setImageResource(mImageID);

                    Rotate3dAnimation rotate = new Rotate3dAnimation();
                    rotate.setRotationView(mImageView, 0);
                    rotate.setDuration(500);
                    rotate.setFillAfter(true);
                    rotate.setInterpolator(new DecelerateInterpolator());

                    mImageView.startAnimation( rotate );
                }
            }
        }

        public void onAnimationRepeat(Animation animation) {

        }
    }

}
