/*
 * Entry screen for voice sessions: it sets its layout, titles the custom action bar, hides the
 * return button, and ties a MiniTipUI over the miniTip views to the activity's life, creating it
 * after the layout and destroying it with the activity. Back exits the whole app instead of
 * closing only this screen.
 */
package rc.letshow.ui.im;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import rc.letshow.api.WidgetApp;
import rc.letshow.controller.MiniTipUI;
import rc.letshow.ui.CustomActionBarActivity;
import rc.letshow.ui.R;

public class VoiceRoomEntryActivity extends CustomActionBarActivity{

    private MiniTipUI miniTipUI;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.act_voice_room_entry);
    }

    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        getCustomActionBarTitleView().setText(R.string.voice_session);
        getCustomActionBarReturnView().setVisibility(View.GONE);

        miniTipUI = new MiniTipUI(findViewById(R.id.miniTip), (TextView) findViewById(R.id.mini_tip_text));
        miniTipUI.onCreate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {}

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // Null when destroy comes before onAfterSetContentView has created it.
        if(miniTipUI != null){
            miniTipUI.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event exits the app; repeats from a held key go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            WidgetApp.getInstance().exitApp();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
