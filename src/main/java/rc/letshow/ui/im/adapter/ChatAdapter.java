/*
 * Recycler adapter for the messages of one conversation. Each ChatInfo's type (0 other, 1 self, 2
 * system) picks the view type and the layout, and onBindHolder sends rows to getSysView or
 * getChatView. Chat rows show an optional time header, an avatar that opens a profile, and either
 * an image loaded by ImageLoader or text and faces drawn by TextUtils; own messages also get a
 * send status from setStatus, with a retry button on failure. A long press opens a shared popup
 * for delete and copy, and each delete goes through removeMsg, which keeps stored messages, time
 * headers and the conversation's last info in step. notifyChange posts a full refresh to the main
 * looper.
 */
package rc.letshow.ui.im.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.component.BasePopupWindow;
import rc.letshow.ui.component.RImageView;
import rc.letshow.ui.im.controller.ChatController;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.ui.im.utils.IMImageUploader;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.im.utils.TextUtils;
import rc.letshow.util.AppUtils;
import rc.letshow.util.StringUtils;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;

public class ChatAdapter extends BaseRecyclerAdapter<ChatInfo> {
    private static final String TAG = "ChatAdapter";
    /**
     * Uid of the peer in this conversation; 10000 gets a fixed avatar and no profile link.
     */
    private int mUid;
    private int mMeUid;
    /**
     * Fallback display name used when a ChatInfo has no name of its own.
     */
    private String mName;

    private LayoutInflater mInflater;

    private ChatController chatController;
    private int mTimePaddingTop = 0;
    private int mTimePaddingBottom = 0;

    /**
     * The three menu fields are created together on the first showMenu call and reused for later
     * menus.
     */
    private Button btnDel;
    private Button btnCopy;
    private BasePopupWindow menu;
    private long lastShowTime = 0;
    private View.OnClickListener imgClick;

    /**
     * One list reused by getImgMsgs, so every call returns the same instance and refills it.
     */
    private List<ChatInfo.ChatMsg> imageMsgs = new ArrayList<>();
    /**
     * Collects image messages in list order, taking the image parts of mixed messages one level
     * deep. Example: [text, image A, mixed(text, image B, image C)] gives [A, B, C].
     */
    public List<ChatInfo.ChatMsg> getImgMsgs(){
        imageMsgs.clear();
        for (ChatInfo chatInfo : datas) {
            ChatInfo.ChatMsg msg = chatInfo.getMsg();
            // 2 = image message, 4 = mixed message
            switch (msg.type){
                case 2:
                    imageMsgs.add(msg);
                    break;
                case 4:
                    for (ChatInfo.ChatMsg msg1 : msg.mixMsg) {
                        if(msg1.type == 2){
                            imageMsgs.add(msg1);
                        }
                    }
                    break;
            }
        }
        return imageMsgs;
    }

    private UserInfoManager userInfoManager;

    private TextUtils mUtils;

    public ChatAdapter(int uid,String name,ChatController chatController) {
        this.mUid = uid;
        this.userInfoManager = UserInfoManager.getInstance();
        this.mMeUid = (int) userInfoManager.getMyUid();
        this.mUtils = TextUtils.getInstance();
        this.mName = name;
        // Time header padding converted from dp once; getSysView and getChatView both use it.
        mTimePaddingTop = Util.dip2px(AppApplication.getContext(), 20);
        mTimePaddingBottom = Util.dip2px(AppApplication.getContext(), 15);

        this.chatController = chatController;
    }

    @Override
    public int getViewType(int position) {
        // A missing item falls back to the base class view type.
        if(getItem(position)!=null) {
            return getItem(position).type;
        }
        return super.getViewType(position);
    }

    @Override
    public void onBindHolder(Holder holder, ChatInfo chatInfo, int position) {
        // 0 = other, 1 = self, 2 = system
        switch (getItemViewType(position)) {
            case 0:
            case 1:
                getChatView(holder, chatInfo, position);
                break;
            case 2:
                getSysView(holder, chatInfo, position);
                break;
        }
    }

    private void getSysView(Holder holder, ChatInfo chatInfo, int position) {
        TextView tvTime = ((TextView) holder.getView(R.id.im_chat_item_time));
        TextView tvMsg = ((TextView) holder.getView(R.id.im_chat_item_msg));
        tvMsg.setText(chatInfo.getMsg().text);
        // A header shows only when the item asks for one and has a positive time; the first row
        // gets no top padding. Example: position 0 gets 0 top and 15dp bottom, position 3 gets
        // 20dp top and 15dp bottom.
        if (chatInfo.isShowTime && chatInfo.timeMillis > 0) {
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(ChatMsgHelper.getInstance().getTimeWithHourMinute(chatInfo.timeMillis));
            tvTime.setPadding(0, (position == 0) ? 0 : mTimePaddingTop, 0, mTimePaddingBottom);
        } else {
            tvTime.setVisibility(View.GONE);
        }
    }

    private void getChatView(final Holder holder, final ChatInfo chatInfo, int position) {
        AvatarView avatarView = ((AvatarView) holder.getView(R.id.im_chat_item_avatar));
        TextView tvTime = ((TextView) holder.getView(R.id.im_chat_item_time));
        TextView tvMsg = ((TextView) holder.getView(R.id.im_chat_item_msg));
        RImageView imgView = ((RImageView) holder.getView(R.id.im_chat_img));
        LinearLayout multiLayout = ((LinearLayout) holder.getView(R.id.im_chat_item_multi_layout));

        if (chatInfo.isShowTime && chatInfo.timeMillis > 0) {
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(ChatMsgHelper.getInstance().getTimeWithHourMinute(chatInfo.timeMillis));
            tvTime.setPadding(0, (position == 0) ? 0 : mTimePaddingTop, 0, mTimePaddingBottom);
        } else {
            tvTime.setVisibility(View.GONE);
        }

        // Prefers the item's own name, otherwise the conversation name given to the constructor.
        final String name = (chatInfo.name != null && !chatInfo.name.isEmpty()) ? chatInfo.name : mName;

        // The click handler reads the item back from the tag, so it follows the item bound last to
        // this view.
        avatarView.setTag(chatInfo);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatInfo ci = (ChatInfo) v.getTag();
                if (ci.type == 1) {
                    // Own avatar opens the user's own profile by mMeUid.
                    IntentHelper.startUserInfoActivity(mMeUid,ci.name);
                } else if (ci.type == 0) {
                    // 10000 is the secretary account, which has no profile
                    if (mUid == 10000) {
                        return;
                    }
                    IntentHelper.startUserInfoActivity(mUid,name);
                }
            }
        });

        // Image messages (type 2) hide the text and mixed views; all other types go to TextUtils
        // below.
        if(chatInfo.getMsg().type == 2){
            imgView.setVisibility(View.VISIBLE);
            tvMsg.setVisibility(View.GONE);
            multiLayout.setVisibility(View.GONE);

            // Prefers the local sendFilePath and falls back to the message text as the image
            // address.
            String sendFilePath = AppUtils.isNotEmpty(chatInfo.sendFilePath)?chatInfo.sendFilePath:chatInfo.getMsg().text;
             if(sendFilePath!=null && !sendFilePath.startsWith("http")){
                 sendFilePath = "file://"+sendFilePath;
             }
            // The overridden size caps the decode target at the screen width by 300dp, whatever
            // the view's current size.
            ImageLoader.getInstance().displayImage(sendFilePath, new ImageViewAware(imgView) {
                @Override
                public int getWidth() {
                    return Util.screenWidth;
                }
                @Override
                public int getHeight() {
                    return Util.dip2px(AppApplication.getContext(),300);
                }
            }, AppApplication.getContext().getDefaultImageOptions());
            // The click listener receives the message through this tag.
            imgView.setTag(chatInfo.getMsg());
            imgView.setOnClickListener(imgClick);
        }else {
            imgView.setVisibility(View.GONE);
            // TextUtils fills tvMsg or multiLayout for text and mixed messages and passes imgClick
            // to images inside mixed content.
            mUtils.replaceFaceIfContain(chatInfo, tvMsg, multiLayout, imgClick);
        }

        // The position is read from the holder when pressed, not at bind time, so it stays right
        // after rows are added or removed.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenu(v, getPosition(holder));
                return true;
            }
        };
        tvMsg.setOnLongClickListener(longClickListener);
        imgView.setOnLongClickListener(longClickListener);
        multiLayout.setOnLongClickListener(longClickListener);
        // Only own messages (type 1) show a send status; peer avatars come from UserInfoManager's
        // base info.
        if (chatInfo.type == 1) {
            mUtils.setLinkColor(Color.parseColor("#317adc"));
            avatarView.loadAvatarNonOption(userInfoManager.getMyInfo().getFace());
            setStatus(holder, chatInfo, position);
        } else if (chatInfo.type == 0) {
            mUtils.setLinkColor(Color.parseColor("#84eefa"));
            if (mUid == 10000) {
                avatarView.setImageResource(R.drawable.ic_braderix_secretary);
            } else {
                avatarView.loadAvatarNonOption(userInfoManager.getBaseInfo(chatInfo.uid).getFace());
            }
        }
    }

    private void setStatus(Holder holder, final ChatInfo chatInfo, final int position) {
        View statusView = holder.getView(R.id.box_status);
        View progressMask = holder.getView(R.id.progress_mask);
        // With no extras the status box is hidden and the progress mask removed.
        if (chatInfo.extras == null) {
            statusView.setVisibility(View.INVISIBLE);
            progressMask.setVisibility(View.GONE);
            return;
        }
        ProgressBar pb = (ProgressBar) holder.getView(R.id.pb_progress);
        TextView tvProgress = (TextView) holder.getView(R.id.tv_progress);
        ImageView ivErr = (ImageView) holder.getView(R.id.iv_error);
        // Progress views are hidden first, so a reused row does not keep another message's
        // progress state.
        progressMask.setVisibility(View.GONE);
        tvProgress.setVisibility(View.GONE);
        tvProgress.setTag(chatInfo.sendFilePath);
        progressMask.setTag(chatInfo.sendFilePath);
        // 2 = uploading, 3 = failed
        switch (chatInfo.status) {
            // Statuses 0 and 1 show no status box.
            case 0:
                statusView.setVisibility(View.INVISIBLE);
                break;
            case 1:
                statusView.setVisibility(View.INVISIBLE);
                break;
            case 2:
                statusView.setVisibility(View.VISIBLE);
                pb.setVisibility(View.VISIBLE);
                ivErr.setVisibility(View.GONE);
                // Progress shows only for an image with a local path below 100 percent; the views
                // start at "0%" and are handed to IMImageUploader under that path.
                if(chatInfo.getMsg().type == 2 && AppUtils.isNotEmpty(chatInfo.sendFilePath) && chatInfo.progress<100){
                    tvProgress.setVisibility(View.VISIBLE);
                    progressMask.setVisibility(View.VISIBLE);
                    tvProgress.setText("0%");
                    IMImageUploader.ins().putSendingView(chatInfo.sendFilePath, tvProgress, progressMask);
                }
                break;
            case 3:
                statusView.setVisibility(View.VISIBLE);
                ivErr.setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);
                // A failed image keeps the mask over its picture.
                if(chatInfo.getMsg().type == 2){
                    progressMask.setVisibility(View.VISIBLE);
                }
                break;
        }
        // The retry handler reads the item from the tag at click time; a null tag shows a data
        // error tip.
        ivErr.setTag(chatInfo);
        ivErr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatInfo chatInfo = (ChatInfo) v.getTag();
                if (chatInfo == null) {
                    TipHelper.showDataErrorTip();
                    return;
                }
                if(!AppUtils.checkNetwork()){
                    TipHelper.showShort(R.string.tip_msg_net_error);
                    return ;
                }
                // Text (type 1) is resent as a new message. For images, an "http" path is resent
                // as it stands, while a local path is uploaded again with status set to 2 and the
                // row refreshed so progress shows. Other types do nothing.
                switch (chatInfo.getMsg().type){
                    case 1:
                        reSendMsg(chatInfo,getPosition(holder));
                        break;
                    case 2:
                        if (AppUtils.isEmpty(chatInfo.sendFilePath)) {
                            TipHelper.showShort(R.string.file_path_empty);
                            return;
                        }
                        if(chatInfo.sendFilePath.startsWith("http")){
                            reSendMsg(chatInfo,getPosition(holder));
                        }else {
                            chatInfo.status = 2;
                            IMImageUploader.ins().send(chatInfo);
                            notifyItemChanged(getPosition(holder));
                        }
                        break;
                }
            }
        });
    }

    /**
     * Deletes the row and stored message, clears _id and stamps the current time, so the
     * controller sends it as a fresh message.
     */
    private void reSendMsg(ChatInfo chatInfo, final int position) {
        removeMsg(position);
        chatInfo._id = null;
        chatInfo.timeMillis = System.currentTimeMillis();
        chatController.sendMessage(chatInfo);
    }

    private void showMenu(View v, final int position) {
        final ChatInfo chatInfo = getItem(position);
        // The popup and its buttons are built once; the listeners below are set again on each show
        // because they hold this call's position.
        if (menu == null) {
            menu = new BasePopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View menuView = LayoutInflater.from(v.getContext()).inflate(R.layout.popup_chat_menu, null, false);
            btnDel = ((Button) menuView.findViewById(R.id.btn_delete));
            btnCopy = ((Button) menuView.findViewById(R.id.btn_copy));
            menu.setContentView(menuView);
            menu.setBackgroundDrawable(new ColorDrawable());
            menu.setFocusable(true);
            menu.setOutsideTouchable(true);
            menu.update();
            menu.setDropDrawableRes(R.drawable.chat_menu_down, R.drawable.chat_menu_up);
        }
        // Copy is offered only for text messages (type 1).
        if(chatInfo.getMsg().type != 1){
            btnCopy.setVisibility(View.GONE);
        }else{
            btnCopy.setVisibility(View.VISIBLE);
        }
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatInfo chatInfo = getItem(position);
                // Deleting an image that is still uploading (status 2) first cancels its upload
                // task by file path.
                if(chatInfo.getMsg().type == 2){
                    if (chatInfo.status == 2) {
                        IMImageUploader.ins().cancelTask(chatInfo.sendFilePath);
                    }
                }
                removeMsg(position);
                menu.dismiss();
            }
        });
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringUtils.copy(getItem(position).msgToText(false));
                menu.dismiss();
            }
        });
        menu.showAsDrop(v, false);
    }

    /**
     * Removes one message from storage and the list. If it showed the time header and is not last,
     * the next row takes the header. If it is last and others remain, the row before becomes the
     * conversation's last time and last info. Example: [A, B, C] minus C at position 2 makes B the
     * last. Removing the only item skips that step and then clears the last info to null.
     */
    private void removeMsg(int position) {
        ChatInfo chatInfo = getItem(position);
        ChatMsgHelper.getInstance().delMsg(chatInfo);
        if (chatInfo.isShowTime && position != datas.size() - 1) {
            ChatInfo nextInfo = getItem(position + 1);
            nextInfo.isShowTime = true;
            notifyItemChanged(position + 1);
        }
        if (datas.size() > 1 && position == datas.size() - 1) {
            // Read before removal, while position - 1 is still the item before the removed one.
            ChatInfo lastInfo = datas.get(position - 1);
            ChatMsgHelper.getInstance().setLastTime(lastInfo.uid,lastInfo.timeMillis);
            ChatMsgManager.ins().updateLastInfo(chatInfo.uid, lastInfo);
        }
        datas.remove(position);
        notifyItemRemoved(position);
        if(datas.size()==0){
            ChatMsgManager.ins().updateLastInfo(chatInfo.uid, null);
        }
    }

    @Override
    public int getItemResId(int viewType) {
        switch (viewType) {
            case 2:
                return R.layout.im_chat_sys_item;
            case 0:
                return R.layout.im_chat_other_item;
            case 1:
                return R.layout.im_chat_me_item;
            // Unknown view types fall back to the own message layout.
            default:
                return R.layout.im_chat_me_item;
        }
    }

    /**
     * Bound to the main looper; every message, whatever its content, triggers a full refresh.
     */
    private Handler mHandler = new Handler(AppApplication.getContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };

    public void notifyChange() {
        // Callable from any thread; the refresh runs on the main thread.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Used for image clicks in both plain image rows and mixed content; rows bound before this
     * call keep the old listener.
     */
    public void setImgClick(View.OnClickListener imgClick) {
        this.imgClick = imgClick;
    }
}
