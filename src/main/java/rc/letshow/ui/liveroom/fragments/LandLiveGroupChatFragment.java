/*
 * Landscape variant of the live-room group chat that shows room messages as a danmaku overlay. The
 * base class asks initGroupChatController for its controller, which is built on the DanmakuView
 * found in root, so root must already be set. Event types 2101 and 2102 hide and pause or show and
 * resume the overlay, and other types go to the base handler. onDestroyView releases the overlay
 * and controller before the base teardown.
 */
package rc.letshow.ui.liveroom.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.ui.R;
import rc.letshow.ui.component.DanmakuView;
import rc.letshow.ui.liveroom.base.IGroupChatController;
import rc.letshow.ui.liveroom.base.LandGroupChatController;

public class LandLiveGroupChatFragment extends BaseLiveGroupChatFragment {

    private LandGroupChatController controller;
    private DanmakuView danmakuView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_land_group_chat, container, false);
    }

    @Override
    protected IGroupChatController initGroupChatController() {
        danmakuView = (DanmakuView) root.findViewById(R.id.dv_message);
        // Touches on the overlay go to this fragment's own listener.
        danmakuView.setOnTouchListener(this);
        controller = new LandGroupChatController(getActivity(), danmakuView);
        return controller;
    }

    @Override
    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case 2101:
                root.setVisibility(View.GONE);
                danmakuView.pause();
                // Only the hide case clears the event's data and marks it complete; the show case
                // leaves the event as is.
                event.data = null;
                event.onEventComplete();
                break;
            case 2102:
                root.setVisibility(View.VISIBLE);
                danmakuView.resume();
                break;
            default:
                super.onEventMainThread(event);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Null checks and nulling the fields keep a repeated teardown from calling gc twice.
        if (danmakuView != null) {
            danmakuView.gc();
            danmakuView = null;
        }
        if (controller != null) {
            controller.gc();
            controller = null;
        }
        super.onDestroyView();
    }
}
