/*
 * Fills a user profile panel from a PersonInfo and handles taps on its medal strip and friend
 * remark. Callers chain setInfo and then to(root). to binds ids, gift weight, fans, fans club,
 * sign and medals, then looks up the remark views, but only when both root and info are set.
 * update later shows or hides the remark row depending on whether the user is a contact. A remark
 * edit updates the label, the cached contact, the IM server and the chat list, then posts a
 * ShowEvent.
 */
package rc.letshow.controller;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.UserInfo;
import rc.letshow.ui.MyMedalsActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.InputFragment;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.TipHelper;
import rc.letshow.util.UiUtils;
import rc.letshow.util.Util;

public class UserInfoLiteSetter implements View.OnClickListener {
    protected  FragmentActivity context;
    protected View root;
    protected PersonInfo userInfo;
    private TextView tvRemark;
    private View boxRemark;

    public UserInfoLiteSetter(FragmentActivity context) {
        this.context = context;
    }

    /**
     * Must run before to, because to binds nothing while userInfo is null.
     */
    public UserInfoLiteSetter setInfo(PersonInfo info) {
        this.userInfo = info;
        return this;
    }

    public UserInfoLiteSetter to(View root) {
        this.root = root;
        if (root != null && userInfo != null) {
            bindData();
            findRemarkView();
        }
        return this;
    }

    /**
     * Every view id used here must exist in root, because gone, show and bind use findViewById's
     * result directly.
     */
    protected void bindData() {
        //set user id
        bind(R.id.tv_id, ""+userInfo.getUid());

        //set gift weight
        if (userInfo.getIsSinger() == 1) {
            show(R.id.box_weight);
            bind(R.id.tv_gift_weight, UiUtils.formatWeightUnit(userInfo.getSingerFreeGiftTotal()));
        }else{
            gone(R.id.box_weight);
        }


        //set fans num
        bind(R.id.tv_fans_num, String.format(Locale.getDefault(), "%,d", userInfo.getFans()));



        //set fans club
        PersonInfo.FansClubInfo fansClubInfo = userInfo.getFansClubInfo();
        if (fansClubInfo!=null&&AppUtils.isNotEmpty(fansClubInfo.name)){
            bind(R.id.tv_fans_club, fansClubInfo.name);
        }else{
            gone(R.id.box_fans_club);
        }

        //set user sign
        if (AppUtils.isEmpty(userInfo.getSign())){
            ((TextView)find(R.id.tv_sign)).setTextColor(ResourceUtils.getColor(R.color.x_font_light_gray));
        }else{
            // An empty sign keeps the layout's own sign text and only greys it. A non-empty sign
            // replaces the text but does not reset the colour.
            bind(R.id.tv_sign,userInfo.getSign());
        }

        setMedal();
    }

    /**
     * Fits as many medal icons as the strip width allows and leaves the more icon only when some
     * medals are left out. Example: a 1080 px screen minus 118 dp taken as 354 px leaves 726 px.
     * With size 60 and spacing 10, each icon takes 70, so showNum is 10. Twelve medals then show
     * ten icons plus the more icon; four medals show four and hide it.
     */
    protected void setMedal() {
        List<PersonInfo.Medal> medal = userInfo.getMedal();
        View parent=find(R.id.box_medal);
        if (AppUtils.isEmpty(medal)){
            parent.setVisibility(View.GONE);
            return;
        }
        parent.setVisibility(View.VISIBLE);
        // The strip opens the medals screen only when there are medals; the GONE branch sets no
        // listener.
        parent.setOnClickListener(this);
        // Reverses userInfo's own list in place, so the first icons drawn are the last entries the
        // list held before.
        Collections.reverse(medal);
        LinearLayout imgWrap = (LinearLayout) find(R.id.medal_container);
        int width=Util.screenWidth-Util.dip2px(context,118);
        // Clears icons from any earlier call so that rebinding does not stack them.
        imgWrap.removeAllViews();
        int medalSize=ResourceUtils.getDimension(R.dimen.medal_size);
        int medalSpacing=ResourceUtils.getDimension(R.dimen.medal_spacing);
        int showNum=width/(medalSize+medalSpacing);
        boolean isShowMore=false;
        if (showNum<medal.size()){
            isShowMore=true;
        }else{
            showNum=medal.size();
        }
        for (int i = 0; i < showNum; i++) {
            ImageView medalImg = new ImageView(context);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams
                    (medalSize,medalSize);
            lp.leftMargin=medalSpacing;
            medalImg.setLayoutParams(lp);
            medalImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgWrap.addView(medalImg);
            ImageLoader.getInstance().displayImage(medal.get(i).imgBig,medalImg);
        }
        // When medals overflow, the more icon keeps the visibility it has in the layout; it is
        // never made visible here.
        if (!isShowMore){
            gone(R.id.iv_medal_more);
        }
    }

    /**
     * Called only from to, so boxRemark and tvRemark stay null until to has bound a non-null root
     * and info.
     */
    private void findRemarkView() {
        boxRemark = find(R.id.box_remark);
        boxRemark.setOnClickListener(this);
        tvRemark = (TextView) find(R.id.tv_remark);
    }

    public void update() {
        UserInfo fd=null;
        // A remark row appears only for users in the contact list. update uses boxRemark and
        // tvRemark, so to must have run first.
        if (ContactListManager.ins().isMyFriend((int) userInfo.getUid())){
            fd = ContactListManager.ins().getUserInfoByUid((int) userInfo.getUid());
        }
        if (fd!=null){
            boxRemark.setVisibility(View.VISIBLE);
            if (AppUtils.isEmpty(fd.remark)){
                tvRemark.setText(R.string.remark_empty_tip);
                tvRemark.setTextColor(ResourceUtils.getColor(R.color.x_font_light_gray));
            }else{
                tvRemark.setText(fd.remark);
                tvRemark.setTextColor(ResourceUtils.getColor(R.color.x_font_black));
            }
        }else{
            boxRemark.setVisibility(View.GONE);
        }
    }

    /**
     * box_medal and box_remark are the only ids handled. Other ids fall through with no action,
     * including taps that UserInfoSetter passes up.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.box_medal:
                MyMedalsActivity.start(context,userInfo.getUid());
                break;
            case R.id.box_remark:
                addRemark();
                break;
        }
    }

    private void addRemark() {
        InputFragment inputFragment= InputFragment.createIns(R.string.set_remark);
        inputFragment.setCallBack(new InputFragment.CallBack() {
            @Override
            public void onInitView(EditText editText, TextView tv) {
                // Prefills the editor with the current remark and puts the cursor at its end.
                UserInfo fd = ContactListManager.ins().getUserInfoByUid((int) userInfo.getUid());
                if (fd!=null){
                    editText.setText(fd.remark);
                    editText.setSelection(editText.length());
                }
            }

            @Override
            public boolean doneInput(String msg) {
                // The contact is looked up again at submit time instead of reusing the one from
                // onInitView. If it is gone, only a tip is shown and nothing is saved.
                UserInfo fd = ContactListManager.ins().getUserInfoByUid((int) userInfo.getUid());
                if (fd==null){
                    TipHelper.showShort(R.string.uinfo_empty);
                    return true;
                }
                if (AppUtils.isEmpty(msg)){
                    tvRemark.setText(R.string.remark_empty_tip);
                    tvRemark.setTextColor(ResourceUtils.getColor(R.color.x_font_light_gray));
                }else{
                    tvRemark.setText(msg);
                    tvRemark.setTextColor(ResourceUtils.getColor(R.color.x_font_black));
                }
                // Writes the remark to the cached contact, sends it through the IM API, refreshes
                // the chat list entry and posts event 2077 carrying the contact, in that order.
                fd.remark=msg;
                WidgetApp.getInstance().getApiCore().getImApi().setRemark(userInfo.getUid(),msg);
                ChatMsgManager.ins().updateNameAndFace(fd);
                EventBus.getDefault().post(new ShowEvent(2077,fd));
                return true;
            }

            @Override
            public void finishMe() {
                // Pops the back-stack entry added in addRemark, which removes the editor.
                context.getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onDestroy() {
                // Re-enables the remark row that was disabled before the editor opened.
                boxRemark.setEnabled(true);
            }
        });
        // Disabled while the editor is shown so that further taps can't add a second editor.
        boxRemark.setEnabled(false);
        context.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out, R.anim.slide_left_in, R.anim.slide_right_out)
                .add(android.R.id.content, inputFragment, null)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    protected void gone(int id) {
        root.findViewById(id).setVisibility(View.GONE);
    }
    protected void show(int id) {
        root.findViewById(id).setVisibility(View.VISIBLE);
    }

    protected <T extends View> T find(int id) {
        return AppUtils.findById(root, id);
    }

    protected void bind(int id, Object value) {
        AppUtils.bindView(root.findViewById(id), value);
    }



}
