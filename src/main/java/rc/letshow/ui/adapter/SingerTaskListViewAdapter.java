/*
 * The singer task list adapter: the daily
 * tasks of a singer (charm, flowers or fans to gain), each with its progress and coin reward; the
 * singer, and only the singer, claims a finished task's reward (ShowEvent 2080, which
 * SingerTaskActivity sends on).
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.common.utils.Utils;
import rc.letshow.gift.GiftManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.model.SingerTaskInfo;

/**
 * Lists a singer's tasks and is also the click listener of every claim button.
 */
public class SingerTaskListViewAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context mContext;
    /**
     * Compared with the current user's uid to decide whether claim buttons appear.
     */
    private final int mSingerId;
    /**
     * Starts empty, so getCount works before setDataList.
     */
    private ArrayList<SingerTaskInfo> mTasks = new ArrayList<>();

    public SingerTaskListViewAdapter(Context context, int singerId) {
        mContext = context;
        mSingerId = singerId;
    }

    public void setDataList(ArrayList<SingerTaskInfo> tasks) {
        // Keeps the caller's list rather than a copy; it must not be null, since getCount reads
        // its size.
        mTasks = tasks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTasks.size();
    }

    @Override
    public SingerTaskInfo getItem(int position) {
        return mTasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_singer_task, parent, false);
        SingerTaskInfo task = getItem(position);
        ImageView icon = (ImageView) view.findViewById(R.id.iv_task_icon);
        // An icon appears only when the task names a gift (giftId > 0) that GiftManager knows.
        PropItemInfo gift = task.giftId > 0 ? GiftManager.getInstance().getGiftItem(task.giftId) : null;
        icon.setVisibility(gift != null ? View.VISIBLE : View.GONE);
        if (gift != null) {
            ImageLoader.getInstance().displayImage(GiftManager.getInstance().getImageHost() + gift.imageUrl, icon);
        }
        // Asks Utils.getStaticIntValue for the string id named singer_task_type_ plus the task
        // type, falling back to singer_task_type_other.
        int title = Utils.getStaticIntValue(R.string.class, "singer_task_type_" + task.type, R.string.singer_task_type_other);
        ((TextView) view.findViewById(R.id.tv_task_title)).setText(mContext.getString(title, task.target));
        ((TextView) view.findViewById(R.id.tv_task_progress)).setText(
                mContext.getString(R.string.singer_task_progress, Math.min(task.progress, task.target), task.target));
        ((TextView) view.findViewById(R.id.tv_task_reward)).setText(mContext.getString(R.string.singer_task_reward, task.reward));

        TextView claim = (TextView) view.findViewById(R.id.btn_task_claim);
        boolean done = task.progress >= task.target;
        claim.setVisibility(mSingerId == UserInfoManager.getInstance().getMyUid() ? View.VISIBLE : View.GONE);
        // Only a task whose reward can be claimed has an enabled button. Otherwise the label reads
        // claimed when progress has reached the target, and in progress when it has not.
        claim.setEnabled(task.rewardStatus);
        claim.setText(task.rewardStatus ? R.string.singer_task_claim
                : done ? R.string.singer_task_claimed : R.string.singer_task_in_progress);
        // The tag carries the task to onClick, since one listener serves every row.
        claim.setTag(task);
        claim.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Posts event 2080 with the task taken from the button's tag.
        EventBus.getDefault().post(new ShowEvent(2080, v.getTag()));
    }
}
