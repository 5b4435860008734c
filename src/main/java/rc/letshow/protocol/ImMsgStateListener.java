/*
 * Callbacks for one chat message's sent, delivered, read, failed and synced status, each given its
 * ChatInfo.
 */
package rc.letshow.protocol;

import rc.letshow.ui.im.model.ChatInfo;

public interface ImMsgStateListener {
    void onSyncTextMessageStatus(ChatInfo info);

    void onTextMessageSent(ChatInfo info);

    void onTextMessageDelivered(ChatInfo info);

    void onTextMessageRead(ChatInfo info);

    void onTextMessageFailed(ChatInfo info);
}
