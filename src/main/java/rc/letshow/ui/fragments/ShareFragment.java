/*
 * The share panel: the live room's bottom
 * panel that shares the room's web page to WeChat moments or chat, LINE or Facebook (RcShare), with
 * the singer's avatar as thumbnail; a share that went through is told to the room
 * (ShareBroadcaster). Subclasses share another page by overriding its address, title and thumbnail.
 */
package rc.letshow.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.Random;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.api.model.Singer;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.common.task.TaskManager;
import rc.letshow.share.ShareBroadcaster;
import rc.letshow.ui.R;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;
import rc.share.OnShareListener;
import rc.share.RcShare;

/**
 * The panel's own root view is the monitored area. A tap on one of the four targets builds an
 * RcShare request on the main thread, closes the panel, and finishes the request on a TaskManager
 * thread once the thumbnail has been loaded.
 */
public class ShareFragment extends LiveBottomFloatFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_share, container, false);
        root.findViewById(R.id.share_to_wx_timeline).setOnClickListener(this);
        root.findViewById(R.id.share_to_wx_session).setOnClickListener(this);
        root.findViewById(R.id.share_to_line).setOnClickListener(this);
        root.findViewById(R.id.share_to_fb).setOnClickListener(this);
        return root;
    }

    @Override
    public View[] getMonitorViews() {
        // The whole root counts as inside, so only taps beyond the panel close it.
        return getView() == null ? null : new View[]{getView()};
    }

    @Override
    public void onClick(View v) {
        // Declared final so the listener can pass the same code to ShareBroadcaster after a
        // successful share.
        final int whereShare;
        // The target code comes from the tapped view; share_to_fb falls through to default, so any
        // view not listed also gets 6.
        switch (v.getId()) {
            case R.id.share_to_wx_timeline:
                whereShare = 1;
                break;
            case R.id.share_to_wx_session:
                whereShare = 2;
                break;
            case R.id.share_to_line:
                whereShare = 4;
                break;
            default:
                whereShare = 6;
                break;
        }
        // Taken before the panel is hidden, while the fragment is still attached.
        final FragmentActivity activity = getActivity();
        // Everything except the thumbnail is set here on the main thread, since it uses getString
        // and the resources; getInstance is handed the activity.
        final RcShare share = RcShare.getInstance(activity)
                .setWhereShare(whereShare)
                .setShareType(2)
                .setLinkToShare(buildShareUrl())
                .setTitle(getShareTitle())
                .setDescription(getString(R.string.share_description_0))
                .setOnShareListener(new OnShareListener() {
                    @Override
                    public void onShareSuccess(String msg) {
                        TipHelper.showShort(R.string.share_success);
                        ShareBroadcaster.sendShareBroadcast(whereShare);
                    }

                    @Override
                    public void onShareFailed(String msg) {
                        TipHelper.showShort(R.string.share_failed);
                    }

                    @Override
                    public void onShareCanceled(String msg) {
                        TipHelper.showShort(R.string.share_canceled);
                    }
                });
        // Hidden at once with the animation, so the panel slides away while the thumbnail is being
        // fetched.
        hideFragment(true);
        // The thumbnail may have to be downloaded, so it is loaded off the main thread.
        TaskManager.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                // The share starts only after the thumbnail has loaded; setThumb is given whatever
                // getShareThumb returns.
                share.setThumb(getShareThumb()).share();
            }
        });
    }

    /** The live room's page. */
    protected String buildShareUrl() {
        ChannelDataInfo channel = AppData.getInstance().getChannelData();
        // Built from the current singer's uid and the channel's sid and cid, all read from AppData
        // at tap time.
        return Util.buildShareUrl(AppData.getInstance().getShowData().getSingerUid(), channel.sid, channel.cid);
    }

    /** One of the share texts, with the singer's nick in it. */
    protected String getShareTitle() {
        String[] texts = getResources().getStringArray(R.array.record_share_random_text);
        String nick = AppData.getInstance().getShowData().getCurrentSinger().nick;
        // With three texts, nextInt(3) picks index 0, 1 or 2; every "SINGER_NAME" in it is
        // replaced, and a null nick becomes the empty string.
        return texts[new Random().nextInt(texts.length)].replace("SINGER_NAME", nick == null ? "" : nick);
    }

    /** The singer's avatar, 45dp square; loads synchronously, so not on the main thread. */
    protected Bitmap getShareThumb() {
        Singer singer = AppData.getInstance().getShowData().getCurrentSinger();
        // 45dp in pixels: at density 2 this is 90, so the image is requested at 90x90.
        int size = Util.dip2px(AppApplication.getContext(), 45);
        // loadImageSync blocks until the image is loaded or has failed, which is why onClick calls
        // this from TaskManager.
        return ImageLoader.getInstance().loadImageSync(singer.head_image, new ImageSize(size, size));
    }
}
