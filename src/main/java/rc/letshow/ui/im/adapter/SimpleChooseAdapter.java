/*
 * A single-choice list for any item type. Each row shows the item's toString text, and the
 * selected row is drawn in a highlight color with a marker icon. Tapping a row moves the selection
 * and rebinds only the old and new rows. The selection is a plain position index that starts at 0,
 * so the first row is highlighted until something else is chosen.
 */
package rc.letshow.ui.im.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.adapter.OnRecyclerItemClickListener;
import rc.letshow.util.ResourceUtils;

public class SimpleChooseAdapter<T> extends BaseRecyclerAdapter<T> {

    /**
     * The selected index defaults to 0, so the first row starts out selected.
     */
    private int selected;
    private int mSelectColor = ResourceUtils.getResources().getColor(R.color.x_font_orange);
    private int mUnSelectColor = ResourceUtils.getResources().getColor(R.color.x_font_black);

    public SimpleChooseAdapter() {
        setOnItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(View v, int pos) {
                // The old index is saved before it is overwritten so both the old and the new rows
                // can be rebound; tapping the already selected row just rebinds that one row
                // twice.
                int preSelect = SimpleChooseAdapter.this.selected;
                SimpleChooseAdapter.this.selected = pos;
                notifyItemChanged(preSelect);
                notifyItemChanged(SimpleChooseAdapter.this.selected);
            }

            @Override
            public boolean onLongClick(View v, int pos) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });
    }

    @Override
    public void onBindHolder(BaseRecyclerAdapter<T>.Holder holder, T data, int pos) {

        TextView textView = (TextView) holder.getView(R.id.tv_area);
        // Items are shown through toString, so T needs a meaningful string form.
        textView.setText(data.toString());

        ImageView selectIv = (ImageView) holder.getView(R.id.iv_cur);
        // Every row sets both its color and the marker visibility, so recycled holders never keep
        // a stale highlight.
        if (selected == pos) {
            textView.setTextColor(mSelectColor);
            selectIv.setVisibility(View.VISIBLE);
        } else {
            textView.setTextColor(mUnSelectColor);
            selectIv.setVisibility(View.GONE);
        }
    }

    public T getSelectedItem() {
        return getItem(selected);
    }

    public void setSelected(int selected) {
        // Only stores the index; rows already on screen keep their old highlight until they are
        // rebound.
        this.selected = selected;
    }

    public int getSelected() {
        return selected;
    }

    @Override
    public int getItemResId(int vType) {
        // Every view type uses the same row layout.
        return R.layout.item_livearea;
    }
}
