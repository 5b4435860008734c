/*
 * The friends tab of MainFrame: the friends
 * page (IMFriendsFragment) shown as ImMessageActivity shows the messages page, with IMFragment's
 * menu on the title bar's right: add a friend, scan a QR code, or manage the groups (needs more than one group and
 * the network).
 */
package rc.letshow.ui.im;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import rc.letshow.ui.R;
import rc.letshow.ui.ScanQrCodeActivity;
import rc.letshow.util.AppUtils;
import rc.letshow.util.TipHelper;

/**
 * Reuses ImMessageActivity's setup with its own title and page. It also handles the clicks of the
 * title bar's right button and of the menu entries.
 */
public class ImFriendsActivity extends ImMessageActivity implements View.OnClickListener {
    private PopupWindow menu;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        TextView more = $(R.id.actionbar_right, this);
        // The right title button shows "+", and onClick opens the menu from it.
        more.setText("+");
        more.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getPageTitle() {
        return R.string.friends;
    }

    @Override
    protected Fragment createPage() {
        // The parent's setup places this page, and onClick later finds it in fragment_holder.
        return new IMFriendsFragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_right:
                showMenu(v);
                break;
            case R.id.btn_add_friend:
                // Each menu entry closes the popup before acting.
                menu.dismiss();
                AppUtils.startActivity(this, SearchFriendsActivity.class);
                break;
            case R.id.btn_scan_qr_code:
                menu.dismiss();
                AppUtils.startActivity(this, ScanQrCodeActivity.class);
                break;
            case R.id.btn_group_manager:
                menu.dismiss();
                // The cast relies on the friends page being the fragment held in fragment_holder.
                IMFriendsFragment page = (IMFriendsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                // With one group or none (0 also before the page's view exists), an error tip
                // shows instead. A missing network shows the network tip.
                if (page.getGroupCount() <= 1) {
                    TipHelper.showShort(R.string.group_info_error);
                } else if (!AppUtils.checkNetwork()) {
                    TipHelper.showNetErrortip();
                } else {
                    AppUtils.startActivity(this, GroupManageActivity.class);
                }
                break;
        }
    }

    private void showMenu(View anchor) {
        // The popup is built on the first tap and reused after that.
        if (menu == null) {
            View content = LayoutInflater.from(this).inflate(R.layout.pop_friend_menu, null, false);
            content.findViewById(R.id.btn_add_friend).setOnClickListener(this);
            content.findViewById(R.id.btn_scan_qr_code).setOnClickListener(this);
            content.findViewById(R.id.btn_group_manager).setOnClickListener(this);
            // The last argument makes the popup focusable, so it takes touches and Back while
            // shown.
            menu = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // An empty ColorDrawable is set as the background, together with outside touchable, so
            // that touches outside the popup can dismiss it.
            menu.setBackgroundDrawable(new ColorDrawable());
            menu.setOutsideTouchable(true);
        }
        // Drops below the anchor, shifted 200 px left and 2 px down.
        menu.showAsDropDown(anchor, -200, 2);
    }
}
