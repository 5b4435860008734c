/*
 * Contract for group chat controllers: adding messages and reacting to soft keyboard visibility.
 */
package rc.letshow.ui.liveroom.base;

import rc.letshow.ui.model.PublicChannelData;

public interface IGroupChatController {
    public void addMessage(PublicChannelData msg);
    public void addMessageToList(PublicChannelData msg);
    public void onSoftKeybordStateChanged(boolean show);
}
