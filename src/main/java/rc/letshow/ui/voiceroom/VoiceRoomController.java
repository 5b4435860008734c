/*
 * Voice room controller that adds one behaviour to BaseRoomController: a back press the base does
 * not consume opens the exit confirmation dialog.
 */
package rc.letshow.ui.voiceroom;

import android.os.Bundle;

import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.BaseRoomController;
import rc.letshow.ui.room.IBaseRoomHandler;

public class VoiceRoomController extends BaseRoomController {

    @Override
    public void init(BaseRoomActivity baseActivity, Bundle savedInstanceState, IBaseRoomHandler... roomHandlers) {
        super.init(baseActivity, savedInstanceState, roomHandlers);
    }

    // 按下返回
    @Override
    public boolean onBackPressed() {
        boolean result = super.onBackPressed();
        // A false result from the base is turned into true after the dialog is shown, so the back
        // press does not close the screen directly.
        if (!result) {
            result = true;
            mBaseRoomActivity.showExitRoomDialog();
        }
        return result;
    }


}
