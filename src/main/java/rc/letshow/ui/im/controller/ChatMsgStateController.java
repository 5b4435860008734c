/*
 * Forwards every message-state callback from the message helper to
 * ChatController.notifyDataSetChanged and ignores the ChatInfo passed in, so any state change
 * redraws the whole chat list. ChatController creates it and adds it as a state listener in its
 * constructor, and removes it in gc.
 */
package rc.letshow.ui.im.controller;

import rc.letshow.protocol.ImMsgStateListener;
import rc.letshow.ui.im.model.ChatInfo;

public class ChatMsgStateController implements ImMsgStateListener {
	public static final String TAG = "ChatMsgStateController";
	
	private ChatController chatController;
	
	public ChatMsgStateController(ChatController chatController){
		this.chatController = chatController;
	}

	@Override
	public void onTextMessageFailed(ChatInfo updateInfo) {
		chatController.notifyDataSetChanged();
	}

	@Override
	public void onTextMessageSent(ChatInfo updateInfo) {
		chatController.notifyDataSetChanged();
	}

	@Override
	public void onTextMessageDelivered(ChatInfo updateInfo) {
		chatController.notifyDataSetChanged();
	}

	@Override
	public void onTextMessageRead(ChatInfo updateInfo) {
		chatController.notifyDataSetChanged();
	}

	@Override
	public void onSyncTextMessageStatus(ChatInfo updateInfo) {
		chatController.notifyDataSetChanged();
	}

}
