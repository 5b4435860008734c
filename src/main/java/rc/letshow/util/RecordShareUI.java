/*
 * Shares a recorded video or screenshot file to one of several destinations through RcShare, or
 * saves it locally. The title comes from a randomly chosen template with the current singer's nick
 * filled in, and the description is a link built from the current singer uid and channel ids. Each
 * share method records its destination code before starting, so onShareSuccess can broadcast which
 * destination succeeded. Success, failure and cancel each show a short tip.
 */
package rc.letshow.util;

import android.support.v4.app.FragmentActivity;

import java.util.Random;

import rc.letshow.AppData;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.share.ShareBroadcaster;
import rc.letshow.ui.R;
import rc.share.OnShareListener;
import rc.share.RcShare;

/**
 * Share for video and and image
 */
public class RecordShareUI implements IShareRecordUI, OnShareListener {
    private FragmentActivity fragmentActivity;
    private String filePath;
    private boolean isVideo;
    private String[] texts;
    /**
     * Destination code of the most recent share, read by onShareSuccess; starting another share
     * before the first one's callback overwrites it.
     */
    private int currentWhereShare;

    public RecordShareUI(FragmentActivity activity, String path, boolean video) {
        this.fragmentActivity = activity;
        this.filePath = path;
        this.isVideo = video;
        // Templates are loaded once here; an empty array would make the random pick in getTitle
        // throw.
        texts = activity.getResources().getStringArray(R.array.record_share_random_text);
    }

    private String getTitle() {
        SingerSummary summary = AppData.getInstance().getChannelData().getCurrentSingerSummary();
        // nextInt(length) gives an index from 0 to length - 1, so any template can be chosen.
        String s = texts[new Random().nextInt(texts.length)];
        // replace treats both its arguments literally, so a '$' or '\' in the nick is kept as is.
        return s.replace("SINGER_NAME", summary.nick);
    }

    private String getDescription() {
        return getSharedLink();
    }

    /**
     * For Facebook a video share gets an empty title, and the title text moves into the
     * description instead.
     */
    private String getTitleForFb() {
        if (isVideo) {
            return "";
        }
        return getTitle();
    }

    /**
     * Example: a video gives "title\nlink", while an image gives just the link.
     */
    private String getDescriptionForFb() {
        String link = getSharedLink();
        if(isVideo) {
            return getTitle() + "\n" + link;
        }
        return link;
    }

    @Override
    public void shareRecordToFacebook() {
        currentWhereShare = 6;
        // Share type 5 is used for a video and 3 for an image; the other share methods use the
        // same mapping.
        RcShare.getInstance(fragmentActivity).setWhereShare(6)
                .setShareType(isVideo ? 5 : 3)
                .setLocalContentPath(filePath)
                .setTitle(getTitleForFb())
                .setDescription(getDescriptionForFb())
                .setOnShareListener(this)
                .share();
    }

    /**
     * The uid comes from the show data's current singer, while getTitle reads the nick from the
     * channel data's singer summary.
     */
    private String getSharedLink() {
        ChannelDataInfo channelData = AppData.getInstance().getChannelData();
        return Util.buildShareUrl(AppData.getInstance().getShowData().getCurrentSinger().uid,
                channelData.sid, channelData.cid);
    }

    @Override
    public void shareRecordToLine() {
        currentWhereShare = 4;
        RcShare.getInstance(fragmentActivity).setWhereShare(4)
                .setShareType(isVideo ? 5 : 3)
                .setLocalContentPath(filePath)
                .setTitle(getTitle())
                .setDescription(getDescription())
                .setOnShareListener(this)
                .share();
    }

    @Override
    public void shareRecordToInstagram() {
        currentWhereShare = 5;
        // The condition is written negated, but it yields the same mapping as the other methods: 3
        // for an image and 5 for a video.
        RcShare.getInstance(fragmentActivity).setWhereShare(5)
                .setShareType(!isVideo ? 3 : 5)
                .setLocalContentPath(filePath)
                .setTitle(getTitle())
                .setDescription(getDescription())
                .setOnShareListener(this)
                .share();
    }

    @Override
    public void shareRecordToWechatTimeline() {
        currentWhereShare = 1;
        RcShare.getInstance(fragmentActivity).setWhereShare(1)
                .setShareType(isVideo ? 5 : 3)
                .setLocalContentPath(filePath)
                .setTitle(getTitle())
                .setDescription(getDescription())
                .setOnShareListener(this)
                .share();
    }

    @Override
    public void shareRecordToWechatSession() {
        currentWhereShare = 2;
        RcShare.getInstance(fragmentActivity).setWhereShare(2)
                .setShareType(isVideo ? 5 : 3)
                .setLocalContentPath(filePath)
                .setTitle(getTitle())
                .setDescription(getDescription())
                .setOnShareListener(this)
                .share();
    }

    @Override
    public void saveRecordToLocal() {
        // An image keeps its original path; a video is copied by saveVideoToMovies, and the
        // returned path is the one shown in the tip.
        String path = filePath;
        if (isVideo) {
            // Logs a user action whose category differs between a video save and an image save.
            UserActionTracker.sendAction("\u9304\u5c4f",
                    "\u4fdd\u5b58\u672c\u5730");
            path = ImageUtil.saveVideoToMovies(fragmentActivity, filePath);
        }else {
            UserActionTracker.sendAction("\u622a\u5716",
                    "\u4fdd\u5b58\u672c\u5730");
        }
        TipHelper.showShort(fragmentActivity.getString(R.string.tip_record_file_saved_to_local, path));
    }

    public boolean isVideo() {
        return isVideo;
    }

    /**
     * Changing this after construction only affects shares and saves started later.
     */
    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void onShareSuccess(String s) {
        TipHelper.showShort(R.string.share_success);
        ShareBroadcaster.sendShareBroadcast(currentWhereShare);
    }

    @Override
    public void onShareFailed(String s) {
        TipHelper.showShort(R.string.share_failed);
    }

    @Override
    public void onShareCanceled(String s) {
        TipHelper.showShort(R.string.share_canceled);
    }
}
