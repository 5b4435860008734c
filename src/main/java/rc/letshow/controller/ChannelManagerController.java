/*
 * Answers permission questions about one target user in the current channel by comparing that
 * user's role with the current user's role. Both roles come from a ChannelDataInfo snapshot taken
 * at construction. Moderation actions are forwarded to the client API, with the channel cid where
 * the call takes one. A role of 150 or more grants management, and 100 or more counts as a member.
 */
package rc.letshow.controller;

import rc.letshow.AppData;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.manager.UserInfoManager;

public class ChannelManagerController extends BaseController {
    private ChannelDataInfo mChannelDataInfo;
    private ChannelUser mUserChannelUserInfo,myChannelUserInfo;
    private long userId;


    /**
     * If the target isn't in the channel yet, its entry stays null until isUserInRoom finds it.
     */
    public ChannelManagerController(long uid){
        userId = uid;
        mChannelDataInfo = AppData.getInstance().getChannelData();
        myChannelUserInfo = mChannelDataInfo.getUser(UserInfoManager.getInstance().getMyUid());
        mUserChannelUserInfo = mChannelDataInfo.getUser(uid);
    }

    /**
     * 是否可以显示管理功能（禁言、踢出）
     * 1.我不是本人
     * 2.我等级不低于150
     * 3.我比对方高
     */
    public boolean shouldShowManageFunc(){
        if (myChannelUserInfo==null||mUserChannelUserInfo==null)
            return false;
        if (myChannelUserInfo.uid==mUserChannelUserInfo.uid){
            return  false;
        }
        else {
            int myRole = myChannelUserInfo.getRole();
            int userRole = mUserChannelUserInfo.getRole();
            // Requires both a manager-level role and a strictly higher one: 150 against 100 gives
            // true, and 150 against 150 gives false.
            if (myRole>=150&&myRole>userRole) {
                return true;
            }
            return false;
        }
    }

    public long getSid(){
        return mChannelDataInfo.sid;
    }
    public long getCid(){
        return mChannelDataInfo.cid;
    }
    /**
     * 我能不能踢人
     * true : 允许踢人
     * false ： 不允许踢人
     */
    public boolean canKickoffPeople(){

        // Reads the current user's entry without a null check, so the current user must be in the
        // channel data.
        if (myChannelUserInfo.getRole()>=150){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 我能不能邀请人
     * true : 允许
     * false ： 不允许
     */
    public boolean canInviteMember(){
        if (myChannelUserInfo.getRole()>=150){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 对方是不是本频道的member
     * true: 是
     * false: 不是
     */
    public boolean isMember() {
        if (mUserChannelUserInfo != null && mUserChannelUserInfo.getRole() >= 100) {
            return true;
        }
        return false;
    }

    /**
     * A successful lookup also refreshes the cached target entry used by the role checks.
     */
    public boolean isUserInRoom(){
        ChannelUser u = mChannelDataInfo.getUser(userId);
        if (u!=null) {
            mUserChannelUserInfo=u;
            return true;
        }
        return false;
    }

    public boolean isDisableText() {
        return _clientApi.PIsDisableText(userId,mChannelDataInfo.cid);
    }


    public void enableText(){
        _clientApi.PEnableText(userId,mChannelDataInfo.cid);
    }

    public void disableText() {
        _clientApi.PDisableText(userId,mChannelDataInfo.cid);
    }
    public void kickOff(String reason,long uid){
        _clientApi.PKickOff(userId,reason,uid);
    }

    public void inviteMember(){
        _clientApi.PInviteMember(userId,"");
    }
}
