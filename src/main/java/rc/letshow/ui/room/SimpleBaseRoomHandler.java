/*
 * The base of its room handlers: every hook
 * that BaseRoomController hands on from the room activity does nothing here, so a handler overrides
 * only the ones it needs; onCreate keeps the activity for the handler and onDestroy drops it.
 */
package rc.letshow.ui.room;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Abstract even though every method has a body, so it is used only through subclasses.
 */
public abstract class SimpleBaseRoomHandler implements IBaseRoomHandler {

    /**
     * The room the handler works in, from onCreate until onDestroy; null outside that span.
     */
    public BaseRoomActivity mBaseRoomActivity;

    @Override
    public void onCreate(BaseRoomActivity activity) {
        mBaseRoomActivity = activity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // Dropping the reference lets the destroyed activity be collected and makes isLand return
        // false from here on.
        mBaseRoomActivity = null;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false reports the back press as not handled.
        return false;
    }

    @Override
    public void onExitRoom() {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false reports the result as not handled by this handler.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * True when the room asked for landscape (the rooms switch orientation with
     * setRequestedOrientation); false before onCreate and after onDestroy.
     */
    protected boolean isLand() {
        return mBaseRoomActivity != null
                && mBaseRoomActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
}
