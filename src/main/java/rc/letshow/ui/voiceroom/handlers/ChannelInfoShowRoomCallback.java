/*
 * Result callback for the voice-room-to-show-room switch: on success it finishes the voice room
 * activity, reached through the listener's handler; on error it only logs.
 */
package rc.letshow.ui.voiceroom.handlers;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.response.NResponse;
import rc.letshow.response.RcCallback;
import rc.letshow.response.RcException;

class ChannelInfoShowRoomCallback  implements RcCallback<NResponse> {
    final ChannelInfoShowRoomListener listener;

    ChannelInfoShowRoomCallback(ChannelInfoShowRoomListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(NResponse response) {
        LogUtil.d("ChannelInfoHandler", "voiceRoomToShowRoom onSuccess");
        listener.handler.mBaseRoomActivity.finish();
    }

    @Override
    public void onError(RcException e) {
        LogUtil.d("ChannelInfoHandler", "voiceRoomToShowRoom onError");
    }
}
