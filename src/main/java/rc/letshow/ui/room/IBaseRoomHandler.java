/*
 * Callbacks a room handler implements: onCreate receives the BaseRoomActivity, followed by
 * configuration, lifecycle, back-press, room-exit, activity-result and permission-result events.
 */
package rc.letshow.ui.room;

import android.content.Intent;
import android.content.res.Configuration;

public interface IBaseRoomHandler {
    void onCreate(BaseRoomActivity activity);

    void onConfigurationChanged(Configuration newConfig);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    boolean onBackPressed();

    void onExitRoom();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
