/*
 * Shows a tappable banner at the top of the screen that reports the login connection state, driven
 * by ClientEvent messages. onCreate and onDestroy register and unregister it with the event bus
 * and must be called in pairs. A broken login shows a tip whose tap restores the login and
 * switches to a "trying to connect" text. Reconnect attempts show one of two texts. A successful
 * reconnect hides the banner.
 */
package rc.letshow.controller;

import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.AppApplication;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;

/**
 * 顶部迷你提示网络状况
 */
public class MiniTipUI {
    private final String TAG = "MiniTipUI";

    private View miniTipContainer;
    private TextView tvTip;
    public MiniTipUI(View miniTipContainer, TextView tvTip) {
        this.miniTipContainer = miniTipContainer;
        this.tvTip = tvTip;
    }

    public void onCreate() {
        EventBus.getDefault().register(this);
    }

    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Event types other than these three are ignored.
     */
    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case ClientEvent.B_LOGIN_BROKEN:
                LogUtil.d(TAG, "ClientEvent.B_LOGIN_BROKEN");
                showMiniTopTip(getString(R.string.login_broken), new Runnable() {
                    @Override
                    public void run() {
                        LoginController.getInstance().restoreLogin();
                        String tips = getString(R.string.login_try_connect);
                        showMiniTopTip(tips, null);
                    }
                });
                break;
            case ClientEvent.B_LOGIN_TRY_RECONNECT:
                LogUtil.d(TAG, "ClientEvent.B_LOGIN_TRY_RECONNECT");
                // event.data is cast to int through Integer, so a null or non-Integer payload
                // throws. The value -1 comes from MainPageController.init.
                if ((int)event.data == -1) {
                    showMiniTopTip(getString(R.string.login_try_connect_1),null);
                } else {
                    showMiniTopTip(getString(R.string.login_try_connect), null);
                }
                break;
            case ClientEvent.B_LOGIN_RECONNECTED:
                LogUtil.d(TAG, "ClientEvent.B_LOGIN_RECONNECTED");
                hideMiniTopTips();
                break;
        }
    }


    /**
     * Each call replaces the click listener, so a tap runs only the action of the most recent tip.
     * Passing null makes a tap just hide the banner.
     */
    private void showMiniTopTip(String text, final Runnable runnable) {
        tvTip.setText(text);
        miniTipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (runnable != null) {
                    runnable.run();
                }

                miniTipContainer.setVisibility(View.GONE);
            }
        });

        miniTipContainer.setVisibility(View.VISIBLE);
    }


    private void hideMiniTopTips() {
        miniTipContainer.setVisibility(View.GONE);
    }

    /**
     * Resolves the text through the application context, so no activity is needed.
     */
    private String getString(@StringRes int strId) {
        return AppApplication.getContext().getString(strId);
    }
}
