/*
 * Keeps its own copy of the items and lets a ListView recycle rows. getView asks the subclass for
 * a row view and holder only when no recycled view is passed, and stores the holder as that view's
 * tag. A recycled view gets its holder back from the tag, and every call then goes through
 * bindData. The subclass therefore never looks views up again for a reused row.
 */
package rc.letshow.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of T: subclasses create an item view and its holder once per row
 * view, and bind an item to a (possibly recycled) row.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {
    protected Context mContext;
    /**
     * Replaced by setDataList with a fresh list, so later changes to the list a caller passed in
     * never show.
     */
    protected List<T> mData = new ArrayList<>();

    public AbstractListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Shows a copy of the list in place of the current items.
     */
    public void setDataList(List<T> data) {
        // A null list shows as empty, and the copy keeps the rows stable while the caller's list
        // changes.
        mData = data == null ? new ArrayList<T>() : new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public void clearAllDatas() {
        // Clears only the adapter's own copy; the list that was passed to setDataList is
        // untouched.
        mData.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so ids change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // A recycled view comes from a row of the same type, so the holder in its tag always
            // matches the layout created for that type.
            int type = getItemViewType(position);
            convertView = createItemView(mContext, type);
            holder = createItemHolder(convertView, type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindData(getItem(position), position, convertView, parent, holder);
        return convertView;
    }

    public abstract View createItemView(Context context, int type);

    protected abstract ViewHolder createItemHolder(View itemView, int type);

    protected abstract void bindData(T data, int position, View itemView, ViewGroup parent, ViewHolder holder);

    /**
     * The views of one row, kept as the row view's tag.
     */
    public static class ViewHolder {
    }
}
