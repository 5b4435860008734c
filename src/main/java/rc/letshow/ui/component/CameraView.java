/*
 * The camera preview view: the broadcast and
 * recorder screens' CameraGLSurfaceView (layout id cameraGLSurfaceView), which previews the camera
 * through the GL filters and hands the frames to VideoBroadcaster or CameraRecorder.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import com.obtalin.mopi.CameraGLSurfaceView;

/**
 * Adds only the two constructors for code and for layout inflation; preview, filters and frame
 * delivery all come from the superclass.
 */
public class CameraView extends CameraGLSurfaceView {

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
