/*
 * The recommended voice groups adapter: the
 * voice groups the entry page recommends, each with its picture and number; a tap on one
 * goes to the listener, which enters the group.
 */
package rc.letshow.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import rc.letshow.api.model.RecommendInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.room.RoomUtils;
import rc.letshow.util.AppUtils;

public class RecommendVoiceGroupsAdapter extends BaseRecyclerAdapter<RecommendInfo> {

    public interface OnRecommendClickListener {
        void onRecommendClick(RecommendInfo recommendInfo);
    }

    /**
     * Stays null until setOnRecommendClickListener; taps are ignored while it is.
     */
    private OnRecommendClickListener mOnRecommendClickListener;

    public RecommendVoiceGroupsAdapter() {
        // The click listener is set once, here, and forwards each tap with the item at the tapped
        // position.
        setOnItemClickListener(new SimpleRecyclerItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (mOnRecommendClickListener != null) {
                    mOnRecommendClickListener.onRecommendClick(getItem(position));
                }
            }
        });
    }

    public void setOnRecommendClickListener(OnRecommendClickListener listener) {
        mOnRecommendClickListener = listener;
    }

    public void setRecommendInfos(List<RecommendInfo> infos) {
        setData(infos);
    }

    @Override
    public int getItemResId(int viewType) {
        // Every row uses the same layout, whatever the view type.
        return R.layout.item_recommend_voice_group;
    }

    @Override
    public void onBindHolder(Holder holder, RecommendInfo data, int position) {
        // The picture is keyed by the sid parsed as a long, falling back to 0 when parsing fails,
        // while the number shown is the sid text itself.
        RoomUtils.displaySessionImage((ImageView) holder.getView(R.id.iv_group_icon), AppUtils.parseLong(data.getSid(), 0));
        ((TextView) holder.getView(R.id.tv_group_id)).setText(holder.itemView.getContext().getString(R.string.voice_group_id, data.getSid()));
    }
}
