/*
 * Binds SearchResult rows into one layout that holds both a section title and a content row,
 * showing whichever one fits the item. createItemView inflates the same layout for every type.
 * ViewUtils fills a Holder from its @ViewInject ids, and bindData casts data according to the row
 * type. Because rows are recycled, every bind resets padding, visibility and the avatar image.
 */
package rc.letshow.ui.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.AbstractListAdapter;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.liveroom.fragments.ProgramInfoFragment;
import rc.letshow.util.Util;
import rc.letshow.util.ViewInject;
import rc.letshow.util.ViewUtils;

public class SearchResultAdapter extends AbstractListAdapter<SearchResult> {

    public SearchResultAdapter(Context context) {
        super(context);
    }

    @Override
    public View createItemView(Context context, int type) {
        return View.inflate(context, R.layout.item_search_result, null);
    }

    @Override
    protected ViewHolder createItemHolder(View convertView, int type) {
        Holder holder = new Holder();
        ViewUtils.bindViewIds(holder, convertView, null);
        return holder;
    }

    @Override
    protected void bindData(SearchResult s, final int position, View itemView, ViewGroup parent,  ViewHolder viewHolder) {
        Holder holder = (Holder)viewHolder;
        if (s.type == SearchResult.TYPE_TITLE) {
            holder.searchContent.setVisibility(View.GONE);
            holder.searchTitle.setVisibility(View.VISIBLE);
            holder.searchTitle.setText((String)s.data);
            // A title at position 0 gets no top padding; any later title gets a 6 dp gap above it.
            itemView.setPadding(0, position == 0 ? 0 : Util.dip2px(mContext, 6), 0, 0);
        } else {
            // Resets padding a recycled title row may have left behind.
            itemView.setPadding(0, 0, 0, 0);
            holder.searchContent.setVisibility(View.VISIBLE);
            holder.searchTitle.setVisibility(View.GONE);
            if (s.type == SearchResult.TYPE_MATCH || s.type == SearchResult.TYPE_SESSION) {
                final SearchSingerInfo info = (SearchSingerInfo) s.data;
                // The default image is set before loading, so a recycled row does not show the
                // previous avatar.
                holder.avatarView.setImageResource(R.drawable.default_audience);
                holder.avatarView.loadAvatar(info.headPhoto);
                holder.avatarView.setUid(info.uid);
                holder.avatarView.enableDefaultClick();
                holder.name.setText(info.nick);
                // The enabled state and the text both follow the live flag.
                holder.tvIsLiving.setEnabled(info.isLiving);
                holder.tvIsLiving.setText(!info.isLiving?R.string.offlive:R.string.live);
            }else{
                final SearchProgramInfo info = (SearchProgramInfo) s.data;
                holder.avatarView.setImageResource(R.drawable.default_audience);
                holder.avatarView.loadAvatar(info.program_img);
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a positive program id opens the program info page; otherwise the
                        // tap does nothing.
                        if(info.program_id > 0)
                        {
                            ProgramInfoFragment.show(ActivityManager.topActivity(),
                                    info.sid,info.cid,info.program_id);
                        }
                    }
                });
                holder.name.setText(info.program_title);
                holder.tvIsLiving.setEnabled(info.isLiving);
                holder.tvIsLiving.setText(!info.isLiving?R.string.offlive:R.string.live);
            }
        }
    }

    private class Holder extends ViewHolder {
        @ViewInject(id = R.id.search_content)
        public View searchContent;
        @ViewInject(id = R.id.avatar)
        public AvatarView avatarView;
        @ViewInject(id = R.id.name)
        public TextView name;
        @ViewInject(id = R.id.tv_isliving)
        public TextView tvIsLiving;
        @ViewInject(id = R.id.search_title)
        public TextView searchTitle;
    }
}
