/*
 * An abstract state machine that picks the local user's microphone state from the shared
 * ChannelDataInfo and a local talking flag. switchState recomputes the state when init runs, when
 * talking starts or stops, and when one of the listed client events arrives. setState calls
 * exactly one subclass hook, and only when the state really changes. init must be called before
 * events take effect, and release stops them; release does not reset mCurState.
 */
package rc.letshow.ui.voiceroom;

import de.greenrobot.event.EventBus;

import rc.letshow.AppData;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.model.channel.ChannelDataInfo;

public abstract class VoiceRoomMicLogic {

    private static final int STATE_FORBID_MIC_QUEUE = 1;
    private static final int STATE_MIC_QUEUE_NOT_JOIN = 2;
    private static final int STATE_MIC_QUEUE_JOINED = 3;
    private static final int STATE_TALK_READY = 4;
    private static final int STATE_TALKING = 5;

    /**
     * Starts at 0, which matches no state, so the first switchState after construction always
     * fires a hook. After release and init, a hook fires only if the state differs from the one
     * kept.
     */
    private int mCurState;

    /**
     * Local intent set by startTalking and stopTalking; it leads to STATE_TALKING only where the
     * channel rules allow talking.
     */
    private boolean isTalking = false;
    /**
     * Gates event handling: init sets it and release clears it.
     */
    private boolean isInit = false;

    private ChannelDataInfo mChannelDataInfo;

    public VoiceRoomMicLogic() {
        // Captured once. Its fields are read again on every switchState, but if AppData later
        // returns a different object, this class keeps the old one.
        mChannelDataInfo = AppData.getInstance().getChannelData();
    }

    /**
     * switchState runs before registering, so the hook for the current state fires before any
     * event can arrive.
     */
    public void init() {
        isInit = true;
        switchState();
        EventBus.getDefault().register(this);
    }

    public void release() {
        isInit = false;
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(ClientEvent event) {
        if (!isInit) {
            return;
        }

        // These types only trigger a recomputation from ChannelDataInfo; their payloads are not
        // read.
        switch (event.type) {
            case 1037:
            case 1053:
            case 1054:
            case 1055:
            case 1057:
            case 1058:
                switchState();
                break;
        }
    }

    /**
     * The flag alone is not enough in queue mode. The user must be first in the queue, and when
     * the queue is muted must also be a manager.
     */
    public void startTalking() {
        isTalking = true;
        switchState();
    }

    public void stopTalking() {
        isTalking = false;
        switchState();
    }

    private void switchState() {
        // mic style 2: queue mode
        if (mChannelDataInfo.getMicStyle() == 2) {

            // Order matters: a disabled queue wins over membership, and only the first mic can
            // reach the talk states. Example: queue enabled, in queue, first, queue muted, not a
            // manager, isTalking true gives STATE_TALK_READY.
            if (mChannelDataInfo.isDisableQueue()) {
                setState(STATE_FORBID_MIC_QUEUE);

            } else if (!mChannelDataInfo.isInMicQueue()) {
                setState(STATE_MIC_QUEUE_NOT_JOIN);

            } else if (mChannelDataInfo.isFirstMic()) {
                if (mChannelDataInfo.isMuteQueue()) {
                    if (mChannelDataInfo.amIManager()) {
                        if (isTalking) {
                            setState(STATE_TALKING);
                        } else {
                            setState(STATE_TALK_READY);
                        }
                    } else {
                        setState(STATE_TALK_READY);
                    }

                } else {
                    if (isTalking) {
                        setState(STATE_TALKING);
                    } else {
                        setState(STATE_TALK_READY);
                    }
                }

            } else {
                // In the queue but not first.
                setState(STATE_MIC_QUEUE_JOINED);
            }

        } else {
            // Any mic style other than 2 ignores the queue and follows isTalking alone.
            if (isTalking) {
                setState(STATE_TALKING);
            } else {
                setState(STATE_TALK_READY);
            }
        }
    }

    /**
     * Public, so a caller can force a state. Repeating the current state does nothing, and an
     * unknown value is stored but calls no hook.
     */
    public void setState(int state) {
        if (mCurState != state) {
            mCurState = state;
            switch (mCurState) {
                case STATE_FORBID_MIC_QUEUE:
                    onStateForbidMicQueue();
                    break;

                case STATE_MIC_QUEUE_NOT_JOIN:
                    onStateMicQueueNotJoin();
                    break;

                case STATE_MIC_QUEUE_JOINED:
                    onStateMicQueueJoined();
                    break;

                case STATE_TALK_READY:
                    onStateTalkReady();
                    break;

                case STATE_TALKING:
                    onStateTalking();
                    break;
            }
        }
    }

    protected abstract void onStateForbidMicQueue();

    protected abstract void onStateMicQueueNotJoin();

    protected abstract void onStateMicQueueJoined();

    protected abstract void onStateTalkReady();

    protected abstract void onStateTalking();

}
