/*
 * Queues incoming one-to-one chat messages from any thread. When the task runs, it drains the
 * queue in arrival order and passes each message to ChatMsgHelper.receiveMsg.
 */
package rc.letshow.ui.im.task;

import java.util.LinkedList;

import rc.letshow.common.task.Task;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.utils.ChatMsgHelper;

/**
 * 接收一对一的聊天信息
 *
 */
public class RevMsgTask extends Task {

    private final LinkedList<ChatInfo> mList = new LinkedList<ChatInfo>();
    private ChatMsgHelper msgHelper = ChatMsgHelper.getInstance();

    public RevMsgTask() {
    }

    /**
     * 添加消息列表
     * <p/>
     *
     * @param info
     */
    public void addMsg(ChatInfo info) {
        synchronized (mList) {
            mList.offer(info);
        }
    }

    @Override
    protected void doTask() {
        while (true) {
            ChatInfo info = null;
            synchronized (mList) {
                if (mList.isEmpty()) {
                    break;
                }
                info = mList.poll();
            }
            // Only the poll happens under the lock, so producers can keep adding while a message
            // is being stored. A queued null is skipped.
            if (info == null) {
                continue;
            }
            // 处理一对一的聊天信息，并入库、通知界面更新和显示通知栏
            msgHelper.receiveMsg(info);
        }
    }

}
