/*
 * The fans rank strip adapter: the live
 * room's top fans of the day, one avatar each in rank order, the first three marked with their
 * place.
 */
package rc.letshow.ui.adapter;

import android.widget.TextView;

import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.model.SimpleRankInfo;

/**
 * Binds one avatar per rank entry.
 */
public class SimpleFansRankAdapter extends BaseRecyclerAdapter<SimpleRankInfo> {

    @Override
    public int getItemResId(int viewType) {
        return R.layout.item_simple_fans_rank;
    }

    @Override
    public void onBindHolder(Holder holder, SimpleRankInfo data, int position) {
        AvatarView avatar = holder.getView(R.id.fans_rank_avatar);
        avatar.setUid(data.uid);
        avatar.loadAvatar(data.face);
        TextView place = holder.getView(R.id.fans_rank_place);
        // Places are 1-based, so the row at position 0 shows "1".
        place.setText(String.valueOf(position + 1));
        // The place is set on every row but shown only for the first three.
        place.setVisibility(position < 3 ? TextView.VISIBLE : TextView.GONE);
    }
}
