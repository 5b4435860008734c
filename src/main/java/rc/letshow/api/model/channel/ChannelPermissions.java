/*
 * Lists the possible outcomes of permission checks for joining a channel, sending text, using
 * voice and joining the mic queue. Every constant in the text, voice and queue enums carries a
 * string resource id, read through getTip, holding the tip text for that outcome. JoinChannelPerm
 * has no tip.
 */
package rc.letshow.api.model.channel;

import rc.letshow.ui.R;

public class ChannelPermissions {

    public enum JoinChannelPerm{
        JCP_OK,
        JCP_CHANNEL_NOT_EXIST,
        JCP_NEED_PASSWORD,
        JCP_FORBID_GUEST,
        JCP_CHANNEL_DISABLED,
        ;
    }

    public enum TextPerm {
        TP_OK(R.string.tip_text_perm_ok),
        TP_BANNED(R.string.tip_text_perm_banned),
        TP_FORBID_GUEST(R.string.tip_text_perm_forbid_guest),
        TP_LIMIT_MANAGER(R.string.tip_text_perm_limit_manager);

        /**
         * Android string resource id from R.string for this outcome.
         */
        private int tip;

        TextPerm(int tip){
            this.tip = tip;
        }

        public int getTip(){
            return tip;
        }
    }

    public enum VoicePerm {
        VP_OK(R.string.tip_voice_perm_ok),
        VP_BANNED(R.string.tip_voice_perm_banned),
        VP_CHAIR_LIMIT_MANAGER(R.string.tip_voice_perm_limit_manager),
        VP_QUEUE_MUTED(R.string.tip_voice_perm_queue_muted),
        VP_QUEUE_NOT_TURN(R.string.tip_voice_perm_queue_not_turn),
        VP_FREE_FORBID_GUEST(R.string.tip_voice_perm_forbid_guest);

        private int tip;

        VoicePerm(int tip){
            this.tip = tip;
        }

        public int getTip(){
            return tip;
        }
    }

    public enum JoinQueuePerm {
        JQP_OK(R.string.tip_join_queue_ok),
        JQP_BANNED(R.string.tip_join_queue_banned),
        JQP_NOT_QUEUE_MODE(R.string.tip_join_queue_not_queue_mode),
        JQP_QUEUE_FORBID_GUEST(R.string.tip_join_queue_forbid_guest),
        JQP_QUEUE_DISABLED(R.string.tip_join_queue_disabled),
        JQP_ALREADY_JOINED(R.string.tip_join_queue_already_joined);

        private int tip;

        JoinQueuePerm(int tip){
            this.tip = tip;
        }

        public int getTip(){
            return tip;
        }
    }

}
