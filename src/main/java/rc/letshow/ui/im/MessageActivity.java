/*
 * Hosts the message screen, makes Back leave the whole app, and shows a one-time voice-room entry
 * hint. The hint is drawn as a full-size GuideLayout overlay in the enclosing MainFrame's outer
 * frame. A tap dismisses it, which empties and hides that frame.
 */
package rc.letshow.ui.im;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import rc.letshow.Configure;
import rc.letshow.api.WidgetApp;
import rc.letshow.controller.GuideTipsController;
import rc.letshow.ui.BaseActivity;
import rc.letshow.ui.MainFrame;
import rc.letshow.ui.R;
import rc.letshow.ui.component.GuideLayout;

public class MessageActivity extends BaseActivity {

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.act_message);
    }

    // State is intentionally not saved.
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event exits; auto-repeats from a held key fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            WidgetApp.getInstance().exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showVoiceRoomEntryTipsIfNeed(View v) {
        if (Configure.ins().isVoiceRoomEntryHintEnabled()) {
            // The flag is switched off before the parent check, so the hint is shown at most once
            // and is not retried if no MainFrame is found.
            Configure.ins().setShowVoiceRoomEntryHintDisabled();
            MainFrame mainFrame = (MainFrame)getParent();
            if(mainFrame!=null){
                final FrameLayout parent = mainFrame.getOuterFrameLayout();
                GuideLayout guideView = (GuideLayout) View.inflate(mainFrame, R.layout.layout_voice_entry_hint, null);
                // The overlay fills the outer frame, which is made visible because dismissal
                // leaves it GONE.
                parent.addView(guideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                parent.setVisibility(View.VISIBLE);
                guideView.setGuideView(v,false);

                new GuideTipsController(guideView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissal removes every child of the outer frame, not only this hint.
                        parent.removeAllViews();
                        parent.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
