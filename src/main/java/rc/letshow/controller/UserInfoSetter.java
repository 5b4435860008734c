/*
 * Extends the lite setter for a profile panel that also carries a follow count, tickets and links
 * to settings, live setting, store and wallet. Its fields are filled by update, not at bind time.
 * to(root) binds the annotated view fields and attaches this object as click listener. update
 * writes the text and singer-only rows and redraws medals, and onEventMainThread refreshes the
 * follow count on follow events. Taps open fragments, activities or web pages, and any other tap
 * goes to the parent's handler.
 */
package rc.letshow.controller;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.ui.MyFollowActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.SettingsActivity;
import rc.letshow.ui.SingerLiveSettingActivity;
import rc.letshow.ui.fragments.UserInfoNickFragment;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.UiUtils;
import rc.letshow.util.ViewInject;
import rc.letshow.util.ViewUtils;

public class UserInfoSetter extends UserInfoLiteSetter {

    @ViewInject(id = R.id.tv_fans_num)
    private TextView tv_fans_num;
    @ViewInject(id = R.id.tv_fans_club)
    private TextView tv_fans_club;
    @ViewInject(id = R.id.tv_gift_weight)
    private TextView tv_gift_weight;
    @ViewInject(id = R.id.tv_tick)
    private TextView tv_tickets;

    @ViewInject(id = R.id.tv_id)
    private TextView tv_id;
    @ViewInject(id = R.id.tv_sign)
    private TextView tv_sign;
    @ViewInject(id = R.id.tv_follow_nums)
    private TextView tv_follow_nums;
    public UserInfoSetter(FragmentActivity activity){
        super(activity);
    }

    @Override
    public UserInfoLiteSetter to(View root) {
        // Replaces the parent's binding: it calls neither bindData nor findRemarkView, so the
        // remark views stay unset, and update here does not touch them.
        this.root=root;
        if (root != null && userInfo != null) {
            // Fills the @ViewInject fields from root. update reads those fields directly, so it
            // depends on to having run with a non-null root and info.
            ViewUtils.bindViewIds(this, root,null);
            find(R.id.box_follow_nums).setOnClickListener(this);
            find(R.id.box_store).setOnClickListener(this);
            find(R.id.box_fans_club).setOnClickListener(this);
            find(R.id.box_tick).setOnClickListener(this);
            find(R.id.box_sign).setOnClickListener(this);
            find(R.id.tv_live_setting).setOnClickListener(this);
            find(R.id.tv_setting).setOnClickListener(this);
            find(R.id.tv_store).setOnClickListener(this);
        }
        return this;
    }

    @Override
    public void update() {
        // Unlike bindData, this writes the sign as it is, with no grey styling for an empty one.
        tv_id.setText(userInfo.getUid()+"");
        tv_fans_num.setText(String.format(Locale.getDefault(), "%,d", userInfo.getFans()));
        tv_sign.setText(userInfo.getSign());

        tv_follow_nums.setText(""+userInfo.getFocus());
        tv_tickets.setText(String.valueOf(userInfo.getTicketCount()));

        // Only isSinger == 1 shows the live setting link, fans club and gift weight. A singer
        // without a club name gets the no-apply label in the club row.
        if (userInfo.getIsSinger() == 1) {

            if (!TextUtils.isEmpty(userInfo.getSingerFansClubName())) {
                tv_fans_club.setText(userInfo.getSingerFansClubName());
            } else {
                tv_fans_club.setText(R.string.no_apply);
            }
            tv_gift_weight.setText(UiUtils.formatWeightUnit(userInfo.getSingerFreeGiftTotal()));
            show(R.id.tv_live_setting);
            show(R.id.box_fans_club);
            show(R.id.box_weight);
        }else{
            gone(R.id.tv_live_setting);
            gone(R.id.box_fans_club);
            gone(R.id.box_weight);
        }
        // Reuses the parent's medal strip, including its click listener on box_medal.
        setMedal();
    }

    @SuppressWarnings("Unused")
    public void onEventMainThread(ShowEvent event) {
        // Follow and unfollow results refresh only the follow count from userInfo; other fields
        // wait for update().
        if (event.type == ShowEvent.R_FOLLOW_SINGER || event.type == ShowEvent.R_UNFOLLOW_SINGER) {
            tv_follow_nums.setText(String.valueOf(userInfo.getFocus()));
        }
    }

    /**
     * Request code passed to openWeb for the fans club and tickets pages. The wallet page uses an
     * openWeb overload without one.
     */
    private static final int REQUEST_WEB_NEED_REFRESH_MY_INFO = 250;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.box_sign: {
                // Opens the sign editor as a fragment over the activity content and adds it to the
                // back stack, so Back closes it.
                context.getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out, R.anim.slide_left_in, R.anim.slide_right_out)
                        .add(android.R.id.content, UserInfoNickFragment.newInstance(ResourceUtils.getString(R.string.sign),userInfo.getUid()))
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                break;
            }
            case R.id.box_follow_nums: {
                context.startActivity(new Intent(context, MyFollowActivity.class));
                break;
            }

            case R.id.box_fans_club:
                AppUtils.openWeb(REQUEST_WEB_NEED_REFRESH_MY_INFO, "https://ru.stream-host.example/appNew/fansGroup/fans.php", context.getString(R.string.mine_my_fans_club), true, true,false);
                break;

            case R.id.box_tick:
                AppUtils.openWeb(REQUEST_WEB_NEED_REFRESH_MY_INFO, "https://ru.stream-host.example/appNew/ticket/index.php", ResourceUtils.getString(R.string.mine_my_tickets), true, true,false);
                break;


            case R.id.tv_live_setting:
                AppUtils.startActivity(context, SingerLiveSettingActivity.class);
                break;
            case R.id.tv_setting:
                context.startActivity(new Intent(context, SettingsActivity.class));
                break;
            case R.id.tv_store:
                // The store link goes to the pay screen, while box_store opens the wallet web
                // page.
                RcPayController.getInstance().openPayActivity(context);
                break;
            case R.id.box_store:
                AppUtils.openWeb("https://ru.stream-host.example/appNew/wallet/index.php", "", true);
                break;

            default:
                // Any other id, such as box_medal set in setMedal, is handled by the parent.
                super.onClick(v);
        }
    }
}
