/*
 * The base of its RecyclerView adapters: a
 * list of rows, one layout per view type, rows bound through onBindHolder, row clicks reported to an
 * OnRecyclerItemClickListener, and an optional footer view after the rows (the list fragments' load
 * more view).
 */
package rc.letshow.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter<T>.Holder> {

    /**
     * The footer's view type; getViewType must never return this value, or a data row would be
     * built around the footer view.
     */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE;

    protected List<T> datas = new ArrayList<>();
    private OnRecyclerItemClickListener mOnItemClickListener;
    /**
     * Null means no footer row; otherwise it is the single row after the data.
     */
    private View mFooterView;

    public abstract int getItemResId(int viewType);

    public abstract void onBindHolder(Holder holder, T data, int position);

    /**
     * The view type of a row, handed to getItemResId; all rows are type 0 unless overridden.
     */
    public int getViewType(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position past the data is the footer row.
        return position < datas.size() ? getViewType(position) : TYPE_FOOTER;
    }

    @Override
    public int getItemCount() {
        return datas.size() + (mFooterView != null ? 1 : 0);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            // The footer holder wraps the one footer view and gets no click listeners.
            return new Holder(mFooterView);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemResId(viewType), parent, false);
        final Holder holder = new Holder(view);
        // The listener is looked up at click time, so one set after the rows exist still works.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getPosition(holder);
                // Clicks on a holder that shows no row, or on a position outside the data, are
                // ignored.
                if (mOnItemClickListener != null && position >= 0 && position < datas.size()) {
                    mOnItemClickListener.onClick(v, position);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = getPosition(holder);
                return mOnItemClickListener != null && position >= 0 && position < datas.size()
                        && mOnItemClickListener.onLongClick(v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // a wrapping adapter (IRecyclerView's) binds its row N as our row N - offset
        holder.offset = holder.getAdapterPosition() - position;
        // The footer position binds nothing; the footer view shows whatever it already holds.
        if (position < datas.size()) {
            onBindHolder(holder, datas.get(position), position);
        }
    }

    public void setOnItemClickListener(OnRecyclerItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Shows the view as the last row, or removes the footer row when null.
     */
    public void setFooterView(View footer) {
        if (mFooterView != footer) {
            mFooterView = footer;
            // A full refresh, because the row count changes by one.
            notifyDataSetChanged();
        }
    }

    /**
     * The row's current position, or -1 when the holder shows no row now.
     */
    public int getPosition(Holder holder) {
        int position = holder.getAdapterPosition();
        // With the wrapping adapter at position 5 and an offset of 2, the row is 3.
        return position < 0 ? -1 : position - holder.offset;
    }

    /**
     * The list is kept, not copied: later changes made to it show after a notify.
     */
    public void setData(List<T> list) {
        // A null list becomes a new empty list.
        datas = list != null ? list : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public List<T> getDatas() {
        return datas;
    }

    /**
     * Null for a position outside the rows.
     */
    public T getItem(int position) {
        return position >= 0 && position < datas.size() ? datas.get(position) : null;
    }

    public int getDataCount() {
        return datas.size();
    }

    public int indexOf(T item) {
        return datas.indexOf(item);
    }

    public void addItem(T item) {
        // The add methods change the list without notifying, so the caller must notify once the
        // changes are done.
        datas.add(item);
    }

    public void addAll(Collection<? extends T> items) {
        datas.addAll(items);
    }

    public void addAll(int index, Collection<? extends T> items) {
        datas.addAll(index, items);
    }

    public void addAllAndNotify(Collection<? extends T> items) {
        datas.addAll(items);
        notifyDataSetChanged();
    }

    public T remove(int position) {
        T item = datas.remove(position);
        // Only the removed row is notified; the rows after it shift up by one.
        notifyItemRemoved(position);
        return item;
    }

    public void clear() {
        datas.clear();
        notifyDataSetChanged();
    }

    public class Holder extends RecyclerView.ViewHolder {
        private final SparseArray<View> mViews = new SparseArray<>();
        /**
         * Set on every bind from the difference between the adapter position and the bound
         * position; getPosition subtracts it.
         */
        private int offset;

        public Holder(View itemView) {
            super(itemView);
        }

        /**
         * Finds the view in the row once and keeps it for later binds.
         */
        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int id) {
            View view = mViews.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                mViews.put(id, view);
            }
            return (V) view;
        }
    }

    /**
     * A click listener that leaves long presses alone.
     */
    public static abstract class SimpleRecyclerItemClickListener implements OnRecyclerItemClickListener {
        @Override
        public boolean onLongClick(View view, int position) {
            // Returns false, so the long press is never consumed.
            return false;
        }
    }
}
