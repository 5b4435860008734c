/*
 * The flip animation: turns a view half a
 * turn about its vertical axis through (centerX, centerY), in 3D, so its other face shows; past
 * half way the view is drawn turned back by half a turn, so the new face is not mirrored. A
 * listener hears the interpolated time of every frame (the login screen swaps the face half way).
 */
package rc.letshow.AnimationHelper;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ReversalAnimation extends Animation {

    public interface InterpolatedTimeListener {
        void interpolatedTime(float interpolatedTime);
    }

    private final float mCenterX;
    private final float mCenterY;
    private final boolean mReverse;
    private final Camera mCamera = new Camera();
    private InterpolatedTimeListener mListener;

    /**
     * reverse turns the other way round.
     */
    public ReversalAnimation(float centerX, float centerY, boolean reverse) {
        mCenterX = centerX;
        mCenterY = centerY;
        mReverse = reverse;
    }

    public void setInterpolatedTimeListener(InterpolatedTimeListener listener) {
        mListener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (mListener != null) {
            mListener.interpolatedTime(interpolatedTime);
        }
        float degrees = 180f * interpolatedTime;
        if (interpolatedTime > 0.5f) {
            degrees -= 180f;
        }
        if (mReverse) {
            degrees = -degrees;
        }
        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
