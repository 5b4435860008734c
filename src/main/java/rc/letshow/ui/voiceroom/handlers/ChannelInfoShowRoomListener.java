/*
 * Click listener for the confirm button of the go-to-show-room dialog: it hands the stored summary
 * to SessionEntryManager's voiceRoomToShowRoom with a callback that finishes the voice room on
 * success.
 */
package rc.letshow.ui.voiceroom.handlers;

import android.view.View;

import rc.letshow.api.model.SingerSummary;
import rc.letshow.manager.SessionEntryManager;

class ChannelInfoShowRoomListener implements View.OnClickListener {

    final ChannelInfoHandler handler;
    final SingerSummary summary;

    ChannelInfoShowRoomListener(ChannelInfoHandler handler, SingerSummary summary) {
        this.handler = handler;
        this.summary = summary;
    }

    @Override
    public void onClick(View v) {
        SessionEntryManager.getInstance().voiceRoomToShowRoom(summary, new ChannelInfoShowRoomCallback(this));
    }
}
